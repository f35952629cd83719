/*
 * Exercises the device-facing Open API. Each test creates a shop, registers an instance with its
 * card, then calls heartbeat, /open/features or /open/feature/check with the token from
 * registration. Heartbeats rotate the token, so each call must use the token from the previous
 * response. Two rules are set up outside the Open API: SubscriptionMapper moves the subscription
 * expiry into the past, and /version/publish posts an overdue forced upgrade; the next heartbeat's
 * licenseStatus shows each result. CardService confirms the stored card status and supplies the id
 * for blacklisting.
 */
package com.telnelin.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.telnelin.ApiTestSupport;
import com.telnelin.license.service.CardService;
import com.telnelin.tenant.entity.SubscriptionRow;
import com.telnelin.tenant.mapper.SubscriptionMapper;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Open API：注册 / 心跳 / 功能列表 / 敏感功能校验，及其所依赖的规则。 */
class OpenApiTest extends ApiTestSupport {

    @Autowired
    CardService cards;
    /**
     * Moves a tenant's subscription expiry into the past directly in storage, because no call in
     * this test does it.
     */
    @Autowired
    SubscriptionMapper subs;

    @Test
    void registerWithCard() throws Exception {
        Shop s = shop(null, "EXPORT");
        JsonNode r = register(s, "machineCode", "M" + uniq());
        assertEquals(0, r.get("code").asInt());
        // A card registration yields an instance number starting with INS and the features the
        // shop was created with, and it marks the card USED.
        assertTrue(r.at("/data/instanceNo").asText().startsWith("INS"));
        assertEquals("[\"EXPORT\"]", r.at("/data/features").toString());
        assertEquals("USED", cards.findByNo(s.card()).getStatus());
    }

    @Test
    void heartbeatRefreshesToken() throws Exception {
        JsonNode r = register(shop(null, "EXPORT")).get("data");
        JsonNode h = heartbeat(r.get("token").asText(), r.get("instanceNo").asText());
        assertEquals(0, h.get("code").asInt());
        assertEquals("ACTIVE", h.at("/data/licenseStatus").asText());
        assertFalse(h.at("/data/locked").asBoolean());
        assertFalse(h.get("data").has("blacklistHit"));
        // The heartbeat hands back a token different from the one it received; blacklistHit is
        // absent for a card that is not blacklisted.
        assertFalse(h.at("/data/token").asText().equals(r.get("token").asText()));
    }

    @Test
    void featureList() throws Exception {
        String token = register(shop(null, "EXPORT", "REPORT")).at("/data/token").asText();
        assertEquals("[\"EXPORT\",\"REPORT\"]", get("/open/features", token).at("/data/features").toString());
    }

    @Test
    void featureCheck() throws Exception {
        String token = register(shop(null, "EXPORT")).at("/data/token").asText();
        JsonNode c = check(token, "EXPORT");
        assertTrue(c.at("/data/granted").asBoolean());
        // Only EXPORT was given to this shop: REPORT is answered with 1001 and WITHDRAW with 6026.
        assertEquals(1001, check(token, "REPORT").get("code").asInt());
        assertEquals(6026, check(token, "WITHDRAW").get("code").asInt());
    }

    @Test
    void reRegisterKeepsInstanceAndMachineIsUniquePerIndustry() throws Exception {
        Shop s = shop(null);
        String machine = "M" + uniq();
        JsonNode first = register(s, "machineCode", machine).get("data");
        // Sending back the issued instanceNo with the same machine returns the same instance
        // instead of creating a new one.
        JsonNode again = register(s, "machineCode", machine, "instanceNo", first.get("instanceNo").asText()).get("data");
        assertEquals(first.get("instanceId").asText(), again.get("instanceId").asText());
        Shop other = shop(s.industry());
        // The same machine code is refused with 6024 for another shop in the industry of s, but
        // accepted for a shop from shop(null). A second card of the same tenant then registers
        // with a new machine, and the first card alone still maps to the first instance.
        assertEquals(6024, register(other, "machineCode", machine).get("code").asInt());
        assertEquals(0, register(shop(null), "machineCode", machine).get("code").asInt());
        String card2 = post("/card/generate", admin(), "tenantId", s.tenantId(), "industryCode", s.industry())
                .at("/data/0").asText();
        assertEquals(0, register(new Shop(s.tenantId(), s.industry(), card2), "machineCode", "M" + uniq()).get("code").asInt());
        assertEquals(first.get("instanceId").asText(), register(s).at("/data/instanceId").asText());
    }

