/*
 * Runtime exception that carries a numeric code, a message and optional arguments; getMsg returns
 * the message.
 */
package me.ixnetix.core.common.exception;

import lombok.Getter;
import me.ixnetix.core.common.enums.CodeEnum;

/**
 * 业务异常基类：携带编码、信息和参数；只有信息时编码为 500
 */
@Getter
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = -1L;

    private final int code;

    private final Object[] args;

    public BaseException(String message) {
        this(CodeEnum.ERROR.getCode(), message);
    }

    public BaseException(int code, String message, Object... args) {
        super(message);
        this.code = code;
        // With no extra arguments given, args is an empty array.
        this.args = args;
    }

    public String getMsg() {
        return getMessage();
    }
}
