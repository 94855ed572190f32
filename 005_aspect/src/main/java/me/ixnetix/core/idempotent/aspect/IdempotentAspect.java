/*
 * Guards reactive handler methods marked @Idempotent, so that a repeat of the same request within
 * a time window fails instead of running again. The around advice gets the handler's Mono and
 * reads the current HTTP request from the reactive context. It passes both to check, which builds
 * a Redis key from the HTTP method, the URI, the Java method name, and either the first argument
 * or the auth header. The handler's Mono joins the returned chain only after that key has been
 * claimed in Redis.
 */
package me.ixnetix.core.idempotent.aspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.time.Duration;

import javax.annotation.Resource;

import me.ixnetix.core.common.context.ReactiveRequestContextHolder;
import me.ixnetix.core.common.exception.IdempotentException;
import me.ixnetix.core.idempotent.annotation.Idempotent;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import reactor.core.publisher.Mono;

@Aspect
public class IdempotentAspect {
    private static final Logger log = LoggerFactory.getLogger(IdempotentAspect.class);
    /**
     * Prefix of generated keys; the key builder adds another colon after it, so generated keys
     * begin with RequestKey:: and a double colon.
     */
    public static final String REQUEST_KEY = "RequestKey:";
    /**
     * Redis access, injected by name; keys written through it expire on their own after the
     * annotation's expireTime in seconds.
     */
    @Resource
    private ReactiveRedisTemplate<String, Object> reactiveRedisTemplate;

    @Pointcut("@annotation(me.ixnetix.core.idempotent.annotation.Idempotent)")
    public void myPoint() {}

    @Around("myPoint()")
    public Mono<?> apiIdempotentCheck(ProceedingJoinPoint pjp) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method method = methodSignature.getMethod();
        //获取切点方法里面的目标服务方法真实的响应结果
        Mono<?> mono = (Mono<?>) pjp.proceed();
        Idempotent annotation = method.getAnnotation(Idempotent.class);
        if (annotation == null) {
            return mono;
        }
        // The request comes from the reactive context, not from a parameter; the first call
        // argument, or null when there are none, is forwarded to build both the key and the stored
        // value.
        return ReactiveRequestContextHolder.getRequest().flatMap(serverHttpRequest -> check(serverHttpRequest, pjp.getArgs().length == 0 ? null : pjp.getArgs()[0], method, mono));
    }

    private Mono<?> check(ServerHttpRequest serverHttpRequest, Object arg, Method method, Mono<?> mono) {
        URI uri = serverHttpRequest.getURI();
        String authHeader = serverHttpRequest.getHeaders().getFirst("Mine-Auth");
        String apiMethodName = method.getName();
        Parameter[] parameters = method.getParameters();
        Annotation[] declaredAnnotations = method.getDeclaredAnnotations();
        // For example, a @PostMapping method gives POST: followed by the full request URI, so
        // different query strings also give different keys.
        String apiName = getRequestName(uri, declaredAnnotations);
        //只处理第一个参数的值;没有参数时使用请求头 Mine-Auth 的值,也没有则为空
        String parameterValue = "";
        if (parameters.length > 0) {
            // The first argument's value, so that requests with different arguments get different keys.
            parameterValue = String.valueOf(arg);
        } else {
            if (StringUtils.hasText(authHeader)) {
                parameterValue = authHeader;
            }
        }
        Idempotent annotation = method.getAnnotation(Idempotent.class);
        long expireTime = annotation.expireTime();
        String key;
        // A fixed key from the annotation makes every call of the method share one claim, whatever
        // its arguments.
        if (StringUtils.hasText(annotation.key())) {
            key = annotation.key();
        } else {
            // Example: a method named create, mapped by @PostMapping and called with first
            // argument 42, gives RequestKey::POST:, then the URI, then :create:42. With neither an
            // argument nor an auth header, the key ends in a colon.
            key = REQUEST_KEY + ":" + apiName + ":" + apiMethodName + ":" + parameterValue;
        }
        // An empty-string argument is treated like a missing one and stored as "1". The expiry
        // is in seconds. Setting only if absent checks and claims the key in one step.
        Object value = arg != null && !"".equals(arg) ? arg.toString() : "1";
        return reactiveRedisTemplate.opsForValue().setIfAbsent(key, value, Duration.ofSeconds(expireTime)).flatMap(aBoolean -> {
            // False means a live key is left from an earlier call; the error signal carries the
            // annotation's info text, and the handler's Mono is never subscribed.
            if (!aBoolean) {
                return Mono.error(new IdempotentException(annotation.info()));
            }
            return Mono.just(aBoolean);
        }).flatMap(x -> {
            // With delKey set, the key is removed before the handler's Mono is subscribed, so the
            // next identical request can claim it again; otherwise the key blocks repeats until it
            // expires.
            if (annotation.delKey()) {
                return reactiveRedisTemplate.delete(key).then(mono);
            }
            return mono;
        });
    }

    /**
     * Joins the HTTP method and the URI with a colon, taking the method from the mapping
     * annotation. If several mapping annotations are present, the last one in declaration order
     * wins; with none it returns null, which then shows up as the text null in the key.
     */
    private String getRequestName(URI requestURI, Annotation[] declaredAnnotations) {
        String apiName = null;
        for (Annotation declaredAnnotation : declaredAnnotations) {
            if (declaredAnnotation instanceof RequestMapping) {
                RequestMapping requestMapping = (RequestMapping) declaredAnnotation;
                // A mapping that names no HTTP method serves them all.
                String requestType = requestMapping.method().length == 0 ? "ALL" : requestMapping.method()[0].name();
                apiName = requestType + ":" + requestURI;
            }
            if (declaredAnnotation instanceof DeleteMapping) {
                apiName = "DELETE" + ":" + requestURI;
            }
            if (declaredAnnotation instanceof GetMapping) {
                apiName = "GET" + ":" + requestURI;
            }
            if (declaredAnnotation instanceof PutMapping) {
                apiName = "PUT" + ":" + requestURI;
            }
            if (declaredAnnotation instanceof PostMapping) {
                apiName = "POST" + ":" + requestURI;
            }
        }
        return apiName;
    }

}
