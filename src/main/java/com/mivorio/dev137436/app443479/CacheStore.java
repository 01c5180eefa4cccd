/*
 * Declares a store keyed by URL that holds cache items, their states and simple string, int or
 * boolean values, maps keys to file paths and URLs, and registers listeners called with a key and
 * a cache state.
 */
package com.mivorio.dev137436.app443479;

public interface CacheStore {
    interface Listener {
        void onEntryChanged(String key, CacheItem.CacheState state);
    }
    void addListener(Listener listener);
    boolean contains(String url);
    boolean delete(String url);
    CacheItem getItem(String url);
    CacheItem.CacheState getType(String url);
    String getString(String url);
    String getPath();
    String getFilePath(String key);
    String getUrl(String key);
    void putType(String url, CacheItem.CacheState state);
    void putString(String url, String value);
    void putInt(String url, int value);
    void putBoolean(String url, boolean value);
    void putIntWithType(String url, int value, CacheItem.CacheState state);
}
