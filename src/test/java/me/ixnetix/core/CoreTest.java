package me.ixnetix.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import me.ixnetix.core.common.enums.CodeEnum;
import me.ixnetix.core.common.exception.AliOssException;
import me.ixnetix.core.rabbit.message.Message;
import me.ixnetix.core.rabbit.sender.RabbitSender;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Mono;
import reactor.rabbitmq.BindingSpecification;
import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.Receiver;
import reactor.rabbitmq.Sender;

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

    @Test
    void codedExceptionTakesCodeAndMessageFromEnum() {
        AliOssException exception = new AliOssException(CodeEnum.ALI_YUN_OSS_ERROR);
        assertEquals(7004, exception.getCode());
        assertEquals(CodeEnum.ALI_YUN_OSS_ERROR.getMsg(), exception.getMsg());
    }

    @Test
    void repeatedRequestFailsWithInfoUnlessKeyIsDeleted() {
        String uri = "/once?id=" + UUID.randomUUID();
        int runs = TestApplication.IdempotentController.runs.get();
        webTestClient.post().uri(uri).exchange().expectStatus().isOk();
        webTestClient.post().uri(uri).exchange().expectStatus().is5xxServerError()
                .expectBody().jsonPath("$.message").isEqualTo("repeated");
        assertEquals(runs + 1, TestApplication.IdempotentController.runs.get());

        String again = "/again?id=" + UUID.randomUUID();
        webTestClient.post().uri(again).exchange().expectStatus().isOk();
        webTestClient.post().uri(again).exchange().expectStatus().isOk();
    }

    @Test
    void cacheReadsPutsAndEvicts() {
        String id = UUID.randomUUID().toString();
        assertEquals(next(id), cacheService.get(id).block());
        assertEquals(id + "-" + TestApplication.CacheService.runs.get(), cacheService.get(id).block());
        assertEquals(next("other" + id), cacheService.get("other" + id).block());

        assertEquals("put", cacheService.put(id, "put").block());
        assertEquals("put", cacheService.get(id).block());

        assertThrows(IllegalStateException.class, () -> cacheService.evict(id, true).block());
        assertEquals("put", cacheService.get(id).block());
        cacheService.evict(id, false).block();
        assertEquals(next(id), cacheService.get(id).block());
        assertThrows(IllegalStateException.class, () -> cacheService.evictBefore(id).block());
        assertEquals(next(id), cacheService.get(id).block());

        cacheService.evictAll().block();
        assertEquals(next(id), cacheService.get(id).block());
    }

    /** What the cacheable method returns when it runs again. */
    private static String next(String id) {
        return id + "-" + (TestApplication.CacheService.runs.get() + 1);
    }

    @Test
    void locatedPropertySourceSetsProfileAndConsul() {
        assertArrayEquals(new String[] {"dev"}, environment.getActiveProfiles());
        assertEquals("consul.test", environment.getProperty("spring.cloud.consul.host"));
        assertEquals("8501", environment.getProperty("spring.cloud.consul.port"));
    }

    @Test
    void failedTransactionLeavesNoRow() {
        String name = UUID.randomUUID().toString();
        databaseClient.sql("CREATE TABLE IF NOT EXISTS core_tx_test(name varchar(64))").then().block();
        assertThrows(IllegalStateException.class, () -> transactionalService.insertThenFail(name).block());
        assertEquals(0L, databaseClient.sql("SELECT count(*) AS n FROM core_tx_test WHERE name = :name")
                .bind("name", name).map(row -> row.get("n", Long.class)).one().block());
    }

    @Test
    void rabbitSendReachesQueueByNameAndThroughExchange() {
        String queue = "core.test." + UUID.randomUUID();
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
        rabbitSender.send(direct).then(rabbitSender.send(routed)).block();

        Receiver receiver = RabbitFlux.createReceiver();
        List<String> bodies = receiver.consumeAutoAck(queue).take(2)
                .map(delivery -> new String(delivery.getBody(), StandardCharsets.UTF_8))
                .collectList().block(Duration.ofSeconds(10));
        receiver.close();
        assertEquals(List.of("direct", "routed"), bodies);
        assertThrows(RuntimeException.class, () -> rabbitSender.send(direct, -1));
    }
}
