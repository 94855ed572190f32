/*
 * Keeps reactive cache entries in Redis, each under the key region, a colon, then the key, so
 * every entry of one region shares that prefix. Each operation builds this key with entryKey and
 * hands it to one ReactiveRedisTemplate, which writes keys as strings and values with Java
 * serialization.
 */
package me.ixnetix.core.cache;

import java.time.Duration;

import org.springframework.data.redis.connection.ReactiveRedisConnectionFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;

import reactor.core.publisher.Mono;

/**
 * Redis 缓存：条目键为 region:key，键按字符串保存，以便按 region 清除
 */
public class RedisReactiveCacheProvider implements ReactiveCacheProvider {

    private final ReactiveRedisTemplate<String, Object> redisTemplate;

    public RedisReactiveCacheProvider(ReactiveRedisConnectionFactory connectionFactory) {
        // Keys use the string serializer so the pattern in evictAll matches readable text; values
        // use Java serialization, so stored objects must be Serializable.
        this.redisTemplate = new ReactiveRedisTemplate<>(connectionFactory,
                RedisSerializationContext.<String, Object>newSerializationContext(RedisSerializer.java())
                        .key(RedisSerializer.string()).build());
    }

    @Override
    public Mono<Object> lookup(Object key, String region) {
        return redisTemplate.opsForValue().get(entryKey(key, region));
    }

    @Override
    public Mono<Boolean> save(Object key, Object value, String region, Duration ttl) {
        return redisTemplate.opsForValue().set(entryKey(key, region), value, ttl);
    }

    @Override
    public Mono<Boolean> evict(Object key, String region) {
        // Gives true only when Redis removed at least one key; a missing entry gives false.
        return redisTemplate.delete(entryKey(key, region)).map(count -> count > 0);
    }

    @Override
    public Mono<Boolean> evictAll(String region) {
        // For region core-test the pattern is core-test:*; every scanned match is deleted, and the
        // result is true if any key was removed.
        return redisTemplate.delete(redisTemplate.scan(ScanOptions.scanOptions().match(entryKey("*", region)).build()))
                .map(count -> count > 0);
    }

    private static String entryKey(Object key, String region) {
        return region + ":" + key;
    }
}
