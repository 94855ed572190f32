/*
 * Integration tests for the core library against Redis, RabbitMQ, a relational database and the
 * bootstrap property source, driven through TestApplication's annotated beans. Counters in
 * TestApplication record how often a handler or cached method really ran, so assertions compare
 * results with those counters rather than fixed values. Random UUIDs name keys, bodies and queues,
 * so tests do not collide with each other or with earlier runs.
 */
package me.ixnetix.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.ixnetix.core.common.context.ReactiveRequestContextHolder;
import me.ixnetix.core.common.enums.CodeEnum;
import me.ixnetix.core.common.exception.AliOssException;
import me.ixnetix.core.common.exception.IdempotentException;
import me.ixnetix.core.rabbit.message.Message;
import me.ixnetix.core.rabbit.sender.RabbitSender;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.rabbitmq.BindingSpecification;
import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.Receiver;
import reactor.rabbitmq.Sender;
import reactor.util.context.Context;

@SpringBootTest(classes = TestApplication.class)
@AutoConfigureWebTestClient
class CoreTest {

    @Autowired
    WebTestClient webTestClient;
    @Autowired
    TestApplication.IdempotentController idempotentController;
    @Autowired
    TestApplication.CacheService cacheService;
    @Autowired
    TestApplication.TransactionalService transactionalService;
    @Autowired
    DatabaseClient databaseClient;
    @Autowired
    RabbitSender rabbitSender;
    @Autowired
    Sender sender;
    @Autowired
    Environment environment;
    @Autowired
    ReactiveStringRedisTemplate reactiveStringRedisTemplate;

    @Test
    void codedExceptionTakesCodeAndMessageFromEnum() {
        // Code and message must both come from the enum constant.
        AliOssException exception = new AliOssException(CodeEnum.ALI_YUN_OSS_ERROR);
        assertEquals(7004, exception.getCode());
        assertEquals(CodeEnum.ALI_YUN_OSS_ERROR.getMsg(), exception.getMsg());
    }

    @Test
    void repeatedRequestFailsWithInfoUnlessKeyIsDeleted() {
        String body = UUID.randomUUID().toString();
        // The count is read first, so only this test's runs are counted even if others used the
        // handler.
        int runs = TestApplication.IdempotentController.runs.get();
        webTestClient.post().uri("/once").bodyValue(body).exchange().expectStatus().isOk();
        // The second identical body is rejected with a 5xx status and the annotation's info as the
        // JSON message.
        webTestClient.post().uri("/once").bodyValue(body).exchange().expectStatus().is5xxServerError()
                .expectBody().jsonPath("$.message").isEqualTo("repeated");
        // A different body gives a different key and passes, so the handler ran twice: the first
        // and third requests.
        webTestClient.post().uri("/once").bodyValue("other" + body).exchange().expectStatus().isOk();
        assertEquals(runs + 2, TestApplication.IdempotentController.runs.get());

        String racing = UUID.randomUUID().toString();
        // Direct calls skip the web filter, so the request the holder reads is put into each
        // call's context by hand.
        ServerHttpRequest request = MockServerHttpRequest.post("/once").build();
        // Redis runs one command at a time, so the eight requests' commands queue up behind this script.
        reactiveStringRedisTemplate.execute(connection -> connection.scriptingCommands()
                .eval(ByteBuffer.wrap("for i = 1, 10000000 do end".getBytes()), ReturnType.STATUS, 0)).subscribe();
        // Eight concurrent calls with one body; success maps to true and the idempotent rejection
        // to false, and exactly one may pass.
        List<Boolean> passed = Flux.range(0, 8).flatMap(i -> idempotentController.once(racing).map(result -> true)
                .onErrorReturn(IdempotentException.class, false)
                .contextWrite(Context.of(ReactiveRequestContextHolder.CONTEXT_KEY, request))).collectList().block();
        assertEquals(1, Collections.frequency(passed, true));

        // The /again handler deletes its key, so two identical requests both succeed.
        String again = "/again?id=" + UUID.randomUUID();
        webTestClient.post().uri(again).exchange().expectStatus().isOk();
        webTestClient.post().uri(again).exchange().expectStatus().isOk();
    }

