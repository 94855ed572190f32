/*
 * Holds the ONS connection settings bound from properties under the youm.rocket prefix; Lombok
 * @Data generates the getters that RocketConfig reads.
 */
package me.ixnetix.core.rocket.props;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @ClassName: RocketProps
 * @Description: rocket配置
 */
@Data
@ConfigurationProperties(RocketProps.PREFIX)
public class RocketProps {

    /**
     * With Spring relaxed binding, keys take forms such as youm.rocket.access-key and
     * youm.rocket.topic.
     */
    public final static String PREFIX = "youm.rocket";

    /**
     * 阿里云身份验证 AccessKey
     */
    private String accessKey;
    /**
     * 阿里云身份验证 SecretKey
     */
    private String secretKey;
    /**
     * TCP 接入点地址
     */
    private String nameAddr;
    /**
     * 广播形势下的消费者组
     */
    private String broadcastGroupId;
    /**
     * 主题
     */
    private String topic;
    /**
     * 普通集群下的消费者组
     */
    private String commonGroupId;

}
