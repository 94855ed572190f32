/*
 * Intercepts methods that carry the reactive cache annotations and wraps the Mono they return with
 * cache reads, writes or evictions through the injected ReactiveCacheProvider. Each advice
 * evaluates the annotation's SpEL key against the call's arguments, then chains the provider's
 * Mono with proceed, which defers the target call until subscription.
 */
package me.ixnetix.core.cache.aop;

import java.time.Duration;

import javax.annotation.Resource;

import me.ixnetix.core.cache.ReactiveCacheProvider;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.spel.standard.SpelExpressionParser;

import reactor.core.publisher.Mono;

/**
 * 处理返回 Mono 的方法上的缓存注解；key 为基于方法参数的 SpEL 表达式（#id、#p0）
 */
@Aspect
public class ReactiveCacheAspect {

    private final SpelExpressionParser parser = new SpelExpressionParser();
    private final DefaultParameterNameDiscoverer discoverer = new DefaultParameterNameDiscoverer();

    @Resource
    private ReactiveCacheProvider reactiveCacheProvider;

    @Around("@annotation(cacheable)")
    public Mono<Object> cacheable(ProceedingJoinPoint pjp, ReactiveCacheable cacheable) {
        // The key is evaluated when the advice runs, not on subscription, so a bad expression
        // throws to the caller at once.
        Object key = key(pjp, cacheable.key());
        // The deferred branch runs the method only when the lookup completes empty, so on a hit
        // the target is never invoked.
        return reactiveCacheProvider.lookup(key, cacheable.cacheName())
                .switchIfEmpty(Mono.defer(() -> proceedAndSave(pjp, key, cacheable.cacheName(), cacheable.timeout())));
    }

    @Around("@annotation(cachePut)")
    public Mono<Object> cachePut(ProceedingJoinPoint pjp, ReactiveCachePut cachePut) {
        // Runs the method on every call and writes its value, replacing any cached entry.
        return proceedAndSave(pjp, key(pjp, cachePut.key()), cachePut.cacheName(), cachePut.timeout());
    }

    @Around("@annotation(cacheEvict)")
    public Mono<Object> cacheEvict(ProceedingJoinPoint pjp, ReactiveCacheEvict cacheEvict) {
        Mono<Boolean> evict = cacheEvict.allEntries()
                ? reactiveCacheProvider.evictAll(cacheEvict.cacheName())
                : reactiveCacheProvider.evict(key(pjp, cacheEvict.key()), cacheEvict.cacheName());
        // After invocation, materialize turns completion into a signal as well, so an empty method
        // still evicts; an error signal skips eviction and dematerialize passes the error on.
        if (cacheEvict.beforeInvocation()) {
            // Eviction finishes before the method runs, so the entry is gone even if the method
            // then fails.
            return evict.then(proceed(pjp));
        }
        // 方法成功结束（包括没有值）后再清除
        return proceed(pjp).materialize()
                .delayUntil(signal -> signal.isOnError() ? Mono.empty() : evict)
                .dematerialize();
    }

    /**
     * 执行方法，并把得到的值（没有值时不保存）存入缓存
     */
    private Mono<Object> proceedAndSave(ProceedingJoinPoint pjp, Object key, String cacheName, long timeout) {
        // The value reaches the caller only after save completes; an empty Mono emits nothing, so
        // nothing is stored. A timeout of 60 gives a TTL of one minute.
        return proceed(pjp).delayUntil(value -> reactiveCacheProvider
                .save(key, value, cacheName, Duration.ofSeconds(timeout)));
    }

    private Object key(ProceedingJoinPoint pjp, String expression) {
        // The target is the root object; arguments resolve by name such as #id when the discoverer
        // finds names, or by position as #p0.
        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(pjp.getTarget(),
                ((MethodSignature) pjp.getSignature()).getMethod(), pjp.getArgs(), discoverer);
        return parser.parseExpression(expression).getValue(context);
    }

    @SuppressWarnings("unchecked")
    private Mono<Object> proceed(ProceedingJoinPoint pjp) {
        // Any Throwable from proceed, checked ones included, becomes an error signal; the cast
        // expects the target to return a Mono.
        return Mono.defer(() -> {
            try {
                return (Mono<Object>) pjp.proceed();
            } catch (Throwable e) {
                return Mono.error(e);
            }
        });
    }
}
