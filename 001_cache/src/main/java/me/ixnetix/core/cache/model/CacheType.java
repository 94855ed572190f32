/*
 * Lists the two cache kinds a provider can report through cacheType.
 */
package me.ixnetix.core.cache.model;

public enum CacheType {
    REDIS,
    LOCAL
}
