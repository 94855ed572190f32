/*
 * Base for ordered listeners that also inherit the RocketConfig factories and adds retry checks: a
 * run count below the limit allows another try.
 */
package me.ixnetix.core.rocket.listen;

import com.aliyun.openservices.ons.api.order.MessageOrderListener;

import me.ixnetix.core.rocket.config.RocketConfig;

public abstract class MyMessageOrderListener extends RocketConfig implements MessageOrderListener {

    private Integer RETRY_TIMES = 10;

    /**
    *   按默认最大重试次数（RETRY_TIMES）判断能否重试
    */
    public Boolean canRetryFiveTimes(int runTime){
            // With the limit at 10, runTime 0 through 9 returns true, and 10 or more returns
            // false.
            return canRetryTimes(runTime,RETRY_TIMES);
    }
    /**
    *   最大重试N次
    */
    public Boolean canRetryTimes(int runTime,int retryTimes){
        if (runTime < retryTimes) {
            return true;
        }
        return false;
    }
}
