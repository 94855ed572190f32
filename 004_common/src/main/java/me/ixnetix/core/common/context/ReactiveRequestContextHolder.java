/*
 * Reads the current request from the Reactor context, keyed by the ServerHttpRequest class.
 */
package me.ixnetix.core.common.context;

import org.springframework.http.server.reactive.ServerHttpRequest;

import reactor.core.publisher.Mono;

/**
 * 从 Reactor 上下文中获取当前请求，由 ReactiveRequestContextFilter 放入
 */
public class ReactiveRequestContextHolder {

    public static final Class<ServerHttpRequest> CONTEXT_KEY = ServerHttpRequest.class;

    public static Mono<ServerHttpRequest> getRequest() {
        // context.get throws when no request was put in, so outside a filtered chain the Mono
        // errors.
        return Mono.deferContextual(context -> Mono.just(context.get(CONTEXT_KEY)));
    }
}
