/*
 * Holds the consul host and port; null means the value was not set.
 */
package me.ixnetix.core.cloud.bootstrap;

import lombok.Data;

/**
 * consul 地址，绑定自 youm.cloud.consul-config
 */
@Data
public class ConsulConfig {
    private String host;
    private Integer port;
}
