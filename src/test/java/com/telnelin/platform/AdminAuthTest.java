/*
 * Checks back-office sign-in and access control. The dev account gets an admin token that opens
 * /tenant/list, while a wrong password, no token, or an instance token from register all get 1401.
 * The op log must credit both an ADMIN_LOGIN and a tenant rename to DEV_PHONE.
 */
package com.telnelin.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.telnelin.ApiTestSupport;

import org.junit.jupiter.api.Test;

/** 运营后台登录（dev 兜底账号）与鉴权拦截、操作日志。 */
class AdminAuthTest extends ApiTestSupport {

    @Test
    void devSignInAndAdminCallsNeedAdminToken() throws Exception {
        JsonNode ok = post("/auth/login", null, "phone", DEV_PHONE, "password", "dev-pass-2026");
        assertEquals(0, ok.get("code").asInt());
        assertEquals(0, get("/tenant/list", ok.at("/data/token").asText()).get("code").asInt());
        assertEquals(1401, post("/auth/login", null, "phone", DEV_PHONE, "password", "wrong-pass").get("code").asInt());
        assertEquals(1401, get("/tenant/list", null).get("code").asInt());
        // A token from instance registration is refused on an admin endpoint just like a missing
        // token.
        String instanceToken = register(shop(null)).at("/data/token").asText();
        assertEquals(1401, get("/tenant/list", instanceToken).get("code").asInt());
    }

    @Test
    void opLogNamesTheSignedInAdmin() throws Exception {
        String admin = admin();
        long tid = shop(null).tenantId();
        // The rename embeds the tenant id so its op log row can be told apart from rows written by
        // other tests. Both flags are ORed across every row, so row order does not matter.
        post("/tenant/update", admin, "tenantId", tid, "name", "Renamed " + tid);
        JsonNode log = get("/op/log", admin).get("data");
        boolean login = false, update = false;
        for (JsonNode row : log) {
            login |= "ADMIN_LOGIN".equals(row.get("action").asText()) && DEV_PHONE.equals(row.get("operator").asText());
            update |= row.get("detail").asText().contains("Renamed " + tid) && DEV_PHONE.equals(row.get("operator").asText());
        }
        assertTrue(login);
        assertTrue(update);
    }
}
