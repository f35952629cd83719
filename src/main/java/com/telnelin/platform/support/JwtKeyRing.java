/*
 * Loads or creates the RSA key pair used to sign RS256 JWTs, and publishes the public key through
 * PublicKeyHolder. The constructor only normalizes configuration. init, run once after
 * construction, resolves each PEM, and when either half is missing it fails fast or writes a fresh
 * 2048-bit pair. It then parses and installs the current public key under keyVersion, plus an
 * optional previous public key as an extra. issue signs with the private key set in init, so it
 * must not be called before init completes.
 */
package com.telnelin.platform.support;

import com.telnelin.common.support.PublicKeyHolder;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 平台 RSA 密钥环。
 *
 * <p>私钥签发 JWT，公钥安装到 {@link PublicKeyHolder}。密钥来源：
 * <ol>
 *   <li>配置中的 PEM 内容（{@code telnelin.keys.private/public/public-prev}）；</li>
 *   <li>配置中的 PEM 文件路径；</li>
 *   <li>{@code telnelin.keys.dir} 下 {@code jwt-private.pem} / {@code jwt-public.pem} 文件；</li>
 *   <li>以上皆无：{@code fail-fast=true} 拒绝启动，否则生成新密钥对并写入目录。</li>
 * </ol>
 */
@Component
public class JwtKeyRing {

    private final PublicKeyHolder holder;
    private final Path dir;
    private final boolean failFast;
    /**
     * Each material value is inline PEM text, a file path, or empty; resolve decides which.
     */
    private final String privateMaterial;
    private final String publicMaterial;
    private final String publicPrev;
    private final int keyVersion;

    /**
     * Set only in init; it stays null until init has run.
     */
    private PrivateKey privateKey;
    private String publicPem = "";

    public JwtKeyRing(PublicKeyHolder holder,
                      @Value("${telnelin.keys.dir:./data/keys}") String dir,
                      @Value("${telnelin.keys.fail-fast:false}") boolean failFast,
                      @Value("${telnelin.keys.private:}") String privateMaterial,
                      @Value("${telnelin.keys.public:}") String publicMaterial,
                      @Value("${telnelin.keys.public-prev:}") String publicPrev,
                      @Value("${telnelin.keys.version:1}") int keyVersion) {
        this.holder = holder;
        this.dir = Path.of(dir);
        this.failFast = failFast;
        this.privateMaterial = privateMaterial == null ? "" : privateMaterial.trim();
        this.publicMaterial = publicMaterial == null ? "" : publicMaterial.trim();
        this.publicPrev = publicPrev == null ? "" : publicPrev.trim();
        // Versions below 1 are raised to 1, so 0 or -5 become version 1 and the previous key gets
        // version 0.
        this.keyVersion = keyVersion < 1 ? 1 : keyVersion;
    }

    @PostConstruct
    public void init() throws Exception {
        // The directory is created even when both keys come from configuration, so a path that
        // cannot be created stops startup.
        Files.createDirectories(dir);
        String privPem = resolve(privateMaterial, dir.resolve("jwt-private.pem"));
        String pubPem = resolve(publicMaterial, dir.resolve("jwt-public.pem"));
        // If only one half resolves, both are regenerated and both files are overwritten. For
        // example, an existing jwt-private.pem with no public file is replaced by a new pair.
        if (privPem == null || pubPem == null) {
            if (failFast) {
                throw new IllegalStateException(
                        "prod 密钥缺失：请提供 TELNELIN_KEYS_PRIVATE / TELNELIN_KEYS_PUBLIC 或密钥卷");
            }
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            privPem = pem("PRIVATE KEY", pair.getPrivate().getEncoded());
            pubPem = pem("PUBLIC KEY", pair.getPublic().getEncoded());
            Files.writeString(dir.resolve("jwt-private.pem"), privPem);
            Files.writeString(dir.resolve("jwt-public.pem"), pubPem);
        }
        // The private PEM must hold PKCS#8 DER and the public PEM X.509 SubjectPublicKeyInfo DER,
        // which are the forms getEncoded produces and pem writes.
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(privPem)));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(pubPem)));
        this.publicPem = pubPem;
        holder.install(publicKey, keyVersion, pubPem);

        // 如有上一版公钥，一并安装（版本号为当前版本减一）。
        String prev = resolve(publicPrev, dir.resolve("jwt-public-prev.pem"));
        if (prev != null) {
            PublicKey prevKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(decode(prev)));
            // With keyVersion 3 the previous key is installed as version 2; with 1 it is 0.
            holder.installExtra(prevKey, Math.max(0, keyVersion - 1));
        }
    }

    /** 用当前私钥签发 JWT。 */
    public String issue(Map<String, Object> claims, Date expireAt) {
        // issuedAt is set to the current time on each call, and the caller's claims are added
        // after the standard fields.
        JwtBuilder b = Jwts.builder()
                .signWith(privateKey, Jwts.SIG.RS256)
                .expiration(expireAt)
                .issuedAt(new Date());
        claims.forEach(b::claim);
        return b.compact();
    }

    /** 优先级：PEM 内容 ＞ PEM 路径 ＞ 材料文件（存在且非空）。 */
    private static String resolve(String material, Path fallback) throws Exception {
        // Text containing "BEGIN " is taken as inline PEM. Any other non-blank text is treated as
        // a path, and a path that is not a regular file falls through to the fallback instead of
        // failing.
        if (material != null && material.contains("BEGIN ")) return material;  // 1. PEM 内容
        if (material != null && !material.isBlank()) {  // 2. PEM 路径
            Path p = Path.of(material);
            if (Files.isRegularFile(p)) return Files.readString(p);
        }
        // An empty fallback file counts as absent, so it leads to fail-fast or regeneration.
        if (Files.isRegularFile(fallback) && Files.size(fallback) > 0) {  // 3. 材料文件
            return Files.readString(fallback);
        }
        return null;
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static byte[] decode(String pem) {
        // Strips the BEGIN and END lines and all whitespace, leaving the Base64 body. The labels
        // are not checked, so any uppercase label is accepted.
        String body = pem.replaceAll("-----BEGIN [A-Z ]+-----", "")
                .replaceAll("-----END [A-Z ]+-----", "")
                .replaceAll("\\s", "");
        return Base64.getDecoder().decode(body);
    }
}
