/*
 * Registers RocketProps as a bound configuration-properties bean so it can be injected into
 * RocketConfig subclasses.
 */
package me.ixnetix.core.rocket.config;

import me.ixnetix.core.rocket.props.RocketProps;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({RocketProps.class})
public class RocketMqPropsConfiguration {
}
