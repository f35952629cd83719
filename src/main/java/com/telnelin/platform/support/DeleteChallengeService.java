/*
 * Issues and checks one-time delete confirmations held in memory. issue draws four random
 * characters from a fixed pool and stores them with a scope and a five-minute deadline under a
 * random id. verify removes that entry first, then checks expiry, scope and the typed text.
 * Entries exist only in this instance's map.
 */
package com.telnelin.platform.support;

import com.telnelin.common.support.BizException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 删除确认码服务。
 *
 * <p>下发人类可读的汉字确认码；回带校验时比对 challengeId + 操作范围一致、
 * TTL 5 分钟内、一次性（用完即删），方可执行删除。
 *
 * <p>确认码文字：从固定汉字池随机抽 4 字。
 */
@Component
public class DeleteChallengeService {

    // 确认码汉字池。
    private static final char[] POOL = "确认删除客户实例授权卡密数据操作安全复核无误请谨慎"
            .toCharArray();
    private static final int LEN = 4;
    /**
     * 5 * 60 * 1000 = 300,000 ms, reported to callers as expireSeconds 300.
     */
    private static final long TTL_MS = 5 * 60 * 1000L;

    private static final class Item {
        String text;
        long expireAt;
        String scope;
    }

    /**
     * A concurrent map, because issue, verify and purge can run on different request threads.
     */
    private final Map<String, Item> store = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** 下发一次性确认码；返回 challengeId + 确认文字（4 字）。 */
    public Map<String, Object> issue(String scope) {
        // Expired entries are swept only when a new challenge is issued; verify checks expiry on
        // its own.
        purge();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LEN; i++) sb.append(POOL[random.nextInt(POOL.length)]);
        Item it = new Item();
        it.text = sb.toString();
        it.expireAt = System.currentTimeMillis() + TTL_MS;
        it.scope = scope;
        // A random UUID with its dashes removed gives a 32-character hex id.
        String id = UUID.randomUUID().toString().replace("-", "");
        store.put(id, it);
        Map<String, Object> out = new HashMap<>();
        out.put("challengeId", id);
        out.put("text", it.text);
        out.put("expireSeconds", TTL_MS / 1000);
        return out;
    }

    /**
     * 执行删除前校验确认；通过即消费（一次性）。
     *
     * @throws BizException 确认不存在 / 过期 / 操作错位 / 确认错误 → 1001
     */
    public void verify(String challengeId, String typed, String scope) {
        // Removing before any check means every attempt consumes the challenge, even one with the
        // wrong scope or text, so a retry needs a new issue.
        Item it = challengeId == null ? null : store.remove(challengeId); // 一次性：取即删
        if (it == null) {
            throw new BizException(1001, "确认已失效，请重新点击删除");
        }
        if (System.currentTimeMillis() > it.expireAt) {
            throw new BizException(1001, "确认已过期，请重新点击删除");
        }
        if (!it.scope.equals(scope)) {
            // 确认码与操作错位：拒绝
            throw new BizException(1001, "确认与操作对象不一致，已拒绝");
        }
        // All whitespace is stripped, so text typed with spaces or line breaks between characters
        // still matches; null becomes empty and fails.
        String t = typed == null ? "" : typed.replaceAll("\\s", "");
        if (!t.equals(it.text)) {
            // 错误确认：拒绝执行
            throw new BizException(1001, "汉字确认不正确，未执行删除");
        }
    }

    private void purge() {
        long now = System.currentTimeMillis();
        // Uses a strict less-than, so an entry exactly at its deadline survives this sweep.
        store.entrySet().removeIf(e -> e.getValue().expireAt < now);
    }
}
