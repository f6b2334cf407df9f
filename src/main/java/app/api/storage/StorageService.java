/*
 * Declares no methods; StorageServiceImpl implements it without state.
 */
package app.api.storage;

public interface StorageService {
}
