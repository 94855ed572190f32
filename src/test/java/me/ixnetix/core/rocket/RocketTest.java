/*
 * Tests the ordered RocketMQ listener base class: a common consumer and a broadcast consumer must
 * each receive the test_tag messages in send order and nothing with another tag. Listener
 * instances are created through the bean factory so the inherited rocketProps is injected, then
 * build their own producer and consumers. A second test checks tag lookup and the retry limits.
 */
package me.ixnetix.core.rocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.bean.OrderConsumerBean;
import com.aliyun.openservices.ons.api.bean.OrderProducerBean;
import com.aliyun.openservices.ons.api.order.ConsumeOrderContext;
import com.aliyun.openservices.ons.api.order.OrderAction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.ixnetix.core.TestApplication;
import me.ixnetix.core.rocket.listen.MyMessageOrderListener;
import me.ixnetix.core.rocket.tags.RocketTagEnum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;

import stubs.RocketMqStandIn;

@SpringBootTest(classes = TestApplication.class)
class RocketTest {

    @Autowired
    AutowireCapableBeanFactory beanFactory;

    /** An application's listener: builds its beans from RocketProps and records what it consumes. */
    static class Listener extends MyMessageOrderListener {
        /**
         * Consumer threads add entries while the test thread reads the size, so the list must be
         * safe for concurrent use.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public OrderAction consume(Message message, ConsumeOrderContext context) {
            // Records each message as tag:body, for example test_tag:first.
            received.add(message.getTag() + ":" + new String(message.getBody(), StandardCharsets.UTF_8));
            return OrderAction.Success;
        }

        OrderProducerBean producer() {
            OrderProducerBean producer = createProducer(rocketProps.getCommonGroupId());
            producer.start();
            return producer;
        }

        OrderConsumerBean consumer(boolean broadcast) {
            // The broadcast listener uses the broadcast group id and the common one the common
            // group id; both subscribe to every known tag.
            OrderConsumerBean consumer = broadcast
                    ? createBbRoadCastConsumer(rocketProps.getBroadcastGroupId(), createSubscriptionTable(RocketTagEnum.allTag(), this))
                    : createConsumer(rocketProps.getCommonGroupId(), createSubscriptionTable(RocketTagEnum.allTag(), this));
            consumer.start();
            return consumer;
        }
    }

    @Test
    void orderedMessagesReachBothConsumersByTag(@TempDir Path store) throws Exception {
        // Consumer offsets go into the temporary directory, so no earlier run's offsets are
        // reused.
        System.setProperty("rocketmq.client.localOffsetStoreDir", store.resolve("offsets").toString());
        RocketMqStandIn.start(store);
        // createBean autowires the listener, which fills the inherited rocketProps.
        Listener common = beanFactory.createBean(Listener.class);
        Listener broadcast = beanFactory.createBean(Listener.class);
        String topic = common.rocketProps.getTopic();

        OrderProducerBean producer = common.producer();
        // This tag is not in allTag, so neither consumer may record the message.
        producer.send(new Message(topic, "other_tag", "skipped".getBytes(StandardCharsets.UTF_8)), "order");
        OrderConsumerBean commonConsumer = common.consumer(false);
        OrderConsumerBean broadcastConsumer = broadcast.consumer(true);
        // Gives both consumers time to subscribe before the counted messages are sent.
        Thread.sleep(3000);
        for (String body : List.of("first", "second")) {
            // Both messages share the sharding key order, so they stay in one queue and keep their
            // order.
            producer.send(new Message(topic, RocketTagEnum.TEST_TAG.getTag(), body.getBytes(StandardCharsets.UTF_8)), "order");
        }
        // Polls every 100 ms, at most 300 times or 30 seconds, until each listener holds two
        // messages.
        for (int i = 0; i < 300 && (common.received.size() < 2 || broadcast.received.size() < 2); i++) {
            Thread.sleep(100);
        }
        producer.shutdown();
        commonConsumer.shutdown();
        broadcastConsumer.shutdown();
        assertEquals(List.of("test_tag:first", "test_tag:second"), common.received);
        assertEquals(List.of("test_tag:first", "test_tag:second"), broadcast.received);
    }

    @Test
    void tagAndRetryRules() {
        // test_tag is the only tag allTag returns.
        assertEquals("test_tag", RocketTagEnum.allTag());
        assertEquals(RocketTagEnum.TEST_TAG, RocketTagEnum.getEnum("test_tag"));
        assertNull(RocketTagEnum.getEnum("other_tag"));
        assertNull(RocketTagEnum.getEnum(null));
        Listener listener = new Listener();
        // canRetryFiveTimes allows 9 but not 10, and canRetryTimes fails once the count reaches
        // its limit of 3.
        assertTrue(listener.canRetryFiveTimes(9));
        assertFalse(listener.canRetryFiveTimes(10));
        assertTrue(listener.canRetryTimes(2, 3));
        assertFalse(listener.canRetryTimes(3, 3));
    }
}
