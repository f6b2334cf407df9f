/*
 * Implements the empty StorageService, with an empty constructor and no fields.
 */
package app.api.storage;

import retrofit2.Retrofit;

public class StorageServiceImpl implements StorageService {

    public StorageServiceImpl(Retrofit retrofit) {
    }
}
