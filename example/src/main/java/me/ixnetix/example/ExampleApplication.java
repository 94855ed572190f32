/*
 * Runs a sample WebFlux application that uses the core features: HTTP handlers marked for
 * idempotency and reactive caching, a RabbitMQ send to a queue declared at startup, and an ordered
 * RocketMQ producer and consumer. The controller hands rocket sends to OrderListener, which builds
 * its producer and consumer from the inherited rocketProps, starts them after injection and shuts
 * them down on close. Consumed messages are routed by tag to the RocketMqClient beans, such as
 * TestTagClient.
 */
package me.ixnetix.example;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.bean.OrderConsumerBean;
import com.aliyun.openservices.ons.api.bean.OrderProducerBean;
import com.aliyun.openservices.ons.api.order.ConsumeOrderContext;
import com.aliyun.openservices.ons.api.order.OrderAction;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import me.ixnetix.core.cache.aop.ReactiveCacheEvict;
import me.ixnetix.core.cache.aop.ReactiveCachePut;
import me.ixnetix.core.cache.aop.ReactiveCacheable;
import me.ixnetix.core.idempotent.annotation.Idempotent;
import me.ixnetix.core.rabbit.sender.RabbitSender;
import me.ixnetix.core.rocket.RocketMqClient;
import me.ixnetix.core.rocket.listen.MyMessageOrderListener;
import me.ixnetix.core.rocket.tags.RocketTagEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.rabbitmq.QueueSpecification;
import reactor.rabbitmq.Sender;

@SpringBootApplication
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @RestController
    public static class ExampleController {
        private final RabbitSender rabbitSender;
        private final OrderListener orderListener;

        public ExampleController(RabbitSender rabbitSender, Sender sender, OrderListener orderListener) {
            this.rabbitSender = rabbitSender;
            this.orderListener = orderListener;
            // block holds the constructor until the broker answers, so startup fails if RabbitMQ
            // cannot be reached, and example.queue exists before any send.
            sender.declare(QueueSpecification.queue("example.queue")).block();
        }

        /**
         * A repeat of the same request within the 10 second expiry is rejected, with the info text
         * as its message.
         */
        @Idempotent(expireTime = 10, info = "order already placed")
        @PostMapping("/orders")
        public Mono<String> order(@RequestParam String id) {
            return Mono.just("order " + id + " placed");
        }

        /**
         * The first call for id 7 stores its text under items:7 for 60 seconds; later calls in
         * that time return the stored text, so the loaded-at time does not change.
         */
        @ReactiveCacheable(cacheName = "items", key = "#id", timeout = 60)
        @GetMapping("/items/{id}")
        public Mono<String> item(@PathVariable String id) {
            return Mono.fromSupplier(() -> "item " + id + " loaded at " + LocalTime.now());
        }

        /**
         * Runs on every call and overwrites items:<id> with the request body, so the next GET
         * returns that body.
         */
        @ReactiveCachePut(cacheName = "items", key = "#id")
        @PutMapping("/items/{id}")
        public Mono<String> putItem(@PathVariable String id, @RequestBody String value) {
            return Mono.just(value);
        }

        /**
         * Removes items:<id>, so a later GET loads the item again with a new time.
         */
        @ReactiveCacheEvict(cacheName = "items", key = "#id")
        @DeleteMapping("/items/{id}")
        public Mono<String> deleteItem(@PathVariable String id) {
            return Mono.just("item " + id + " evicted");
        }

        @PostMapping("/rabbit")
        public Mono<String> rabbit(@RequestBody String body) {
            // The full name avoids a clash with the RocketMQ Message imported above.
            me.ixnetix.core.rabbit.message.Message message = new me.ixnetix.core.rabbit.message.Message();
            // Only the queue is set, so the exchange stays the empty default.
            message.setQueue("example.queue");
            message.setPayload(body.getBytes(StandardCharsets.UTF_8));
            return rabbitSender.send(message).thenReturn("sent to example.queue");
        }

        @PostMapping("/rocket")
        public Mono<String> rocket(@RequestParam String tag, @RequestBody String body) {
            // The producer's send blocks, so it runs on boundedElastic rather than on a reactive
            // event-loop thread.
            return Mono.fromCallable(() -> "sent " + orderListener.send(tag, body))
                    .subscribeOn(Schedulers.boundedElastic());
        }
    }

    /**
     * Owns one ordered producer and one ordered consumer, and hands each consumed message to the
     * RocketMqClient whose tag matches.
     */
    @Component
    public static class OrderListener extends MyMessageOrderListener {
        private final List<RocketMqClient> clients;
        private OrderProducerBean producer;
        private OrderConsumerBean consumer;

        public OrderListener(List<RocketMqClient> clients) {
            this.clients = clients;
        }

        /**
         * Runs after injection, so rocketProps is set; producer and consumer share the common
         * group id, and the consumer subscribes to every tag with this listener.
         */
        @PostConstruct
        public void start() {
            producer = createProducer(rocketProps.getCommonGroupId());
            producer.start();
            consumer = createConsumer(rocketProps.getCommonGroupId(), createSubscriptionTable(RocketTagEnum.allTag(), this));
            consumer.start();
        }

        @PreDestroy
        public void stop() {
            consumer.shutdown();
            producer.shutdown();
        }

        String send(String tag, String body) {
            Message message = new Message(rocketProps.getTopic(), tag, body.getBytes(StandardCharsets.UTF_8));
            // Every message uses the sharding key example, so all of them go to one ordered queue
            // and are consumed in send order.
            return producer.send(message, "example").getMessageId();
        }

        @Override
        public OrderAction consume(Message message, ConsumeOrderContext context) {
            // Clients are checked in list order; the first whose tag equals the message tag gets
            // the body decoded as UTF-8 and decides the result.
            for (RocketMqClient client : clients) {
                if (client.getTag().equals(message.getTag())) {
                    return client.execute(new String(message.getBody(), StandardCharsets.UTF_8));
                }
            }
            // A message no client handles is acknowledged as success, so it is not redelivered.
            return OrderAction.Success;
        }
    }

    /**
     * Handles test_tag messages by logging the body and always returning success.
     */
    @Component
    public static class TestTagClient implements RocketMqClient {

        @Override
        public OrderAction execute(String message) {
            log.info("test_tag message: {}", message);
            return OrderAction.Success;
        }

        @Override
        public String getTag() {
            return RocketTagEnum.TEST_TAG.getTag();
        }
    }
}
