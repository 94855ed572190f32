package me.ixnetix.core.cache.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注需要清除缓存的方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ReactiveCacheEvict {

    /**
     * 缓存键
     */
    String key() default "";

    /**
     * 缓存名称
     */
    String cacheName();

    /**
     * 将所有元素清除
     */
    boolean allEntries() default false;

    /**
     * 是否在方法调用前清除缓存
     */
    boolean beforeInvocation() default false;
}
