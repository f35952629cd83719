/*
 * Spring singleton holding the keys that tokens are verified with: one current key with its
 * version and PEM text, plus older keys indexed by version. install replaces the current key and
 * installExtra adds an older one, while keys() gives the ordered list that JwtVerifier walks.
 */
package com.telnelin.common.support;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.springframework.stereotype.Component;

/**
 * 验签公钥持有者：当前公钥（版本 + PEM 原文）及轮换前的旧公钥。
 */
@Component
public class PublicKeyHolder {

    /**
     * Volatile, so a key installed on one thread is seen by request threads without locking.
     */
    private volatile PublicKey current;
    private volatile int version;
    /**
     * Empty until install runs, and install maps a null PEM to empty, so publicPem never returns
     * null.
     */
    private volatile String pem = "";
    /** 旧公钥，按版本从新到旧。 */
    private final Map<Integer, PublicKey> extras = new ConcurrentSkipListMap<>(Comparator.reverseOrder());

    /** 安装当前公钥。 */
    public void install(PublicKey key, int version, String pem) {
        this.current = key;
        this.version = version;
        this.pem = pem == null ? "" : pem;
    }

    /** 安装额外（上一版）公钥，仅用于验签。 */
    public void installExtra(PublicKey key, int version) {
        // Putting a version that is already present replaces that older key.
        extras.put(version, key);
    }

    public int version() {
        return version;
    }

    public String publicPem() {
        return pem;
    }

    /** 验签候选：当前公钥在前，其后为旧公钥。 */
    public List<PublicKey> keys() {
        // Builds a new list on each call. For example, with extras at versions 1 and 3 the order
        // is current, 3, 1, and with nothing installed the list is empty.
        List<PublicKey> out = new ArrayList<>();
        if (current != null) out.add(current);
        out.addAll(extras.values());
        return out;
    }
}
