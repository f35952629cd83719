/*
 * Authenticates platform administrators, changes their passwords and switches their status,
 * recording outcomes as OpLogRow entries through audit. login branches on whether the active
 * Spring profiles include prod: under prod it looks the phone up via find, verifies the hash with
 * Passwords, rehashes legacy hashes and saves the row; otherwise only the configured dev phone and
 * password are accepted. Successful login and password change both finish in token, which signs
 * claims through JwtKeyRing and returns the token together with the phone and the
 * mustChangePassword flag.
 */
package com.telnelin.platform.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.common.support.BizException;
import com.telnelin.platform.entity.OpLogRow;
import com.telnelin.platform.entity.PlatformAdminRow;
import com.telnelin.platform.mapper.OpLogMapper;
import com.telnelin.platform.mapper.PlatformAdminMapper;
import com.telnelin.platform.support.JwtKeyRing;
import com.telnelin.platform.support.Passwords;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * 平台管理员登录 / 改密 / 账号状态管理。
 *
 * <p>登录流程：
 * <ul>
 *   <li>{@code prod}：拒绝内置测试账号。
 *       手机号必须命中管理员表且未停用，密码用 BCrypt 校验（旧 SHA-256 兼容）。</li>
 *   <li>非 {@code prod}：仅可用开发兜底账号（{@code telnelin.dev.admin-*}）。</li>
 * </ul>
 * 登录后 JWT 携带 {@code mustChange}。
 */
@Service
public class AdminAccountService {

    /** prod 禁止登录的内置测试账号。 */
    public static final String TEST_PHONE = "19900000000";

    private final Environment env;
    private final PlatformAdminMapper admins;
    private final OpLogMapper opLogs;
    private final JwtKeyRing keys;
    private final String devPhone;
    private final String devPassword;

    public AdminAccountService(Environment env, PlatformAdminMapper admins, OpLogMapper opLogs, JwtKeyRing keys,
                               @Value("${telnelin.dev.admin-phone:}") String devPhone,
                               @Value("${telnelin.dev.admin-password:}") String devPassword) {
        this.env = env;
        this.admins = admins;
        this.opLogs = opLogs;
        this.keys = keys;
        this.devPhone = devPhone;
        this.devPassword = devPassword;
    }

    /** 登录：返回 {@code {token, phone, mustChangePassword}}，失败抛 {@link BizException}。 */
    public Map<String, Object> login(String phone, String password, String ip) {
        // The prod branch always returns or throws, so the dev fallback below is never reached in
        // prod.
        if (prod()) {
            // 生产禁测试账号。
            if (TEST_PHONE.equals(phone)) {
                audit(phone, "ADMIN_LOGIN_FAIL", "测试账号", ip);
                throw new BizException(1401, "生产禁止内置测试账号");
            }
            PlatformAdminRow row = find(phone);
            // Unknown phone and wrong password give the same code and message. The password is
            // checked before the DISABLED status, so only a caller with the right password learns
            // that the account is disabled.
            if (row == null || !Passwords.matches(password, row.getPasswordHash())) {
                audit(phone == null ? "unknown" : phone, "ADMIN_LOGIN_FAIL", "口令不符", ip);
                throw new BizException(1401, "账号或密码错误");
            }
            if ("DISABLED".equals(row.getStatus())) {
                audit(phone, "ADMIN_LOGIN_FAIL", "账号已停用", ip);
                throw new BizException(1401, "账号已停用");
            }
            // 升级：旧 SHA-256(salt:hex) → BCrypt。
            if (Passwords.legacy(row.getPasswordHash())) row.setPasswordHash(Passwords.hash(password));
            // The legacy rehash set just above is only in memory until updateById below. A null
            // flag, or any value other than 1, means no forced change.
            boolean must = row.getMustChangePassword() != null && row.getMustChangePassword() == 1;
            row.setLastLoginAt(LocalDateTime.now());
            row.setUpdatedAt(LocalDateTime.now());
            admins.updateById(row);
            audit(phone, "ADMIN_LOGIN", must ? "mustChange" : "ok", ip);
            return token(row.getPhone(), must);
        }
        // 开发兜底账号（仅非 prod，且配置齐全才放行）。
        if (devOrTest() && !devPhone.isBlank() && devPhone.equals(phone) && devPassword.equals(password)) {
            audit(devPhone, "ADMIN_LOGIN", "dev", ip);
            return token(devPhone, false);
        }
        audit(phone == null ? "unknown" : phone, "ADMIN_LOGIN_FAIL", "dev", ip);
        throw new BizException(1401, "账号或密码错误");
    }

