/*
 * Holds an activate string and a ConsulConfig; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package me.ixnetix.core.cloud.bootstrap;

import lombok.Data;

@Data
public class ConfigBean {
    private String activate;
    private ConsulConfig consulConfig;
}
