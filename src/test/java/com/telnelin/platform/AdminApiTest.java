/*
 * Drives the operations back office end to end over HTTP. Each test signs in through admin() and
 * builds tenants, cards and instances with the shared post, get, register and heartbeat helpers,
 * then checks the JSON reply: code 0 marks success and data carries the payload. The local device
 * helper registers a shop and sends one heartbeat, so its instance counts as online and carries a
 * fresh token2. The challenge and deleteTenant helpers wrap the two-step delete flow. CardService
 * is read directly to confirm card state that the API masks or removes. Totals that other tests
 * also change are compared as before/after differences.
 */
package com.telnelin.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.telnelin.ApiTestSupport;
import com.telnelin.license.service.CardService;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** 运营后台：客户、删除挑战、实例管控、总览、功能、公告、卡密、版本与部署任务。 */
class AdminApiTest extends ApiTestSupport {

    /**
     * Looks cards up by number, both for the id that blacklisting needs and to confirm a card is
     * gone after a forced tenant delete.
     */
    @Autowired
    CardService cards;

    /**
     * A tenant code can be created only once: the second create with it gets 1001. Update changes
     * the name but returns the original tenantCode.
     */
    @Test
    void tenantsCreateUpdateResetLogin() throws Exception {
        String admin = admin();
        String code = "T" + uniq();
        long tid = post("/tenant/create", admin, "tenantCode", code, "name", "A", "phone", "1").at("/data/id").asLong();
        assertEquals(1001, post("/tenant/create", admin, "tenantCode", code, "name", "B").get("code").asInt());
        assertEquals(code, post("/tenant/update", admin, "tenantId", tid, "name", "C").at("/data/tenantCode").asText());
        assertTrue(get("/tenant/list", admin).get("data").toString().contains("\"name\":\"C\""));
        post("/tenant/industry/grant", admin, "tenantId", tid, "industryCode", "RETAIL");
        // The industry is granted before the card is generated, because registering a card for an
        // ungranted industry is refused with 6027 (see registerNeedsIndustryGrantAndOwnCard);
        // /data/0 is the first generated card number.
        String card = post("/card/generate", admin, "tenantId", tid, "industryCode", "RETAIL").at("/data/0").asText();
        String token = register(new Shop(tid, "RETAIL", card)).at("/data/token").asText();
        // The feature payload for the existing instance token has no loginResetAt field until
        // /tenant/reset-login runs, and has one afterwards without a new registration.
        assertFalse(get("/open/features", token).get("data").has("loginResetAt"));
        post("/tenant/reset-login", admin, "tenantId", tid);
        assertTrue(get("/open/features", token).get("data").has("loginResetAt"));
    }

    /**
     * Walks the delete guard in order. A wrong answer, the same challenge reused, and a challenge
     * issued for another tenant each get 1001. A fresh valid challenge without force gets 6024
     * while the device is online. Only force with a fresh challenge deletes.
     */
    @Test
    void tenantDeletionNeedsChallengeAndForce() throws Exception {
        String admin = admin();
        Shop s = shop(null);
        String no = device(s).get("instanceNo").asText();
        long other = shop(null).tenantId();
        JsonNode c = challenge("/tenant/delete/challenge", "tenantId", s.tenantId());
        // instanceCount is 1 for the single device registered for s; the second shop exists only
        // to issue a challenge for a different tenant.
        assertEquals(1, c.get("instanceCount").asInt());
        assertEquals(1001, deleteTenant(s.tenantId(), c.get("challengeId").asText(), "错", false).get("code").asInt());
        // The correct text is refused here because the wrong answer already spent this challenge,
        // so each later attempt asks for a new one.
        assertEquals(1001, deleteTenant(s.tenantId(), c.get("challengeId").asText(), c.get("text").asText(), false)
                .get("code").asInt());
        c = challenge("/tenant/delete/challenge", "tenantId", other);
        // A challenge is bound to its tenant: one issued for other does not unlock the deletion of
        // s.
        assertEquals(1001, deleteTenant(s.tenantId(), c.get("challengeId").asText(), c.get("text").asText(), false)
                .get("code").asInt());
        c = challenge("/tenant/delete/challenge", "tenantId", s.tenantId());
        assertEquals(6024, deleteTenant(s.tenantId(), c.get("challengeId").asText(), c.get("text").asText(), false)
                .get("code").asInt());
        c = challenge("/tenant/delete/challenge", "tenantId", s.tenantId());
        JsonNode done = deleteTenant(s.tenantId(), c.get("challengeId").asText(), c.get("text").asText(), true);
        // Forced deletion reports one instance and one card removed, matching the single device
        // and its card. Afterwards the instance detail gets 6021, its logs are empty, the card
        // cannot be found, and a new challenge for the tenant gets 1001.
        assertEquals(1, done.at("/data/instancesRemoved").asInt());
        assertEquals(1, done.at("/data/cardsRemoved").asInt());
        assertEquals(6021, get("/instance/detail?instanceNo=" + no, admin).get("code").asInt());
        assertEquals("[]", get("/instance/logs?instanceNo=" + no, admin).get("data").toString());
        assertEquals(null, cards.findByNo(s.card()));
        assertEquals(1001, challenge("/tenant/delete/challenge", "tenantId", s.tenantId()).get("code").asInt());
    }

