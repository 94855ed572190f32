/*
 * Lists response status codes, each pairing an integer code with a message and exposing both
 * through getCode and getMsg for EnumInterface. Three-digit codes match HTTP status numbers, while
 * four-digit codes group errors by area: 4xxx for global parameter errors and 7xxx for object
 * storage errors.
 */
package me.ixnetix.core.common.enums;

public enum CodeEnum implements EnumInterface {

    /**
     * 200: 操作成功
     */
    SUCCESS(200, "操作成功"),

    /**
     * 400: 业务异常
     */
    BAD_REQUEST(400, "业务异常"),

    /**
     * 404 资源异常
     */
    NOT_FOUND(404, "资源不存在"),

    /**
     * 405 请求方式异常
     */
    METHOD_NOT_ALLOWED(405,"请求方式不正确"),

    /**
     * http:500 服务异常
     */
    ERROR(500, "服务异常"),


    /**
     * http:429 请求过多
     */
    TOO_MANY_REQUESTS(429, "Too Many Requests"),

    /**
     * global 4xxx
     */
    GLOBAL_PARAM_ERROR(4000, "参数错误"),

    /**
     * oss 7xxx
     */
    FILE_SIZE_TOO_LONG_ERROR(7001, "文件大小超限"),
    BUCKET_NOT_EXIST(7002, "存储空间不存在"),
    FILE_UPLOAD_ERROR(7003,"文件上传失败"),
    ALI_YUN_OSS_ERROR(7004,"阿里云oss错误")
    ;

    final int code;
    final String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances.
     */
    CodeEnum(final int code, final String msg) {
        this.code = code;
        this.msg = msg;
    }

}
