/*
 * Message handler contract: execute maps a message string to an OrderAction, and getTag returns
 * the tag it handles.
 */
package me.ixnetix.core.rocket;

import com.aliyun.openservices.ons.api.order.OrderAction;

/**
 * @ClassName: RocketMqClient
 * @Description: RocketMq客户端
 */
public interface RocketMqClient {

    OrderAction execute(String message);

    String getTag();
}