    @Test
    void instanceListDetailLogs() throws Exception {
        String admin = admin();
        String no = device(shop(null)).get("instanceNo").asText();
        assertTrue(get("/instance/list", admin).get("data").toString().contains(no));
        // An instance registered with a card shows a CARD binding, and registration plus one
        // heartbeat leaves exactly one log entry.
        assertTrue(get("/instance/detail?instanceNo=" + no, admin).at("/data/bindings").toString().contains("\"CARD\""));
        assertEquals(1, get("/instance/logs?instanceNo=" + no, admin).get("data").size());
    }

    /**
     * Both suspend and binding release are refused with 1001 when no reason is given, and go
     * through once a reason is supplied.
     */
    @Test
    void suspendResumeAndReleaseBinding() throws Exception {
        String admin = admin();
        Shop s = shop(null);
        String no = device(s, "machineCode", "M" + uniq()).get("instanceNo").asText();
        assertEquals(1001, post("/instance/suspend", admin, "instanceNo", no).get("code").asInt());
        post("/instance/suspend", admin, "instanceNo", no, "reason", "audit");
        assertEquals("SUSPENDED", get("/instance/detail?instanceNo=" + no, admin).at("/data/instance/status").asText());
        post("/instance/resume", admin, "instanceNo", no);
        assertEquals(0, get("/instance/detail?instanceNo=" + no, admin).at("/data/instance/locked").asInt());
        assertEquals(1001, post("/instance/binding/release", admin, "instanceNo", no, "bindType", "MACHINE").get("code").asInt());
        post("/instance/binding/release", admin, "instanceNo", no, "bindType", "MACHINE", "reason", "new box");
        assertFalse(get("/instance/detail?instanceNo=" + no, admin).at("/data/bindings").toString().contains("MACHINE"));
        // Once the instance's card is blacklisted, even a binding release with a reason is refused
        // with 6011, the same code a heartbeat gets for a blacklisted card.
        post("/card/blacklist", admin, "id", cards.findByNo(s.card()).getId(), "reason", "fraud");
        assertEquals(6011, post("/instance/binding/release", admin, "instanceNo", no, "bindType", "IP", "reason", "x")
                .get("code").asInt());
    }

    /**
     * Uses the same challenge flow as tenant deletion. The instance is online through the device
     * heartbeat, so deletion gets 6024 unless force is true, and the retry needs a fresh
     * challenge.
     */
    @Test
    void instanceDeletionRefusesOnlineUnlessForced() throws Exception {
        String admin = admin();
        String no = device(shop(null)).get("instanceNo").asText();
        JsonNode c = challenge("/instance/delete/challenge", "instanceNo", no);
        assertEquals(6024, post("/instance/delete", admin, "instanceNo", no, "challengeId", c.get("challengeId").asText(),
                "answer", c.get("text").asText()).get("code").asInt());
        c = challenge("/instance/delete/challenge", "instanceNo", no);
        assertEquals(0, post("/instance/delete", admin, "instanceNo", no, "challengeId", c.get("challengeId").asText(),
                "answer", c.get("text").asText(), "force", true).get("code").asInt());
        assertEquals(6021, get("/instance/detail?instanceNo=" + no, admin).get("code").asInt());
    }