    @Test
    void registerNeedsIndustryGrantAndOwnCard() throws Exception {
        Shop s = shop(null);
        String admin = admin();
        String ind = "NOGRANT" + uniq();
        // A card can be generated for an industry the tenant was never granted. Registration with
        // it gets 6027 until the grant is added, and an unknown card number gets 6028.
        String card = post("/card/generate", admin, "tenantId", s.tenantId(), "industryCode", ind).at("/data/0").asText();
        Shop other = new Shop(s.tenantId(), ind, card);
        assertEquals(6027, register(other).get("code").asInt());
        post("/tenant/industry/grant", admin, "tenantId", s.tenantId(), "industryCode", ind);
        assertEquals(0, register(other).get("code").asInt());
        assertEquals(6028, register(new Shop(s.tenantId(), s.industry(), "NO-SUCH-CARD")).get("code").asInt());
    }

    @Test
    void heartbeatRefusesReplay() throws Exception {
        JsonNode r = register(shop(null)).get("data");
        String no = r.get("instanceNo").asText();
        String t1 = r.get("token").asText();
        String t2 = heartbeat(t1, no).at("/data/token").asText();
        // Each heartbeat token works only once: resending t1 after it was exchanged gets 6022. The
        // second call that repeats t2 and the same nonce is refused with 6022.
        assertEquals(6022, heartbeat(t1, no).get("code").asInt());
        assertEquals(0, heartbeat(t2, no, "nonce", "used-" + no).get("code").asInt());
        assertEquals(6022, heartbeat(t2, no, "nonce", "used-" + no).get("code").asInt());
        // ts here is in epoch seconds, one hour back, and gets 6023. A string that is not a token
        // gets 6022.
        assertEquals(6023, heartbeat(t2, no, "ts", System.currentTimeMillis() / 1000 - 3600).get("code").asInt());
        assertEquals(6022, heartbeat("not-a-token", no).get("code").asInt());
    }

    @Test
    void blacklistedCardAnswers6011() throws Exception {
        Shop s = shop(null);
        JsonNode r = register(s).get("data");
        // A blacklisted card still receives a data payload alongside code 6011, reporting
        // BLACKLISTED and locked, still without a blacklistHit field.
        post("/card/blacklist", admin(), "id", cards.findByNo(s.card()).getId(), "reason", "fraud");
        JsonNode h = heartbeat(r.get("token").asText(), r.get("instanceNo").asText());
        assertEquals(6011, h.get("code").asInt());
        assertFalse(h.get("data").has("blacklistHit"));
        assertEquals("BLACKLISTED", h.at("/data/licenseStatus").asText());
        assertTrue(h.at("/data/locked").asBoolean());
    }

    @Test
    void expiredSubscriptionLocks() throws Exception {
        Shop s = shop(null);
        JsonNode r = register(s).get("data");
        // A MyBatis-Plus update with a null entity applies only the wrapper's set clause, moving
        // every subscription row of this tenant to expire yesterday.
        subs.update(null, new LambdaUpdateWrapper<SubscriptionRow>().eq(SubscriptionRow::getTenantId, s.tenantId())
                .set(SubscriptionRow::getExpireAt, LocalDateTime.now().minusDays(1)));
        JsonNode h = heartbeat(r.get("token").asText(), r.get("instanceNo").asText());
        assertEquals("EXPIRED", h.at("/data/licenseStatus").asText());
        assertTrue(h.at("/data/locked").asBoolean());
    }

    @Test
    void overdueForcedUpgradeIsReadonly() throws Exception {
        Shop s = shop(null);
        // The instance reports board version v1 at registration and in the heartbeat. A forced v2
        // whose deadline passed yesterday turns the license READONLY with readonly and
        // upgradeRequired set. The approver is included because publishing without one is refused
        // with 1001.
        JsonNode r = register(s, "boardVersion", "v1").get("data");
        post("/version/publish", admin(), "industryCode", s.industry(), "versionNo", "v2", "forcedUpgrade", 1,
                "approver", "ops", "forceReason", "security", "upgradeDeadline", LocalDateTime.now().minusDays(1).toString());
        JsonNode h = heartbeat(r.get("token").asText(), r.get("instanceNo").asText(), "boardVersion", "v1");
        assertEquals("READONLY", h.at("/data/licenseStatus").asText());
        assertTrue(h.at("/data/readonly").asBoolean());
        assertTrue(h.at("/data/upgradeRequired").asBoolean());
    }

    /**
     * Sends the current time in milliseconds and a fresh nonce from uniq() on every call, so
     * repeated checks never share a nonce.
     */
    private JsonNode check(String token, String code) throws Exception {
        return post("/open/feature/check", token, "featureCode", code, "ts", System.currentTimeMillis(), "nonce", uniq());
    }
}
