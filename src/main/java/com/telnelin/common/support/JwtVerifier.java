/*
 * Static helper that verifies a token against each candidate key from PublicKeyHolder in turn and
 * returns the payload claims. Every failure becomes BizException 6022, with a message naming the
 * cause.
 */
package com.telnelin.common.support;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.SignatureException;

import java.security.PublicKey;

/**
 * JWT 验签：先用当前公钥，再依次试旧公钥；空 / 格式错误 / 验签失败 / 过期一律 6022。
 */
public final class JwtVerifier {

    private JwtVerifier() { }

    /** 解析并验签；{@code allowExpired} 为 true 时过期凭证仍返回其声明（签名已验过）。 */
    public static Claims parse(String token, PublicKeyHolder keys, boolean allowExpired) {
        if (token == null || token.isBlank()) {
            throw new BizException(6022, "凭证缺失");
        }
        // Keys are tried in the holder's order, current key first, and only a signature mismatch
        // moves on to the next key.
        for (PublicKey key : keys.keys()) {
            try {
                return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
            } catch (ExpiredJwtException e) {
                // The expired exception still carries the parsed claims, so they can be returned
                // without parsing again.
                if (allowExpired) return e.getClaims();
                throw new BizException(6022, "凭证已过期");
            } catch (SignatureException e) {
                // 签名不符：换下一把公钥
            } catch (JwtException | IllegalArgumentException e) {
                // Malformed or otherwise unacceptable tokens stop at once, without trying the
                // remaining keys.
                throw new BizException(6022, "凭证无效");
            }
        }
        // Reached when no key verifies the signature, including when the holder has no keys at
        // all.
        throw new BizException(6022, "凭证验签失败");
    }
}
