/*
 * Declares one Spring bean, a CustomPropertySourceLocator created with no arguments.
 */
package me.ixnetix.core.cloud;

import me.ixnetix.core.cloud.bootstrap.CustomPropertySourceLocator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomBootstrapConfiguration {

    /**
     * The explicit name makes the bean customPropertySourceLocator rather than the method name
     * propertySourceLocator.
     */
    @Bean("customPropertySourceLocator")
    public CustomPropertySourceLocator propertySourceLocator() {
        return new CustomPropertySourceLocator();
    }

}
