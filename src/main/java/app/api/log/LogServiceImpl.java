/*
 * Ignores the Retrofit it receives and creates no proxy, since its interface declares no methods.
 */
package app.api.log;

import retrofit2.Retrofit;

public class LogServiceImpl implements LogService {

    public LogServiceImpl(Retrofit retrofit) {
    }
}
