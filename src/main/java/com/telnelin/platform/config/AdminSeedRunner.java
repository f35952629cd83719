/*
 * Seeds the first platform admin at startup, but only when the admin table has no rows. Because of
 * @Order(20), it runs after ApplicationRunners with lower order values. Outside the prod profile
 * it builds the admin from the legacy or telnelin.dev.* properties, and skips with a warning if
 * either value is blank. Under prod it prefers the bootstrap pair and falls back to the legacy
 * pair with a deprecation warning. If either value is still blank under prod, it throws and
 * startup fails. Passwords are stored only as Passwords.hash output, and only the prod admin is
 * flagged to change its password.
 */
package com.telnelin.platform.config;

import com.telnelin.platform.entity.PlatformAdminRow;
import com.telnelin.platform.mapper.PlatformAdminMapper;
import com.telnelin.platform.support.Passwords;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 管理员初始化：仅在空库时创建首个管理员；生产环境使用引导配置，缺失则启动失败。
 */
@Component
@Order(20)
public class AdminSeedRunner implements ApplicationRunner {

  private static final Logger log = LoggerFactory.getLogger(AdminSeedRunner.class);

  private final Environment env;
  private final PlatformAdminMapper admins;
  private final String bootstrapPhone;
  private final String bootstrapPassword;
  private final String legacyPhone;
  private final String legacyPassword;

  public AdminSeedRunner(
      Environment env,
      PlatformAdminMapper admins,
      @Value("${telnelin.admin.bootstrap-phone:}") String bootstrapPhone,
      @Value("${telnelin.admin.bootstrap-password:}") String bootstrapPassword,
      @Value("${telnelin.admin.phone:}") String legacyPhone,
      @Value("${telnelin.admin.password:}") String legacyPassword) {
    this.env = env;
    this.admins = admins;
    this.bootstrapPhone = trim(bootstrapPhone);
    // Passwords are not trimmed, unlike phones, so surrounding spaces stay part of the password;
    // null becomes "" so the later isBlank checks cannot throw.
    this.bootstrapPassword = bootstrapPassword == null ? "" : bootstrapPassword;
    this.legacyPhone = trim(legacyPhone);
    this.legacyPassword = legacyPassword == null ? "" : legacyPassword;
  }

  @Override
  public void run(ApplicationArguments args) {
    // A null wrapper counts every row, and the count is taken once for both branches; a null
    // result is treated like an empty table, so seeding goes ahead.
    Long n = admins.selectCount(null);
    if (!prod()) {
      if (n != null && n > 0) {
        return;
      }
      // The legacy value wins when it is non-blank, otherwise the dev property is used; with
      // neither set the phone is "", so seeding is skipped below.
      String devPhone = first(legacyPhone, env.getProperty("telnelin.dev.admin-phone", ""));
      String devPwd = first(legacyPassword, env.getProperty("telnelin.dev.admin-password", "<dev-admin-password>"));
      if (devPhone.isBlank() || devPwd.isBlank()) {
        log.warn("非生产环境未配置 dev 管理员（telnelin.dev.admin-phone），跳过播种");
        return;
      }
      PlatformAdminRow dev = new PlatformAdminRow();
      dev.setPhone(devPhone);
      dev.setPasswordHash(Passwords.hash(devPwd));
      dev.setMustChangePassword(0);
      dev.setCreatedAt(LocalDateTime.now());
      admins.insert(dev);
      log.warn("TELNELIN_ADMIN_SEED(dev) phone={} mustChange=false（非生产）", devPhone);
      return;
    }
    if (n != null && n > 0) {
      return;
    }
    // True only when both bootstrap values are blank and at least one legacy value is set; a mixed
    // setup, such as a bootstrap phone with only a legacy password, logs no warning but still
    // combines both sources through first().
    boolean legacy = bootstrapPhone.isBlank() && bootstrapPassword.isBlank()
        && (!legacyPhone.isBlank() || !legacyPassword.isBlank());
    if (legacy) {
      log.warn("TELNELIN_ADMIN_PHONE / TELNELIN_ADMIN_PASSWORD 已弃用，请改用 TELNELIN_BOOTSTRAP_ADMIN_PHONE / TELNELIN_BOOTSTRAP_ADMIN_PASSWORD");
    }
    String phone = first(bootstrapPhone, legacyPhone);
    String password = first(bootstrapPassword, legacyPassword);
    // Throwing from an ApplicationRunner aborts application startup.
    if (phone.isBlank() || password.isBlank()) {
      log.error("生产管理员未初始化。请设置 TELNELIN_BOOTSTRAP_ADMIN_PHONE 与 TELNELIN_BOOTSTRAP_ADMIN_PASSWORD 后重启。不要把口令写入日志或仓库。");
      throw new IllegalStateException("缺少 TELNELIN_BOOTSTRAP_ADMIN_PHONE / TELNELIN_BOOTSTRAP_ADMIN_PASSWORD");
    }
    if ("10000000000".equals(phone)) {
      throw new IllegalStateException("生产禁止使用内置测试账号作为管理员");
    }
    PlatformAdminRow row = new PlatformAdminRow();
    row.setPhone(phone);
    row.setPasswordHash(Passwords.hash(password));
    row.setMustChangePassword(1);
    row.setStatus("ACTIVE");
    row.setCreatedAt(LocalDateTime.now());
    row.setUpdatedAt(LocalDateTime.now());
    admins.insert(row);
    log.warn("TELNELIN_ADMIN_INIT phone={} mustChange=true", phone);
  }

  /**
   * Only an explicitly active "prod" profile counts; default profiles are not checked.
   */
  private boolean prod() {
    for (String p : env.getActiveProfiles()) {
      if ("prod".equals(p)) {
        return true;
      }
    }
    return false;
  }

  private static String trim(String v) {
    return v == null ? "" : v.trim();
  }

  /**
   * Returns b even when it is blank, with null turned into ""; a is returned as given, since the
   * phones were already trimmed in the constructor.
   */
  private static String first(String a, String b) {
    return (a != null && !a.isBlank()) ? a : (b == null ? "" : b);
  }
}