    @Test
    void cacheReadsPutsAndEvicts() {
        String id = UUID.randomUUID().toString();
        // A fresh id misses, so the method runs: if runs was 4, the result id-5 is returned and
        // cached.
        assertEquals(next(id), cacheService.get(id).block());
        // This call hits: runs is still 5, so the cached id-5 comes back.
        assertEquals(id + "-" + TestApplication.CacheService.runs.get(), cacheService.get(id).block());
        // Another id is another key, so it misses and runs again.
        assertEquals(next("other" + id), cacheService.get("other" + id).block());

        // Put overwrites the entry, and the next get serves it without running.
        assertEquals("put", cacheService.put(id, "put").block());
        assertEquals("put", cacheService.get(id).block());

        // The method fails, so the after-invocation eviction is skipped and put is still served.
        assertThrows(IllegalStateException.class, () -> cacheService.evict(id, true).block());
        assertEquals("put", cacheService.get(id).block());
        // A successful evict removes the entry, so the next get runs again.
        cacheService.evict(id, false).block();
        assertEquals(next(id), cacheService.get(id).block());
        // Eviction before invocation happens even though the method fails, so the get after it
        // reruns.
        assertThrows(IllegalStateException.class, () -> cacheService.evictBefore(id).block());
        assertEquals(next(id), cacheService.get(id).block());

        // evictAll clears every core-test entry, so the id misses once more.
        cacheService.evictAll().block();
        assertEquals(next(id), cacheService.get(id).block());
    }

    /** What the cacheable method returns when it runs again. */
    private static String next(String id) {
        return id + "-" + (TestApplication.CacheService.runs.get() + 1);
    }

    @Test
    void locatedPropertySourceSetsProfileAndConsul() {
        // The locator turns the youm.cloud settings into these properties; the port reads back as
        // a string.
        assertArrayEquals(new String[] {"dev"}, environment.getActiveProfiles());
        assertEquals("consul.test", environment.getProperty("spring.cloud.consul.host"));
        assertEquals("8501", environment.getProperty("spring.cloud.consul.port"));
    }

    @Test
    void failedTransactionLeavesNoRow() {
        String name = UUID.randomUUID().toString();
        // The table is created outside the transaction and stays; only the insert is rolled back,
        // so the fresh name counts 0.
        databaseClient.sql("CREATE TABLE IF NOT EXISTS core_tx_test(name varchar(64))").then().block();
        assertThrows(IllegalStateException.class, () -> transactionalService.insertThenFail(name).block());
        assertEquals(0L, databaseClient.sql("SELECT count(*) AS n FROM core_tx_test WHERE name = :name")
                .bind("name", name).map(row -> row.get("n", Long.class)).one().block());
    }

    @Test
    void rabbitSendReachesQueueByNameAndThroughExchange() {
        String queue = "core.test." + UUID.randomUUID();
        // The queue is bound to the direct exchange with its own name as routing key, so both the
        // by-queue and the routed send reach it.
        sender.declare(QueueSpecification.queue(queue).autoDelete(true))
                .then(sender.declare(ExchangeSpecification.exchange("core.test").type("direct")))
                .then(sender.bind(BindingSpecification.binding("core.test", queue, queue))).block();
        Message direct = new Message();
        direct.setQueue(queue);
        direct.setPayload("direct".getBytes(StandardCharsets.UTF_8));
        Message routed = new Message();
        routed.setExchange("core.test");
        routed.setRoutingKey(queue);
        routed.setPayload("routed".getBytes(StandardCharsets.UTF_8));
        // Sends run one after the other, so direct arrives before routed.
        rabbitSender.send(direct).then(rabbitSender.send(routed)).block();

        Receiver receiver = RabbitFlux.createReceiver();
        // take(2) ends after both bodies; block waits at most 10 seconds and returns them in
        // arrival order.
        List<String> bodies = receiver.consumeAutoAck(queue).take(2)
                .map(delivery -> new String(delivery.getBody(), StandardCharsets.UTF_8))
                .collectList().block(Duration.ofSeconds(10));
        receiver.close();
        assertEquals(List.of("direct", "routed"), bodies);
        // A negative delay must throw at once, not in a returned Mono, because this Mono is never
        // subscribed.
        assertThrows(RuntimeException.class, () -> rabbitSender.send(direct, -1));

        // A delayed send whose exchange cannot be declared must fail, not publish as if it had been.
        Sender failing = Mockito.spy(sender);
        // The spy keeps the real Sender but fails every exchange declaration.
        Mockito.doReturn(Mono.error(new IllegalStateException("declare"))).when(failing)
                .declare(Mockito.any(ExchangeSpecification.class));
        routed.setQueue(queue);
        assertThrows(IllegalStateException.class, () -> new RabbitSender(failing).send(routed, 1).block());
    }
}
