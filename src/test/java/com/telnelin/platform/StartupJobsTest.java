/*
 * Tests two parts that run at startup. The key-ring test issues tokens with the application's
 * JwtKeyRing and verifies them through JwtVerifier against separate PublicKeyHolder instances
 * built by the ring helper. It covers reusing keys on disk, rotating with a previous public key,
 * and rejecting foreign and expired tokens. The retention test inserts heartbeat log rows dated
 * eight and six days back and calls purge directly.
 */
package com.telnelin.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telnelin.ApiTestSupport;
import com.telnelin.common.support.BizException;
import com.telnelin.common.support.JwtVerifier;
import com.telnelin.common.support.PublicKeyHolder;
import com.telnelin.platform.entity.HeartbeatLogRow;
import com.telnelin.platform.job.HeartbeatRetentionJob;
import com.telnelin.platform.mapper.HeartbeatLogMapper;
import com.telnelin.platform.support.JwtKeyRing;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** 启动即运行的部件：签名密钥环与心跳日志滚动。 */
class StartupJobsTest extends ApiTestSupport {

    @Autowired
    JwtKeyRing keys;
    @Autowired
    PublicKeyHolder pubs;
    @Autowired
    HeartbeatRetentionJob retention;
    @Autowired
    HeartbeatLogMapper hearts;

    @Test
    void keyRingReusesKeysAndAcceptsPreviousKey() throws Exception {
        Map<String, Object> claims = new HashMap<>(Map.of("type", "ADMIN", "uid", "x"));
        String token = keys.issue(claims, new Date(System.currentTimeMillis() + 60_000));
        PublicKeyHolder restarted = new PublicKeyHolder();
        // Loading the existing key directory with failFast set yields the running application's
        // public key, so its tokens still verify.
        ring(restarted, "target/test-keys", true, "", 1);
        assertEquals(pubs.publicPem(), restarted.publicPem());
        assertEquals("x", JwtVerifier.parse(token, restarted, false).get("uid"));

        PublicKeyHolder rotated = new PublicKeyHolder();
        // A new directory at version 2, given the old public key file as the previous key, still
        // accepts the token signed with the old key.
        ring(rotated, "target/ring-" + uniq(), false, "target/test-keys/jwt-public.pem", 2);
        assertEquals(2, rotated.version());
        assertEquals("x", JwtVerifier.parse(token, rotated, false).get("uid"));
        PublicKeyHolder stranger = new PublicKeyHolder();
        // Keys from an unrelated directory reject the token with 6022. A token such a ring signs
        // is refused with 6022 even when expired tokens are allowed.
        JwtKeyRing strangerRing = ring(stranger, "target/ring-" + uniq(), false, "", 1);
        assertEquals(6022, assertThrows(BizException.class, () -> JwtVerifier.parse(token, stranger, false)).getCode());
        String forged = strangerRing.issue(claims, new Date(System.currentTimeMillis() - 60_000));
        assertEquals(6022, assertThrows(BizException.class, () -> JwtVerifier.parse(forged, pubs, true)).getCode());

        // The third argument of parse lets an expired token through: with false it gets 6022, with
        // true its claims are returned.
        String expired = keys.issue(claims, new Date(System.currentTimeMillis() - 60_000));
        assertEquals(6022, assertThrows(BizException.class, () -> JwtVerifier.parse(expired, pubs, false)).getCode());
        assertEquals("x", JwtVerifier.parse(expired, pubs, true).get("uid"));

        // With failFast true, a fresh empty directory makes init throw IllegalStateException
        // instead of generating keys.
        assertThrows(IllegalStateException.class, () -> ring(new PublicKeyHolder(), "target/ring-" + uniq(), true, "", 1));
    }

    @Test
    void retentionPurgesHeartbeatsOlderThanSevenDays() {
        // Eight and six days fall on either side of the seven-day cutoff, so purge must delete
        // only the older row.
        HeartbeatLogRow old = beat(8);
        HeartbeatLogRow recent = beat(6);
        retention.purge();
        assertNull(hearts.selectById(old.getId()));
        assertNotNull(hearts.selectById(recent.getId()));
    }

    /**
     * MyBatis-Plus insert fills the generated id into the row, which the test then uses to look it
     * up.
     */
    private HeartbeatLogRow beat(int daysAgo) {
        HeartbeatLogRow row = new HeartbeatLogRow();
        row.setInstanceNo("RETENTION");
        row.setResult("OK");
        row.setCreatedAt(LocalDateTime.now().minusDays(daysAgo));
        hearts.insert(row);
        return row;
    }

    /**
     * Builds a ring for the holder and runs init, which loads or creates the keys in dir and fills
     * the holder that JwtVerifier checks against.
     */
    private static JwtKeyRing ring(PublicKeyHolder holder, String dir, boolean failFast, String prev, int version)
            throws Exception {
        JwtKeyRing ring = new JwtKeyRing(holder, dir, failFast, "", "", prev, version);
        ring.init();
        return ring;
    }
}
