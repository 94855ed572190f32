/*
 * Builds ordered producers and consumers for the Alibaba Cloud ONS client from the injected
 * RocketProps. Every factory starts from getProperties, which copies the access key, secret key
 * and name server address into a new Properties, and then adds the group id. Consumer properties
 * also set the thread count and, for broadcast consumers, the broadcasting message model.
 * Subscription tables pair one topic and tag expression with a listener and are passed into
 * createConsumer or createBbRoadCastConsumer. rocketProps must be injected before any factory
 * method runs.
 */
package me.ixnetix.core.rocket.config;

import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.PropertyValueConst;
import com.aliyun.openservices.ons.api.bean.OrderConsumerBean;
import com.aliyun.openservices.ons.api.bean.OrderProducerBean;
import com.aliyun.openservices.ons.api.bean.Subscription;
import com.aliyun.openservices.ons.api.order.MessageOrderListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import me.ixnetix.core.rocket.props.RocketProps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class RocketConfig {
    private static final Logger log = LoggerFactory.getLogger(RocketConfig.class);

    /**
     * Filled by the container; if a factory method runs before injection, getProperties
     * dereferences null and throws NullPointerException.
     */
    @Resource
    public RocketProps rocketProps;

    protected OrderProducerBean createProducer(String groupId) {
        OrderProducerBean producerBean = new OrderProducerBean();
        Properties properties = getProperties();
        // The group id is the only per-producer setting added on top of the shared credentials and
        // address.
        properties.put(PropertyKeyConst.GROUP_ID, groupId);
        producerBean.setProperties(properties);
        return producerBean;
    }


    protected OrderConsumerBean createConsumer(String groupId,
                                                      Map<Subscription, MessageOrderListener> subscriptionTable) {
        OrderConsumerBean consumerBean = new OrderConsumerBean();
        Properties properties = createConsumerProperties(groupId);
        consumerBean.setProperties(properties);
        consumerBean.setSubscriptionTable(subscriptionTable);
        return consumerBean;
    }

    /**
     * Same as createConsumer, but the properties switch the message model to broadcasting, so each
     * consumer instance in the group receives every message instead of sharing them.
     */
    protected OrderConsumerBean createBbRoadCastConsumer(String groupId,
                                                      Map<Subscription, MessageOrderListener> subscriptionTable) {
        OrderConsumerBean consumerBean = new OrderConsumerBean();
        Properties properties = createConsumerProperties(groupId,true);
        consumerBean.setProperties(properties);
        consumerBean.setSubscriptionTable(subscriptionTable);
        return consumerBean;
    }

    private Properties createConsumerProperties(String groupId) {
        return createConsumerProperties(groupId, false);
    }

    /**
     * Without the broadcast flag no MessageModel key is set, so the client's default model
     * applies. Thread count scales with cores: 4 cores give 4 * 2 + 1 = 9, and concatenating with
     * "" stores it as a String value.
     */
    private Properties createConsumerProperties(String groupId, boolean isBbRoadCast) {
        Properties properties = getProperties();
        properties.put(PropertyKeyConst.GROUP_ID, groupId);
        // 消费线程大小为当前CPU核心数 * 2 + 1
        properties.put(PropertyKeyConst.ConsumeThreadNums,
                "" + (Runtime.getRuntime().availableProcessors() * 2 + 1));
        //支持广播消费
        if (isBbRoadCast) {
            properties.put(PropertyKeyConst.MessageModel, PropertyValueConst.BROADCASTING);
        }
        return properties;
    }

    /**
     * 按指定主题和标签创建订阅关系表
     */
    public Map<Subscription, MessageOrderListener> createSubscriptionTable(
            String topic,String tag, MessageOrderListener listener) {
        Subscription subscription = new Subscription();
        subscription.setTopic(topic);
        // The tag is a subscription expression; tags joined with "||", as RocketTagEnum.allTag
        // builds them, cover several tags at once.
        subscription.setExpression(tag);

        Map<Subscription, MessageOrderListener> subscriptionTable = new HashMap<>(2);

        // If ObjectUtils treats the listener as empty, including null, the subscription is dropped
        // and an empty map is returned.
        if (!ObjectUtils.isEmpty(listener)) {
            subscriptionTable.put(subscription, listener);
        }
        return subscriptionTable;
    }

    /**
     * 按配置的主题和指定标签创建订阅关系表
     */
    public Map<Subscription, MessageOrderListener> createSubscriptionTable(
            String tag, MessageOrderListener listener) {
        Subscription subscription = new Subscription();
        // The topic comes from configuration rather than a parameter; otherwise this works like
        // the three-argument overload.
        subscription.setTopic(rocketProps.getTopic());
        subscription.setExpression(tag);

        Map<Subscription, MessageOrderListener> subscriptionTable = new HashMap<>(2);

        if (!ObjectUtils.isEmpty(listener)) {
            subscriptionTable.put(subscription, listener);
        }
        return subscriptionTable;
    }

    /**
     * 获取配置文件的公共属性
     */
    private Properties getProperties() {
        // A new Properties is built on each call, so callers can add group and consumer keys
        // without affecting other beans.
        Properties properties = new Properties();
        // AccessKey 阿里云身份验证，在阿里云服务器管理控制台创建
        properties.put(PropertyKeyConst.AccessKey, rocketProps.getAccessKey());
        // SecretKey 阿里云身份验证，在阿里云服务器管理控制台创建
        properties.put(PropertyKeyConst.SecretKey, rocketProps.getSecretKey());
        // TCP 接入点地址
        properties.put(PropertyKeyConst.NAMESRV_ADDR,rocketProps.getNameAddr());
        return properties;
    }

}