    /** 改密：校验旧密码 → 新密码 BCrypt → 置 mustChangePassword=0 + 记录改密时间。 */
    public Map<String, Object> changePassword(String phone, String oldPassword, String newPassword, String ip) {
        // Checks run in this order: length, prod test-account ban, old password, status, reuse.
        // Unlike login, none of these failures is audited.
        if (newPassword == null || newPassword.length() < 8) throw new BizException(1001, "新密码至少 8 位");
        // 生产禁用测试账号与测试密码。
        if (prod() && (TEST_PHONE.equals(phone) || "qwer2026".equals(newPassword))) {
            throw new BizException(1001, "生产禁止使用测试账号或测试密码");
        }
        // find returns null for a null or blank phone, which is reported the same as a wrong old
        // password.
        PlatformAdminRow row = find(phone);
        if (row == null || !Passwords.matches(oldPassword, row.getPasswordHash())) {
            throw new BizException(1401, "原密码错误");
        }
        // 停用账号不得改密换取新凭证。
        if ("DISABLED".equals(row.getStatus())) throw new BizException(1401, "账号已停用");
        // 新密码不能与原密码相同。
        if (oldPassword.equals(newPassword)) throw new BizException(1001, "新密码不能与原密码相同");
        row.setPasswordHash(Passwords.hash(newPassword));
        row.setMustChangePassword(0);
        row.setPasswordChangedAt(LocalDateTime.now());
        row.setUpdatedAt(LocalDateTime.now());
        admins.updateById(row);
        audit(phone, "ADMIN_PASSWORD_CHANGE", "ok", ip);
        // The token carries mustChange=false because the flag was just cleared; reloginRequired is
        // always false here.
        Map<String, Object> out = token(phone, false);
        out.put("reloginRequired", false);
        return out;
    }

    /** 停用 / 启用管理员（停用后登录被拒）。 */
    public void setStatus(String phone, String status, String ip) {
        // The comparison is case-sensitive, so "active" is rejected. Setting the current status
        // again still updates the row and writes an audit entry.
        if (!"ACTIVE".equals(status) && !"DISABLED".equals(status)) {
            throw new BizException(1001, "状态只能是 ACTIVE 或 DISABLED");
        }
        PlatformAdminRow row = find(phone);
        if (row == null) throw new BizException(1001, "管理员不存在");
        row.setStatus(status);
        row.setUpdatedAt(LocalDateTime.now());
        admins.updateById(row);
        audit(phone, "ADMIN_STATUS", status, ip);
    }

    /**
     * A null or blank phone returns null without a query, and callers treat that as a missing
     * admin. selectOne expects at most one row per phone.
     */
    private PlatformAdminRow find(String phone) {
        if (phone == null || phone.isBlank()) return null;
        return admins.selectOne(new LambdaQueryWrapper<PlatformAdminRow>()
                .eq(PlatformAdminRow::getPhone, phone));
    }

    private void audit(String operator, String action, String detail, String ip) {
        OpLogRow row = new OpLogRow();
        // Null or blank operators become "unknown", so every log row has an operator; detail and
        // ip are stored as given.
        row.setOperator(operator == null || operator.isBlank() ? "unknown" : operator);
        row.setAction(action);
        row.setDetail(detail);
        row.setClientIp(ip);
        row.setCreatedAt(LocalDateTime.now());
        opLogs.insert(row);
    }

    private Map<String, Object> token(String phone, boolean mustChange) {
        // JWT 携带 mustChange 声明，有效期 12 小时。
        Map<String, Object> claims = new HashMap<>();
        claims.put("type", "ADMIN");
        claims.put("uid", phone);
        claims.put("mustChange", mustChange);
        // 12 * 3600_000L = 43,200,000 ms. The long literal keeps the multiplication in long
        // arithmetic.
        String token = keys.issue(claims, new Date(System.currentTimeMillis() + 12 * 3600_000L));
        Map<String, Object> out = new HashMap<>();
        out.put("token", token);
        out.put("phone", phone);
        out.put("mustChangePassword", mustChange);
        return out;
    }

    private boolean prod() {
        // Only explicitly active profiles count. Default profiles are not consulted, so with no
        // active profile the service runs the non-prod branch.
        for (String p : env.getActiveProfiles()) if ("prod".equals(p)) return true;
        return false;
    }

    private boolean devOrTest() {
        // 兜底账号仅非 prod 放行。
        return !prod();
    }
}
