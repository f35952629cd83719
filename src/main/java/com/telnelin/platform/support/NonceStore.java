/*
 * Rejects blank or reused nonces by recording each accepted nonce in a Caffeine cache for ten
 * minutes after it is written.
 */
package com.telnelin.platform.support;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.telnelin.common.support.BizException;

import java.time.Duration;

import org.springframework.stereotype.Component;

/**
 * 平台侧 nonce 防重放存储，Caffeine 保留 10 分钟。
 */
@Component
public class NonceStore {

    private final Cache<String, Boolean> seen = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofMinutes(10))
            .build();

    /** 占用 nonce；为空或已存在即拦截（抛 6022）。 */
    public void once(String nonce) {
        // putIfAbsent through asMap is atomic, so with concurrent calls using the same nonce only
        // one gets through. Ten minutes after the write, the nonce is accepted again.
        if (nonce == null || nonce.isBlank() || seen.asMap().putIfAbsent(nonce, Boolean.TRUE) != null) {
            throw new BizException(6022, "nonce 无效或已使用");
        }
    }
}