    /**
     * Two new devices raise online by two. Suspending one of them raises locked and suspended by
     * one each, while online still rises by two.
     */
    @Test
    void overviewCounts() throws Exception {
        String admin = admin();
        JsonNode before = get("/overview", admin).get("data");
        device(shop(null));
        String no = device(shop(null)).get("instanceNo").asText();
        post("/instance/suspend", admin, "instanceNo", no, "reason", "audit");
        JsonNode after = get("/overview", admin).get("data");
        assertEquals(2, after.get("online").asInt() - before.get("online").asInt());
        assertEquals(1, after.get("locked").asInt() - before.get("locked").asInt());
        assertEquals(1, after.get("suspended").asInt() - before.get("suspended").asInt());
    }

    /**
     * EXPORT, once registered for the shop's industry, appears in the registry and as row 0 of the
     * tenant's matrix. It stays OFF until granted with status ON. A grant for NOPE, which was
     * never registered, gets 1001.
     */
    @Test
    void featureRegistryAndMatrix() throws Exception {
        String admin = admin();
        Shop s = shop(null);
        post("/feature/register", admin, "industryCode", s.industry(), "featureCode", "EXPORT", "name", "导出");
        assertTrue(get("/feature/registry?industryCode=" + s.industry(), admin).get("data").toString().contains("EXPORT"));
        String path = "/feature/matrix?tenantId=" + s.tenantId() + "&industryCode=" + s.industry();
        assertEquals("OFF", get(path, admin).at("/data/0/status").asText());
        post("/feature/grant", admin, "tenantId", s.tenantId(), "industryCode", s.industry(), "featureCode", "EXPORT", "status", "ON");
        assertEquals("ON", get(path, admin).at("/data/0/status").asText());
        assertEquals(1001, post("/feature/grant", admin, "tenantId", s.tenantId(), "industryCode", s.industry(),
                "featureCode", "NOPE", "on", true).get("code").asInt());
    }

    /**
     * A grant that omits on is refused with 1001. With on set to false, EXPORT leaves the
     * instance's feature list, and the batch call turns both codes on.
     */
    @Test
    void featureGrantBatchAndLog() throws Exception {
        String admin = admin();
        Shop s = shop(null, "EXPORT", "REPORT");
        String token = register(s).at("/data/token").asText();
        assertEquals(1001, post("/feature/grant", admin, "tenantId", s.tenantId(), "industryCode", s.industry(),
                "featureCode", "EXPORT").get("code").asInt());
        post("/feature/grant", admin, "tenantId", s.tenantId(), "industryCode", s.industry(), "featureCode", "EXPORT", "on", false);
        assertEquals("[\"REPORT\"]", get("/open/features", token).at("/data/features").toString());
        post("/feature/batch", admin, "tenantId", s.tenantId(), "industryCode", s.industry(),
                "featureCodes", java.util.List.of("EXPORT", "REPORT"));
        assertEquals("[\"EXPORT\",\"REPORT\"]", get("/open/features", token).at("/data/features").toString());
        // Only this tenant's rows are counted, so feature log entries written by other tests
        // cannot change the expected total of five.
        int rows = 0;
        for (JsonNode row : get("/feature/log", admin).get("data")) {
            if (row.get("tenantId").asLong() == s.tenantId()) rows++;
        }
        assertEquals(5, rows);
    }

    /**
     * A published notice shows in the device's heartbeat response and is missing from the next one
     * once it is taken offline.
     */
    @Test
    void noticePublishListOffline() throws Exception {
        String admin = admin();
        JsonNode r = device(shop(null));
        long id = post("/notice/publish", admin, "title", "维护", "content", "今晚维护").at("/data/id").asLong();
        assertTrue(get("/notice/list", admin).get("data").toString().contains("\"id\":" + id + ","));
        // token2 is used because the device helper already spent the registration token on its
        // heartbeat, and each heartbeat returns the token for the next one.
        String t2 = r.get("token2").asText();
        JsonNode h = heartbeat(t2, r.get("instanceNo").asText());
        assertTrue(h.at("/data/notices").toString().contains("\"id\":" + id + ","));
        post("/notice/offline", admin, "id", id);
        h = heartbeat(h.at("/data/token").asText(), r.get("instanceNo").asText());
        assertFalse(h.at("/data/notices").toString().contains("\"id\":" + id + ","));
    }

