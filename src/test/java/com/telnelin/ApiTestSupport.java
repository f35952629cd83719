/*
 * Abstract base for API tests that starts the full application with MockMvc against a MariaDB test
 * database, a dev admin account and a key directory under target. Helpers send JSON under the
 * platform prefix and parse each response into a tree. shop() drives the admin endpoints to set up
 * a tenant with an industry, features and a card. register and heartbeat call the open endpoints
 * with that card.
 */
package com.telnelin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** 测试公共：整套服务 + MockMvc，库 telnelin_test；请求助手与开户流程（客户 → 行业 → 功能 → 卡密）。 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/telnelin_test?createDatabaseIfNotExist=true",
        "telnelin.dev.admin-phone=" + ApiTestSupport.DEV_PHONE,
        "telnelin.dev.admin-password=dev-pass-2026",
        "telnelin.keys.dir=target/test-keys"})
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    // Must match the admin-phone property above and the phone that admin() sends. The password
    // literal also appears in both places.
    protected static final String DEV_PHONE = "13800000000";
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    protected MockMvc mvc;

    // What shop() returns: the new tenant id, its industry code and the first generated card
    // number.
    public record Shop(long tenantId, String industry, String card) { }

    protected static String uniq() {
        // Twelve hex characters from a random UUID, so codes stay distinct across runs that share
        // the test database.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    protected JsonNode get(String path, String token) throws Exception {
        return call(HttpMethod.GET, path, token, null);
    }

    /** POST JSON；kv 依次为键、值，后出现的同名键覆盖前者。 */
    protected JsonNode post(String path, String token, Object... kv) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        // Needs an even count with String keys. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return call(HttpMethod.POST, path, token, JSON.writeValueAsString(body));
    }

    private JsonNode call(HttpMethod method, String path, String token, String body) throws Exception {
        // Paths are relative to the prefix, so "/auth/login" becomes
        // "/api/v1/platform/auth/login".
        MockHttpServletRequestBuilder req = MockMvcRequestBuilders.request(method, "/api/v1/platform" + path);
        // A null token sends no Authorization header, which is how login and the open endpoints
        // are called.
        if (token != null) req.header("Authorization", "Bearer " + token);
        if (body != null) req.contentType(MediaType.APPLICATION_JSON).content(body);
        // The body is parsed whatever the HTTP status, so tests read the envelope's code.
        return JSON.readTree(mvc.perform(req).andReturn().getResponse().getContentAsString());
    }

    protected String admin() throws Exception {
        // Logs in again on every call. A failed login gives an empty string, because at() returns
        // a missing node whose asText() is empty.
        return post("/auth/login", null, "phone", DEV_PHONE, "password", "dev-pass-2026").at("/data/token").asText();
    }

    /** 开户：新客户，开通行业（null 则随机新行业），注册并开启功能，生成一张卡密。 */
    protected Shop shop(String industry, String... features) throws Exception {
        String admin = admin();
        // A random industry code keeps each shop apart from others in the shared database.
        String ind = industry == null ? "IND" + uniq() : industry;
        // The new tenant's id is read from data.id in the response.
        long tid = post("/tenant/create", admin, "tenantCode", "T" + uniq(), "name", "Shop", "phone", "13900000001")
                .at("/data/id").asLong();
        post("/tenant/industry/grant", admin, "tenantId", tid, "industryCode", ind);
        for (String f : features) {
            post("/feature/register", admin, "industryCode", ind, "featureCode", f, "name", f);
            // Registration comes first, because granting an unregistered feature fails with 1001.
            post("/feature/grant", admin, "tenantId", tid, "industryCode", ind, "featureCode", f, "on", true);
        }
        // Count, days and tier are not sent. The card number is the first element of the
        // response's data array.
        String card = post("/card/generate", admin, "tenantId", tid, "industryCode", ind).at("/data/0").asText();
        return new Shop(tid, ind, card);
    }

    protected JsonNode register(Shop s, Object... extra) throws Exception {
        // No token is sent, and extra pairs come after the defaults, so they override them in the
        // body map.
        return post("/open/register", null, concat(new Object[]{"industryCode", s.industry(), "cardNo", s.card()}, extra));
    }

    protected JsonNode heartbeat(String token, String instanceNo, Object... extra) throws Exception {
        // Each call adds a timestamp in seconds and a fresh nonce, and either can be overridden
        // through extra.
        return post("/open/heartbeat", token, concat(new Object[]{"instanceNo", instanceNo,
                "ts", System.currentTimeMillis() / 1000, "nonce", uniq()}, extra));
    }

    private static Object[] concat(Object[] a, Object[] b) {
        // copyOf pads a with nulls to the combined length, then arraycopy fills the tail with b.
        Object[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
