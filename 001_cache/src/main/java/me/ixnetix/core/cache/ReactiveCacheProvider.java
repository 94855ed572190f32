/*
 * Defines a reactive cache keyed by object within a named region, with every operation returning a
 * Mono.
 */
package me.ixnetix.core.cache;

import java.time.Duration;

import me.ixnetix.core.cache.model.CacheType;

import reactor.core.publisher.Mono;

public interface ReactiveCacheProvider {

    /**
     * Implementations report REDIS unless they override this.
     */
    default CacheType cacheType(){
        return CacheType.REDIS;
    }

    Mono<Object> lookup(Object key, String region);
    Mono<Boolean> save(Object key,Object value,String region, Duration ttl);
    Mono<Boolean> evict(Object key, String region);
    Mono<Boolean> evictAll(String region);
}
