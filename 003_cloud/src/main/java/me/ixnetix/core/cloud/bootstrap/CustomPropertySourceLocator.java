/*
 * Builds a bootstrap property source from the youm.cloud settings: activate becomes the active
 * Spring profile, and the consul host and port become the spring.cloud.consul properties. Only
 * settings that are present are written.
 */
package me.ixnetix.core.cloud.bootstrap;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * 从 youm.cloud 配置生成激活的 profile 和 consul 地址，未配置的值不放入
 */
public class CustomPropertySourceLocator implements PropertySourceLocator {

    public static final String PREFIX = "youm.cloud";

    @Override
    public PropertySource<?> locate(Environment environment) {
        // When nothing is bound under youm.cloud an empty ConfigBean is used, so every check below
        // sees null and the source stays empty.
        ConfigBean configBean = Binder.get(environment).bind(PREFIX, ConfigBean.class).orElseGet(ConfigBean::new);
        Map<String, Object> properties = new HashMap<>();
        if (configBean.getActivate() != null) {
            properties.put("spring.profiles.active", configBean.getActivate());
        }
        ConsulConfig consulConfig = configBean.getConsulConfig();
        if (consulConfig != null) {
            if (consulConfig.getHost() != null) {
                properties.put("spring.cloud.consul.host", consulConfig.getHost());
            }
            if (consulConfig.getPort() != null) {
                properties.put("spring.cloud.consul.port", consulConfig.getPort());
            }
        }
        // A property is present only when its value was set, so this source never adds a null that
        // could hide a value configured elsewhere.
        return new MapPropertySource("customPropertySource", properties);
    }
}
