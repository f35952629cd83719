/*
 * Hashes and verifies admin passwords. New passwords get BCrypt hashes, while older salt:hex
 * SHA-256 records can still be verified. matches chooses the scheme by the $2 prefix, and legacy
 * tells callers when a stored value should be replaced with hash after a successful match. random
 * produces 20-character passwords from a reduced alphabet.
 */
package com.telnelin.platform.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * 密码散列工具：BCrypt（强度 10）为主，兼容旧 SHA-256(salt:hex) 存量账号。
 *
 * <p>旧算法账号由 {@code AdminAccountService.login} 在登录成功后写回 BCrypt（lazy upgrade）。
 */
public final class Passwords {

    /**
     * Strength 10 means 2^10 BCrypt rounds; the cost is stored in each hash, so older hashes of
     * other strengths still verify.
     */
    private static final BCryptPasswordEncoder BCRYPT = new BCryptPasswordEncoder(10);
    private static final char[] ALPHABET =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private Passwords() { }
    /** 生成 20 位随机密码（字母表已去除易混字符）。 */
    public static String random() {
        final char[] out = new char[20];
        for (int i = 0; i < out.length; i++) out[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
        return new String(out);
    }

    /** BCrypt 哈希（新密码写入用）。 */
    public static String hash(String raw) {
        return BCRYPT.encode(raw);
    }

    /**
     * 校验：新 BCrypt 走 encoder；旧 SHA-256(salt:hex) 走常量时间比较（兼容存量账号）。
     */
    public static boolean matches(String raw, String stored) {
        if (raw == null || stored == null || stored.isBlank()) return false;
        // BCrypt hashes begin with $2 (for example $2a$10$). Any other value is tried as a legacy
        // salt:hex record.
        if (stored.startsWith("$2")) return BCRYPT.matches(raw, stored);
        return legacyMatches(raw, stored);
    }

    /** 存量旧算法标记（登录成功后由 service 迁移为 BCrypt）。 */
    public static boolean legacy(String stored) {
        // Needs a colon after at least one character; a leading colon or no colon is not treated
        // as legacy.
        return stored != null && !stored.startsWith("$2") && stored.indexOf(':') > 0;
    }

    /** 旧方案：SHA-256(salt + raw) hex 常量时间比对。 */
    private static boolean legacyMatches(String raw, String stored) {
        int cut = stored.indexOf(':');
        if (cut <= 0) return false;
        // The salt is the text before the first colon and is prefixed to raw with no separator, so
        // stored "ab:<hex>" is checked against SHA-256 of "ab" + raw.
        String expect = sha(stored.substring(0, cut) + raw);
        // hex always yields lowercase, so a legacy record stored in uppercase hex never matches.
        return MessageDigest.isEqual(expect.getBytes(StandardCharsets.UTF_8),
                stored.substring(cut + 1).getBytes(StandardCharsets.UTF_8));
    }

    private static String sha(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] raw) {
        StringBuilder b = new StringBuilder(raw.length * 2);
        for (byte v : raw) {
            // High nibble first, then low; the & 0xf masks away sign extension from negative
            // bytes.
            b.append(Character.forDigit((v >> 4) & 0xf, 16));
            b.append(Character.forDigit(v & 0xf, 16));
        }
        return b.toString();
    }
}
