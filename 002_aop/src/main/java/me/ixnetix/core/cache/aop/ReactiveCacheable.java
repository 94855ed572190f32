package me.ixnetix.core.cache.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注需要从缓存获取值的方法
 */
@Target(ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface ReactiveCacheable {

    /**
     * 缓存键
     */
    String key();

    /**
     * 缓存名字
     */
    String cacheName();

    /**
     * 缓存超时时间，单位：秒。默认为1天
     */
    long timeout() default 60 * 60 * 24;

}
