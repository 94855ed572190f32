/*
 * Spring configuration that binds the R2DBC connection properties and turns on annotation-driven
 * transaction management.
 */
package me.ixnetix.core.r2dbc;

import org.springframework.boot.autoconfigure.r2dbc.R2dbcProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableConfigurationProperties(R2dbcProperties.class)
@EnableTransactionManagement
@Configuration
public class R2dbcConfiguration {
}
