/*
 * Application used by the tests, with beans whose handlers carry the idempotent, cache and
 * transactional annotations, each counting runs or failing in ways the tests check. The static
 * counters live for the whole JVM, so tests read them before and after instead of expecting
 * absolute values.
 */
package me.ixnetix.core;

import java.util.concurrent.atomic.AtomicInteger;

import me.ixnetix.core.cache.aop.ReactiveCacheEvict;
import me.ixnetix.core.cache.aop.ReactiveCachePut;
import me.ixnetix.core.cache.aop.ReactiveCacheable;
import me.ixnetix.core.idempotent.annotation.Idempotent;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * The user's side of the tests: an application with annotated handlers and services.
 */
@SpringBootApplication
public class TestApplication {

    @RestController
    public static class IdempotentController {
        static final AtomicInteger runs = new AtomicInteger();

        @Idempotent(expireTime = 30, info = "repeated")
        @PostMapping("/once")
        public Mono<String> once(@RequestBody String id) {
            // The counter moves only when the supplier runs, that is when the Mono is subscribed,
            // not when the method is merely called.
            return Mono.fromSupplier(() -> id + runs.incrementAndGet());
        }

        @Idempotent(expireTime = 30, delKey = true)
        @RequestMapping("/again")
        public Mono<String> again(@RequestParam String id) {
            return Mono.just(id);
        }
    }

    @Service
    public static class CacheService {
        static final AtomicInteger runs = new AtomicInteger();

        @ReactiveCacheable(cacheName = "core-test", key = "#id", timeout = 60)
        public Mono<String> get(String id) {
            // Each real run returns id-n, with n the new count: the third run for abc gives abc-3.
            return Mono.fromSupplier(() -> id + "-" + runs.incrementAndGet());
        }

        /**
         * #p0 picks the first argument by position, the same id that #id names.
         */
        @ReactiveCachePut(cacheName = "core-test", key = "#p0")
        public Mono<String> put(String id, String value) {
            return Mono.just(value);
        }

        @ReactiveCacheEvict(cacheName = "core-test", key = "#id")
        public Mono<Void> evict(String id, boolean fail) {
            // The flag picks an error or an empty completion, so the test can see that eviction is
            // skipped on error.
            return fail ? Mono.error(new IllegalStateException("fail")) : Mono.empty();
        }

        @ReactiveCacheEvict(cacheName = "core-test", key = "#id", beforeInvocation = true)
        public Mono<Void> evictBefore(String id) {
            // Always fails, so only eviction before invocation can remove the entry.
            return Mono.error(new IllegalStateException("fail"));
        }

        @ReactiveCacheEvict(cacheName = "core-test", allEntries = true)
        public Mono<Void> evictAll() {
            return Mono.empty();
        }
    }

    @Service
    public static class TransactionalService {
        final DatabaseClient databaseClient;

        public TransactionalService(DatabaseClient databaseClient) {
            this.databaseClient = databaseClient;
        }

        @Transactional
        public Mono<Void> insertThenFail(String name) {
            // The insert and the error form one Mono under the transaction, so the error rolls the
            // insert back.
            return databaseClient.sql("INSERT INTO core_tx_test(name) VALUES (:name)").bind("name", name).then()
                    .then(Mono.error(new IllegalStateException("fail")));
        }
    }
}
