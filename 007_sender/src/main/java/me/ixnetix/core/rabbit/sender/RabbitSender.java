/*
 * Publishes Message objects to RabbitMQ through a reactive Sender and returns a Mono for the
 * outcome. The plain send picks the routing key, falling back to the queue name, and sends one
 * message. The delayed send declares a delayed-message exchange that routes as direct, declares
 * the queue and binds it by routing key, then sends with an x-delay header. Failures are logged
 * and still reach the subscriber.
 */
package me.ixnetix.core.rabbit.sender;

import com.rabbitmq.client.AMQP;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import me.ixnetix.core.rabbit.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.rabbitmq.ExchangeSpecification;
import reactor.rabbitmq.OutboundMessage;
import reactor.rabbitmq.ResourcesSpecification;
import reactor.rabbitmq.Sender;

@Component
@RequiredArgsConstructor
public class RabbitSender {
    private static final Logger log = LoggerFactory.getLogger(RabbitSender.class);


    private final Sender sender;

    /**
     * 普通发送信息
     * @param message 需要发送的消息类
     * @return mono
     */
    public Mono<Void> send(Message message){
        OutboundMessage outboundMessage;
        // 如果路由id为空，相当于消息直接放入队列
        if (StringUtils.hasText(message.getRoutingKey())) {
            outboundMessage = new OutboundMessage(message.getExchange(),
                    message.getRoutingKey(),
                    message.getPayload());
        }else{
            // With no routing key, the queue name becomes the routing key, so on the default
            // exchange the message lands in the queue of that name.
            outboundMessage = new OutboundMessage(message.getExchange(),
                    message.getQueue(),
                    message.getPayload());
        }
        Flux<OutboundMessage> msg = Flux.just(outboundMessage);
        // doOnError only logs; the error still propagates to whoever subscribes.
        return sender.send(msg).doOnError(e->log.error("Send failed", e));


    }

    /**
     * 发送延迟信息（这边只能使用direct模式）
     * @param message 需要发送的消息类
     * @param seconds  延迟时间
     * @return mono
     */
    public Mono<Void> send(Message message,int seconds){
        // Only negative values are rejected, and the exception is thrown at call time rather than
        // through the Mono; zero passes and means no delay.
        if (seconds<0){
            throw new RuntimeException("延迟时间必须大于0");
        }
        Map<String,Object> headers = new HashMap<>();
        // The header is in milliseconds, so 5 seconds becomes 5000.
        headers.put("x-delay",seconds*1000);
        // Delivery mode 2 marks the message persistent.
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .deliveryMode(2)
                .contentEncoding("UTF-8")
                .headers(headers)
                .build();
        OutboundMessage outboundMessage = new OutboundMessage(message.getExchange(),
                message.getRoutingKey(),
                properties,
                message.getPayload());
        Flux<OutboundMessage> msg = Flux.just(outboundMessage);

        // A null exchange name is declared as the empty string.
        ExchangeSpecification exchange = ResourcesSpecification.exchange(Objects.requireNonNullElse(message.getExchange(), ""));
        // 为交换机添加参数
        Map<String,Object> args = new HashMap<>();
        args.put("x-delayed-type","direct");
        // The x-delayed-message type holds messages for their x-delay, then routes them as the
        // x-delayed-type says; the broker needs the delayed-message plugin.
        exchange.type("x-delayed-message");
        exchange.arguments(args);



        // The exchange, queue and binding are declared first, in order, and the send follows; an
        // error in any of them fails the returned Mono.
        return sender.declare(exchange)
                .then(sender.declare(ResourcesSpecification.queue(message.getQueue())))
                .then(sender.bind(ResourcesSpecification.binding(message.getExchange()
                        ,message.getRoutingKey()
                        ,message.getQueue())))
                .then(sender.send(msg)).doOnError(e->log.error("Send failed", e));


    }


}
