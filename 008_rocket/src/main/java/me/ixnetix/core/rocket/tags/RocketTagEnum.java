/*
 * Registry of message tags with descriptions; it builds a subscription expression covering every
 * tag, or finds a constant by its tag string.
 */
package me.ixnetix.core.rocket.tags;

/**
 * 存储标签
 *
 */
public enum RocketTagEnum {
    TEST_TAG("测试标签", "test_tag");

    String explain;

    String tag;

    RocketTagEnum(String explain, String tag) {
        this.explain = explain;
        this.tag = tag;
    }

    /**
     * 将所有标签用 "||" 拼接成订阅表达式
     */
    public static String allTag() {
        StringBuilder builder = new StringBuilder();
        RocketTagEnum[] values = RocketTagEnum.values();
        for (int i = 0; i < values.length; i++) {
            RocketTagEnum tagEnum = values[i];
            // The separator goes only before entries after the first, so tags a and b give "a||b"
            // with no leading or trailing "||"; with only TEST_TAG the result is "test_tag".
            if (i != 0) {
                builder.append("||");
            }
            builder.append(tagEnum.tag);
        }
        return builder.toString();
    }

    /**
     * 找到指定的tag枚举，找不到时返回null
     */
    public static RocketTagEnum getEnum(String tag) {
        for (RocketTagEnum type : RocketTagEnum.values()) {
            // The comparison is case-sensitive, and because getTag is called on the constant, a
            // null argument matches nothing and returns null.
            if (type.getTag().equals(tag)) {
                return type;
            }
        }
        return null;
    }

    public String getExplain() {
        return explain;
    }

    public String getTag() {
        return tag;
    }
}
