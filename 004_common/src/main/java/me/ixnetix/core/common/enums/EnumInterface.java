/*
 * Contract for enums or exceptions that expose a numeric code and a message.
 */
package me.ixnetix.core.common.enums;

/**
 * 带编码和信息的枚举（或异常）
 */
public interface EnumInterface {

    int getCode();

    String getMsg();
}
