package me.ixnetix.core.cloud.bootstrap;

import lombok.Data;

/**
 * Lombok adds equals, hashCode and toString here; hand-written accessors below replace its
 * generated ones.
 */
@Data
public class ConfigBean {
    private String activate;
    private ConsulConfig consulConfig;

    public String getActivate() {
        return activate;
    }

    public ConsulConfig getConsulConfig() {
        return consulConfig;
    }

    public void setActivate(String activate) {
        this.activate = activate;
    }

    public void setConsulConfig(ConsulConfig consulConfig) {
        this.consulConfig = consulConfig;
    }
}
