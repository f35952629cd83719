/*
 * Serves both as the MVC configuration that registers an interceptor and as that interceptor. For
 * each matched request it takes the bearer token and verifies it with the shared PublicKeyHolder,
 * refusing expired tokens. It then checks the type and uid claims and stores the uid for handlers.
 * Each rejection is a BizException, which the global advice renders.
 */
package com.telnelin.platform.config;

import com.telnelin.common.support.BizException;
import com.telnelin.common.support.JwtVerifier;
import com.telnelin.common.support.PublicKeyHolder;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 运营后台鉴权：/api/v1/platform/** 须携带 ADMIN 凭证（登录与 Open API 除外），
 * 验签通过后把 uid 写入请求属性 adminPhone；否则 1401。
 */
@Configuration
public class AdminAuthInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    private final PublicKeyHolder pubs;

    public AdminAuthInterceptor(PublicKeyHolder pubs) {
        this.pubs = pubs;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The exclusions leave login and the open endpoints reachable without a token. Every other
        // path under the prefix must pass preHandle.
        registry.addInterceptor(this).addPathPatterns("/api/v1/platform/**")
                .excludePathPatterns("/api/v1/platform/auth/login", "/api/v1/platform/open/**");
    }

    @Override
    public boolean preHandle(HttpServletRequest req, HttpServletResponse resp, Object handler) {
        String h = req.getHeader("Authorization");
        Claims claims;
        try {
            // A missing header, or one without the "Bearer " prefix, becomes an empty token that
            // JwtVerifier rejects as missing. substring(7) strips the seven-character prefix.
            claims = JwtVerifier.parse(h != null && h.startsWith("Bearer ") ? h.substring(7) : "", pubs, false);
        } catch (BizException e) {
            // Every verifier failure, whatever its 6022 message, is reported here as 1401.
            throw new BizException(1401, "未登录或登录已过期");
        }
        // type must be exactly the string ADMIN. equals on the literal is false for a null or
        // non-string claim.
        if (!"ADMIN".equals(claims.get("type")) || claims.get("uid") == null) {
            throw new BizException(1401, "需要管理员登录");
        }
        req.setAttribute("adminPhone", String.valueOf(claims.get("uid")));
        // Returning true lets the request reach the handler. Rejections throw instead of returning
        // false.
        return true;
    }
}
