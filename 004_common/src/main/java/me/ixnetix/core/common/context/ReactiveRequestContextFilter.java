/*
 * Puts the exchange's request into the Reactor context of the rest of the filter chain under the
 * holder's key, so code running in that chain can read it through
 * ReactiveRequestContextHolder.getRequest.
 */
package me.ixnetix.core.common.context;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 把当前请求放入 Reactor 上下文，供 ReactiveRequestContextHolder 读取
 */
public class ReactiveRequestContextFilter implements WebFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return chain.filter(exchange)
                .contextWrite(context -> context.put(ReactiveRequestContextHolder.CONTEXT_KEY, exchange.getRequest()));
    }
}
