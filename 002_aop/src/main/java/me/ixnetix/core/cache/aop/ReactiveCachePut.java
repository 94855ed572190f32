package me.ixnetix.core.cache.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注需要放入缓存的方法
 */
@Target(ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface ReactiveCachePut {

    /**
     * 缓存建
     */
    String key();

    /**
     * 缓存名称
     */
    String cacheName();

    /**
     * 缓存超时时间，单位：秒。默认为1天
     */
    long timeout() default 60 * 60 * 24;
}
