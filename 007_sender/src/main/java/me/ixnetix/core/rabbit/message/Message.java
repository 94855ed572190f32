/*
 * Data for one RabbitMQ send: exchange, empty by default, routing key, queue name and body bytes.
 */
package me.ixnetix.core.rabbit.message;

import lombok.Data;

/**
 * 需要发送的消息；交换机默认为空字符串，即默认交换机
 */
@Data
public class Message {
    private String exchange = "";
    private String routingKey;
    private String queue;
    private byte[] payload;
}
