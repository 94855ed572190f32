/*
 * Declares the reactor-rabbitmq Sender bean, connecting through a RabbitMQ ConnectionFactory that
 * is set from the spring.rabbitmq host, port, username and password properties.
 */
package me.ixnetix.core.rabbit.config;

import com.rabbitmq.client.ConnectionFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import reactor.rabbitmq.RabbitFlux;
import reactor.rabbitmq.Sender;
import reactor.rabbitmq.SenderOptions;

/**
 * 按 spring.rabbitmq 配置创建 RabbitSender 使用的 Sender
 */
@Configuration
public class RabbitConfiguration {

    /**
     * Each property falls back to the value after its colon when unset, so the bean is created
     * even without any rabbitmq configuration.
     */
    @Bean
    public Sender sender(@Value("${spring.rabbitmq.host:localhost}") String host,
                         @Value("${spring.rabbitmq.port:5672}") int port,
                         @Value("${spring.rabbitmq.username:guest}") String username,
                         @Value("${spring.rabbitmq.password:guest}") String password) {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(host);
        connectionFactory.setPort(port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        return RabbitFlux.createSender(new SenderOptions().connectionFactory(connectionFactory));
    }
}
