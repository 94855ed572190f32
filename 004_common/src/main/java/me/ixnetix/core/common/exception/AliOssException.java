/*
 * Signals object storage failures, carrying a numeric code and message through BaseException.
 */
package me.ixnetix.core.common.exception;

import me.ixnetix.core.common.enums.EnumInterface;

public class AliOssException extends BaseException implements EnumInterface {



    private static final long serialVersionUID = -1L;

    public AliOssException(String message) {
        super(message);
    }

    public AliOssException(int code, String message) {
        super(code, message);
    }

    /**
     * Takes its code and message from a constant such as CodeEnum.ALI_YUN_OSS_ERROR and passes the
     * args on to BaseException.
     */
    public AliOssException(EnumInterface enums, Object... args){
        super(enums.getCode(),enums.getMsg(),args);
    }
}
