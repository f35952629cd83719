/*
 * Static helper that makes card numbers from a 32-character alphabet with SecureRandom and masks
 * them for display.
 */
package com.telnelin.license.support;

import java.security.SecureRandom;

/**
 * 卡号生成与脱敏：卡号为 4 组 × 4 位随机字符（去除易混字符），列表中只展示首尾。
 */
public final class CardNoGen {

    private static final char[] ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CardNoGen() { }

    /** 新卡号，如 7KQ2-M9XD-P4TA-W3HN（32^16 种取值）。 */
    public static String next() {
        // Capacity 19 is 16 characters plus three dashes.
        StringBuilder sb = new StringBuilder(19);
        for (int i = 0; i < 16; i++) {
            // A dash goes before positions 4, 8 and 12, which gives four groups of four.
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(ALPHABET[RANDOM.nextInt(ALPHABET.length)]);
        }
        return sb.toString();
    }

    /** 脱敏：保留首尾各 4 位，中间以 * 代替；过短的卡号整体隐藏。 */
    public static String mask(String cardNo) {
        if (cardNo == null || cardNo.length() <= 8) return "****";
        // Example: a 19-character number keeps 4 + 4 characters and shows 11 stars, covering the
        // dashes too.
        return cardNo.substring(0, 4) + "*".repeat(cardNo.length() - 8) + cardNo.substring(cardNo.length() - 4);
    }
}