    @Test
    void cardsMaskedAndBlacklisted() throws Exception {
        String admin = admin();
        Shop s = shop(null);
        // count 2 yields two card numbers. The list must not expose any full number, neither the
        // blacklisted shop card nor a freshly generated one.
        JsonNode gen = post("/card/generate", admin, "tenantId", s.tenantId(), "industryCode", s.industry(), "count", 2);
        assertEquals(2, gen.get("data").size());
        post("/card/blacklist", admin, "id", cards.findByNo(s.card()).getId(), "reason", "leak");
        String list = get("/card/list", admin).get("data").toString();
        assertFalse(list.contains(s.card()) || list.contains(gen.at("/data/0").asText()));
        for (JsonNode c : get("/card/list", admin).get("data")) {
            if (c.get("id").asLong() == cards.findByNo(s.card()).getId()) {
                assertEquals("BLACKLISTED", c.get("status").asText());
                // The mask keeps the first four characters and everything from index 15 on, and
                // replaces the eleven characters at indexes 4 to 14 with stars. The card number
                // must be at least 15 characters long, or substring throws.
                assertEquals(s.card().substring(0, 4) + "***********" + s.card().substring(15), c.get("cardNoMask").asText());
            }
        }
    }

    /**
     * A forced upgrade without an approver is refused with 1001 and is accepted with one. The
     * first op log row then records FORCE_UPGRADE with a detail that starts with industry, version
     * and reason. The uniq() industry keeps the version list check tied to this run.
     */
    @Test
    void versionPublishAndDeployJobs() throws Exception {
        String admin = admin();
        String ind = "IND" + uniq();
        String deadline = LocalDateTime.now().plusDays(3).toString();
        assertEquals(1001, post("/version/publish", admin, "industryCode", ind, "versionNo", "v2", "forcedUpgrade", 1,
                "forceReason", "cve", "upgradeDeadline", deadline).get("code").asInt());
        post("/version/publish", admin, "industryCode", ind, "versionNo", "v2", "forcedUpgrade", 1,
                "approver", "ops-lead", "forceReason", "cve", "upgradeDeadline", deadline);
        assertTrue(get("/version/list", admin).get("data").toString().contains(ind));
        JsonNode op = get("/op/log", admin).at("/data/0");
        assertEquals("FORCE_UPGRADE", op.get("action").asText());
        assertTrue(op.get("detail").asText().startsWith(ind + " v2 cve"));
        assertEquals(0, get("/deploy/job/list", admin).get("code").asInt());
    }

    /** 注册并发一次心跳（在线）；返回注册数据，另附 token2 为心跳换发的凭证。 */
    private JsonNode device(Shop s, Object... extra) throws Exception {
        JsonNode r = register(s, extra).get("data");
        // The heartbeat puts the instance online and answers with a new token, because the
        // registration token cannot be reused. The data node is a JSON object, so it is cast to
        // ObjectNode to attach that token as token2.
        String t2 = heartbeat(r.get("token").asText(), r.get("instanceNo").asText()).at("/data/token").asText();
        ((com.fasterxml.jackson.databind.node.ObjectNode) r).put("token2", t2);
        return r;
    }

    /**
     * Signs in afresh for each challenge. On code 0 it returns the data node; otherwise it returns
     * the whole response, so a caller can assert the error code, as the last tenant-deletion check
     * does.
     */
    private JsonNode challenge(String path, String key, Object value) throws Exception {
        JsonNode r = post(path, admin(), key, value);
        return r.get("code").asInt() == 0 ? r.get("data") : r;
    }

    /**
     * Sends the challenge id, answer and force flag with a fresh admin token and returns the full
     * response, so callers can read either code or data.
     */
    private JsonNode deleteTenant(long tenantId, String challengeId, String answer, boolean force) throws Exception {
        return post("/tenant/delete", admin(), "tenantId", tenantId, "challengeId", challengeId, "answer", answer,
                "force", force);
    }
}
