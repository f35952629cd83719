/*
 * Runs the application under the prod profile against its own MariaDB database. A bootstrap admin
 * phone and password are set through properties, and signing keys are read from target/prod-keys.
 * Before any test, both test databases are dropped and keys are written into that directory. Tests
 * sign in through /auth/login, change passwords through /auth/password, insert extra admin rows
 * directly through PlatformAdminMapper, and check the codes in the JSON replies. The last test
 * starts a separate application against an empty database to show that startup fails without a
 * bootstrap admin.
 */
package com.telnelin.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.telnelin.ApiTestSupport;
import com.telnelin.PlatformApplication;
import com.telnelin.common.support.PublicKeyHolder;
import com.telnelin.platform.entity.PlatformAdminRow;
import com.telnelin.platform.mapper.PlatformAdminMapper;
import com.telnelin.platform.support.JwtKeyRing;
import com.telnelin.platform.support.Passwords;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.DriverManager;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/** prod：引导管理员、强制改密、停用 / 启用、旧 SHA-256 散列升级；无引导管理员拒绝启动。 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/telnelin_prod_test?createDatabaseIfNotExist=true",
        "telnelin.admin.bootstrap-phone=13700000000",
        "telnelin.admin.bootstrap-password=Boot-pass-2026",
        "telnelin.keys.dir=target/prod-keys"})
@ActiveProfiles("prod")
class ProdAdminTest extends ApiTestSupport {

    // Server URL without a database name. It is used to drop databases as root and to point the
    // separately started application at an empty database.
    private static final String DB = "jdbc:mariadb://127.0.0.1:3306/";

    @Autowired
    PlatformAdminMapper admins;

    @BeforeAll
    static void emptyDatabasesAndKeys() throws Exception {
        // Dropping both databases means each run starts with no admin rows left from a previous
        // run; createDatabaseIfNotExist in the URLs recreates them.
        try (var c = DriverManager.getConnection(DB, "root", ""); var st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS telnelin_prod_test");
            st.execute("DROP DATABASE IF EXISTS telnelin_prod_empty");
        }
        // prod 不生成密钥：先按 dev 方式写好密钥目录。
        new JwtKeyRing(new PublicKeyHolder(), "target/prod-keys", false, "", "", "", 1).init();
    }

    // The bootstrap admin must change its password. A short password and the unchanged one are
    // both refused with 1001. After that, the new password signs in without the flag, and the old
    // one gets 1401.
    @Test
    void bootstrapAdminMustChangePassword() throws Exception {
        JsonNode first = login("13700000000", "Boot-pass-2026");
        assertTrue(first.at("/data/mustChangePassword").asBoolean());
        String token = first.at("/data/token").asText();
        assertEquals(1001, changePassword(token, "Boot-pass-2026", "short").get("code").asInt());
        assertEquals(1001, changePassword(token, "Boot-pass-2026", "Boot-pass-2026").get("code").asInt());
        assertEquals(0, changePassword(token, "Boot-pass-2026", "Next-pass-2026").get("code").asInt());
        assertEquals(false, login("13700000000", "Next-pass-2026").at("/data/mustChangePassword").asBoolean());
        assertEquals(1401, login("13700000000", "Boot-pass-2026").get("code").asInt());
    }

    @Test
    void disabledAdminCannotSignIn() throws Exception {
        // The admin disables its own account. A new sign-in then gets 1401, and so does a password
        // change with the token issued before disabling. Setting ACTIVE again restores sign-in.
        insertAdmin("13600000002", Passwords.hash("Status-pass-1"));
        String token = login("13600000002", "Status-pass-1").at("/data/token").asText();
        assertEquals(0, post("/admin/status", token, "phone", "13600000002", "status", "DISABLED").get("code").asInt());
        assertEquals(1401, login("13600000002", "Status-pass-1").get("code").asInt());
        assertEquals(1401, changePassword(token, "Status-pass-1", "Other-pass-2026").get("code").asInt());
        post("/admin/status", token, "phone", "13600000002", "status", "ACTIVE");
        assertEquals(0, login("13600000002", "Status-pass-1").get("code").asInt());
    }

    @Test
    void legacyHashIsUpgradedToBcrypt() throws Exception {
        // Builds the old hash format by hand: the lowercase hex SHA-256 of the salt followed by
        // the password, stored as salt, colon, hex.
        String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest("s4lt".concat("Legacy-pass-1").getBytes(StandardCharsets.UTF_8)));
        insertAdmin("13600000001", "s4lt:" + hex);
        assertEquals(0, login("13600000001", "Legacy-pass-1").get("code").asInt());
        // After one successful sign-in, the stored hash starts with $2, the bcrypt prefix, and the
        // same password still works against the upgraded hash.
        assertTrue(admins.selectOne(new LambdaQueryWrapper<PlatformAdminRow>()
                .eq(PlatformAdminRow::getPhone, "13600000001")).getPasswordHash().startsWith("$2"));
        assertEquals(0, login("13600000001", "Legacy-pass-1").get("code").asInt());
    }

    @Test
    void prodRefusesToStartWithoutAdmin() {
        // Port 0 lets the server take any free port, and none of the bootstrap admin properties
        // are passed. Startup exceptions arrive wrapped, so the cause chain is walked to its root,
        // whose message must name TELNELIN_BOOTSTRAP_ADMIN_PHONE.
        Exception e = assertThrows(Exception.class, () -> new SpringApplicationBuilder(PlatformApplication.class)
                .profiles("prod").run("--server.port=0", "--telnelin.keys.dir=target/prod-keys",
                        "--spring.datasource.url=" + DB + "telnelin_prod_empty?createDatabaseIfNotExist=true"));
        Throwable root = e;
        while (root.getCause() != null) root = root.getCause();
        assertTrue(root.getMessage().contains("TELNELIN_BOOTSTRAP_ADMIN_PHONE"));
    }

    // The status is set to ACTIVE so the row can sign in at once; the hash is stored exactly as
    // given.
    private void insertAdmin(String phone, String hash) {
        PlatformAdminRow row = new PlatformAdminRow();
        row.setPhone(phone);
        row.setPasswordHash(hash);
        row.setStatus("ACTIVE");
        admins.insert(row);
    }

    private JsonNode login(String phone, String password) throws Exception {
        return post("/auth/login", null, "phone", phone, "password", password);
    }

    private JsonNode changePassword(String token, String oldPassword, String newPassword) throws Exception {
        return post("/auth/password", token, "oldPassword", oldPassword, "newPassword", newPassword);
    }
}
