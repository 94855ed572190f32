package me.ixnetix.core.idempotent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注需要防止重复请求的 WebFlux 接口方法
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Idempotent {

    /**
     * 幂等键，为空时由请求方式、地址、方法名和第一个参数生成
     */
    String key() default "";

    /**
     * 幂等键的过期时间，单位：秒
     */
    long expireTime() default 1;

    /**
     * 重复请求时的提示信息
     */
    String info() default "重复请求，请稍后重试";

    /**
     * 校验后是否删除幂等键
     */
    boolean delKey() default false;
}
