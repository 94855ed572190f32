/*
 * Exception for a repeated request; it takes BaseException's message-only code.
 */
package me.ixnetix.core.common.exception;

/**
 * 重复请求异常
 */
public class IdempotentException extends BaseException {

    private static final long serialVersionUID = -1L;

    public IdempotentException(String message) {
        super(message);
    }
}
