/*
 * Runs the open endpoints that instance clients call: card-based registration, signed heartbeats,
 * feature listing and real-time checks for sensitive actions. register resolves the tenant from
 * the card, then finds or creates an InstanceRow, rewrites its bindings and returns a signed
 * token. heartbeat and featureCheck verify that token with the public key, reject requests outside
 * a timestamp window, and pass the nonce to NonceStore. Every response carries a fresh token from
 * sign, whose refreshSeq claim must never fall below the value stored on the instance row. Lock,
 * expiry and read-only state is worked out on each heartbeat and written back to the instance row.
 */
package com.telnelin.platform.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.common.support.BizException;
import com.telnelin.common.support.JwtVerifier;
import com.telnelin.common.support.PublicKeyHolder;
import com.telnelin.license.entity.LicenseCard;
import com.telnelin.license.service.CardService;
import com.telnelin.platform.entity.BindingRow;
import com.telnelin.platform.entity.BoardVersionRow;
import com.telnelin.platform.entity.HeartbeatLogRow;
import com.telnelin.platform.entity.InstanceRow;
import com.telnelin.platform.entity.NoticeRow;
import com.telnelin.platform.entity.OpLogRow;
import com.telnelin.platform.mapper.BindingMapper;
import com.telnelin.platform.mapper.BoardVersionMapper;
import com.telnelin.platform.mapper.HeartbeatLogMapper;
import com.telnelin.platform.mapper.InstanceMapper;
import com.telnelin.platform.mapper.NoticeMapper;
import com.telnelin.platform.mapper.OpLogMapper;
import com.telnelin.platform.service.OpenControlService;
import com.telnelin.platform.support.JwtKeyRing;
import com.telnelin.platform.support.NonceStore;
import com.telnelin.tenant.entity.SubscriptionRow;
import com.telnelin.tenant.entity.TenantRow;
import com.telnelin.tenant.mapper.SubscriptionMapper;
import com.telnelin.tenant.service.TenantAdminService;

import io.jsonwebtoken.Claims;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 开放接口实现：注册激活 / 心跳(JWT+nonce+时间戳) / 功能查询 / 实时校验。
 */
@Service
public class OpenControlServiceImpl implements OpenControlService {

    /** 敏感动作：实时校验，不走宽限。 */
    private static final Set<String> SENSITIVE = Set.of("WITHDRAW", "NEW_BIZ", "EXPORT");

    private final CardService cards;
    private final TenantAdminService tenants;
    private final InstanceMapper instances;
    private final BindingMapper bindings;
    private final HeartbeatLogMapper hearts;
    private final NoticeMapper notices;
    private final BoardVersionMapper boards;
    private final SubscriptionMapper subs;
    /**
     * keys signs every token this class issues, while pubs supplies the key JwtVerifier.parse
     * checks against plus the version and PEM text returned to clients.
     */
    private final JwtKeyRing keys;
    private final PublicKeyHolder pubs;
    private final NonceStore nonces;
    private final OpLogMapper opLogs;
    /**
     * Half-width, in seconds, of the timestamp window heartbeat accepts; featureCheck uses a fixed
     * 120 instead.
     */
    private final int skewSeconds;
    /**
     * Token lifetime in hours, applied in sign; it defaults to 72 through the constructor's
     * property placeholder.
     */
    private final int ttlHours;

    /**
     * Both ints come from Spring properties with defaults of 600 seconds and 72 hours when the
     * keys are absent.
     */
    public OpenControlServiceImpl(CardService cards, TenantAdminService tenants,
                                  InstanceMapper instances, BindingMapper bindings,
                                  HeartbeatLogMapper hearts, NoticeMapper notices,
                                  BoardVersionMapper boards, SubscriptionMapper subs,
                                  JwtKeyRing keys, PublicKeyHolder pubs, NonceStore nonces,
                                  OpLogMapper opLogs,
                                  @Value("${telnelin.platform.heartbeat-skew-seconds:600}") int skewSeconds,
                                  @Value("${telnelin.runtime.offline-grace-hours:72}") int ttlHours) {
        this.cards = cards; this.tenants = tenants; this.instances = instances;
        this.bindings = bindings; this.hearts = hearts; this.notices = notices;
        this.boards = boards; this.subs = subs; this.keys = keys; this.pubs = pubs;
        this.nonces = nonces; this.opLogs = opLogs; this.skewSeconds = skewSeconds;
        this.ttlHours = ttlHours;
    }

    @Override
    @Transactional
    public Map<String, Object> register(Map<String, Object> b) {
        // str returns null for a missing key, so a missing industryCode or cardNo is passed on as
        // null rather than as an empty string.
        String ind = str(b.get("industryCode"));
        String cardNo = str(b.get("cardNo"));

        // 以卡密解析租户；传入 tenantId 仅作一致性校验
        LicenseCard probe = cards.findByNo(cardNo);
        if (probe == null) {
            throw new BizException(6028, "卡密无效");
        }
        // A card with no tenant yields 0, which then has to pass the ownership and industry checks
        // below.
        long tenantId = probe.getTenantId() == null ? 0L : probe.getTenantId();
        // A body tenantId is checked only when it is present and positive; 0 or a negative value
        // is ignored. longOf parses a non-numeric string with Long.parseLong, which throws
        // NumberFormatException.
        if (b.get("tenantId") != null && longOf(b.get("tenantId")) > 0 && longOf(b.get("tenantId")) != tenantId) {
            throw new BizException(6028, "卡密与客户不符");
        }

        // Both checks run before any instance row is read or written, so a throw from either stops
        // registration with nothing persisted by this method.
        LicenseCard card = cards.requireOwned(cardNo, tenantId, ind);
        tenants.assertIndustryActive(tenantId, ind);

        String machine = str(b.get("machineCode"));
        String wantedNo = str(b.get("instanceNo"));
        boolean hasNo = wantedNo != null && !wantedNo.isBlank();
        boolean hasMachine = machine != null && !machine.isBlank();

        // 匹配顺序：先按实例号（同品类）定位；未命中再按同租户同品类同机器码；
        // 仍未命中且没有机器码时，才按「该租户该品类」兜底。
        InstanceRow ins = null;
        // The instance-number lookup is scoped to the industry, so the same number under another
        // industry is not found here and falls through to the later lookups.
        if (hasNo) {
            ins = instances.selectOne(new LambdaQueryWrapper<InstanceRow>()
                    .eq(InstanceRow::getInstanceNo, wantedNo)
                    .eq(InstanceRow::getIndustryCode, ind));
            // A hit whose tenant is null also counts as a mismatch, because a null tenant is never
            // treated as equal to the resolved tenantId.
            if (ins != null && (ins.getTenantId() == null || ins.getTenantId() != tenantId)) {
                throw new BizException(6028, "实例号与客户不符");
            }
        }
        if (ins == null && hasMachine) {
            // 同租户 + 同品类 + 同机器码，不按机器码全局查
            ins = instances.selectOne(new LambdaQueryWrapper<InstanceRow>()
                    .eq(InstanceRow::getTenantId, tenantId)
                    .eq(InstanceRow::getIndustryCode, ind)
                    .eq(InstanceRow::getMachineCode, machine));
        }
        // This fallback is reached only without a machine code. A request with a machine code that
        // matched nothing creates a new instance instead of reusing one.
        if (ins == null && !hasMachine) {
            // 无机器码：按租户 + 品类兜底（多个实例时取最早的一个）
            ins = instances.selectList(new LambdaQueryWrapper<InstanceRow>()
                    .eq(InstanceRow::getTenantId, tenantId)
                    .eq(InstanceRow::getIndustryCode, ind)
                    .orderByAsc(InstanceRow::getId)).stream().findFirst().orElse(null);
        }
        if (ins == null) {
            // 新建实例：不存在时才由控制端生成实例号/钥匙
            ins = new InstanceRow();
            // nextNo may throw after five colliding numbers, and that happens before anything is
            // inserted.
            ins.setInstanceNo(nextNo());
            ins.setTenantId(tenantId);
            ins.setIndustryCode(ind);
            ins.setLicenseKey(UUID.randomUUID().toString().replace("-", ""));
            ins.setRefreshSeq(1L);
            ins.setPubkeyVersion(pubs.version());
            ins.setCreatedAt(LocalDateTime.now());
            ins.setHeartbeatFailCount(0);
            ins.setLocked(0);
            // MyBatis-Plus fills the auto-increment id back into ins on insert. bind relies on
            // that id to delete old rows and to attach new binding rows.
            instances.insert(ins); // 先入库拿自增 id，供后续绑定使用
        }
        // 更新实例资料（instanceNo / createdAt / licenseKey 不变）
        // 访问入口由 domain + listenPort + contextPath 合并而成
        String requestDomain = accessEntry(b);
        // Each field is overwritten from the request, so a field missing from the body becomes
        // null on the row. For machine code, domain, app id and IP, bind then skips the binding.
        ins.setInstanceName(str(b.get("instanceName")));
        ins.setMachineCode(str(b.get("machineCode")));
        ins.setDomainName(requestDomain);
        ins.setServerIp(str(b.get("serverIp")));
        ins.setWechatAppId(str(b.get("wechatAppId")));
        ins.setAppVersion(str(b.get("appVersion")));
        ins.setBoardVersion(str(b.get("boardVersion")));
        ins.setStatus("ACTIVE");
        // In this class this is the only path, apart from creating a new row, that sets locked
        // back to 0. heartbeat can set the lock but never clears it.
        ins.setLocked(0); ins.setLockReason(null); // 注册即解封
        ins.setUpdatedAt(LocalDateTime.now());

        // 维护绑定：CARD / INSTANCE 全局唯一，MACHINE 同行业唯一，DOMAIN 全局唯一，WECHAT_APPID / IP 不查冲突
        bind(ins, "CARD", card.getCardNo(), true);
        bind(ins, "INSTANCE", ins.getInstanceNo(), true);
        bind(ins, "MACHINE", ins.getMachineCode(), false);
        bind(ins, "DOMAIN", ins.getDomainName(), false);
        bind(ins, "WECHAT_APPID", ins.getWechatAppId(), false);
        bind(ins, "IP", ins.getServerIp(), false);
        // Saved after binding so the row is written only when every binding step has gone through.
        instances.updateById(ins);
        cards.markUsed(card);

        List<String> features = tenants.activeFeatures(tenantId, ind);
        Map<String, Object> out = new HashMap<>();
        out.put("instanceId", String.valueOf(ins.getId()));
        out.put("instanceNo", ins.getInstanceNo());
        out.put("tenantId", tenantId);
        out.put("licenseKey", ins.getLicenseKey());
        // The token carries the row's current refreshSeq, which is 1 for a new instance or the
        // stored value for a reused one.
        out.put("token", sign(ins, features));
        out.put("pubkeyVersion", pubs.version());
        out.put("publicKey", pubs.publicPem());
        out.put("features", features);
        out.put("expireAt", subExpire(tenantId));
        out.put("heartbeatIntervalSeconds", 1800);
        out.put("serverTime", LocalDateTime.now().toString());
        // putTenantProfile writes tenantId again as a Long when the tenant exists, replacing the
        // long put above.
        putTenantProfile(out, tenantId);
        return out;
    }

    @Override
    @Transactional
    public Map<String, Object> heartbeat(String token, Map<String, Object> b, boolean allowExpired) {
        // allowExpired lets the caller accept an expired token here. features and featureCheck
        // always pass false.
        Claims claims = JwtVerifier.parse(token, pubs, allowExpired);
        if (!"INSTANCE".equals(String.valueOf(claims.get("type")))) {
            throw new BizException(6022, "凭证类型不符");
        }
        // Timestamp and nonce are checked before the token's instanceNo is compared with the body
        // or any row is loaded.
        checkSkew(b.get("ts"), skewSeconds);
        nonces.once(str(b.get("nonce")));

        // 心跳自报的 instanceNo 必须与凭证中的 instanceNo 一致
        String reportedNo = str(b.get("instanceNo"));
        if (reportedNo == null || reportedNo.isBlank()) {
            throw new BizException(1001, "心跳缺少 instanceNo");
        }
        if (!reportedNo.equals(String.valueOf(claims.get("instanceNo")))) {
            throw new BizException(6022, "实例号与凭证不一致");
        }

        // JWT numeric claims may come back as Integer or Long, so any Number is accepted. A
        // missing claim gives 0, which passes only when the stored sequence is 0 or null.
        long refreshSeq = claims.get("refreshSeq") instanceof Number n ? n.longValue() : 0L;
        InstanceRow ins = instances.selectOne(new LambdaQueryWrapper<InstanceRow>()
                .eq(InstanceRow::getInstanceNo, reportedNo));
        if (ins == null) {
            throw new BizException(6021, "实例未注册");
        }
        // Example: stored 5, token carries 5, so it is accepted and the stored value becomes 6,
        // and the new token carries 6. Replaying the old token then fails because 5 < 6.
        if (refreshSeq < (ins.getRefreshSeq() == null ? 0L : ins.getRefreshSeq())) {
            throw new BizException(6022, "凭证序列回退");
        }

        // 心跳刷新：更新元信息 + 刷新序列
        ins.setRefreshSeq(refreshSeq + 1);
        // 收到心跳即认为网络恢复，清空 offline_since
        ins.setLastHeartbeatAt(LocalDateTime.now());
        // Marks the instance as back online; the heartbeat time is refreshed on every accepted
        // call.
        ins.setOfflineSince(null);
        String reportedMachine = str(b.get("machineCode"));
        // Only a null machine code leaves the stored one alone. A blank string is stored, but bind
        // skips binding it.
        if (reportedMachine != null) {
            // 上报了机器码：更新并重新绑定
            ins.setMachineCode(reportedMachine);
            bind(ins, "MACHINE", ins.getMachineCode(), false);
        }
        String requestDomain = accessEntry(b);
        // accessEntry returns null without a domain, so the stored entry and its DOMAIN binding
        // stay as they were.
        if (requestDomain != null) {
            ins.setDomainName(requestDomain);
            bind(ins, "DOMAIN", requestDomain, false);
        }
        refreshIp(ins, str(b.get("serverIp")));
        // A heartbeat without boardVersion keeps the stored version, unlike register, which
        // overwrites it.
        ins.setBoardVersion(str(b.get("boardVersion")) == null ? ins.getBoardVersion() : str(b.get("boardVersion")));
        ins.setUpdatedAt(LocalDateTime.now());

        // 锁判定：卡密拉黑 / 租户订阅到期 → 停用
        boolean blacklistHit = applyLock(ins);
        // 强制升级逾期未升 → 标记 READONLY（已拉黑时不判定）
        boolean readonly = !blacklistHit && applyReadonly(ins);
        // applyLock runs first. applyReadonly also returns false by itself once the row is locked,
        // so an expired subscription also suppresses read-only.
        instances.updateById(ins);

        HeartbeatLogRow log = new HeartbeatLogRow();
        log.setInstanceNo(reportedNo);
        log.setTenantId(ins.getTenantId());
        // The log records the lock state after this heartbeat's checks, including a lock set in an
        // earlier call.
        log.setResult(ins.getLocked() != null && ins.getLocked() == 1 ? "LOCKED" : "OK");
        // A metrics value that is not a Map becomes an empty map, so all three counts are logged
        // as null; intOrNull also gives null for any non-number.
        Map<?, ?> m = b.get("metrics") instanceof Map<?, ?> mm ? mm : Map.of();
        log.setMembersCount(intOrNull(m.get("members")));
        log.setOrdersToday(intOrNull(m.get("ordersToday")));
        log.setDbSizeMb(intOrNull(m.get("dbSizeMb")));
        log.setCreatedAt(LocalDateTime.now());
        hearts.insert(log);

        List<String> features = tenants.activeFeatures(ins.getTenantId(), ins.getIndustryCode());
        BoardVersionRow latest = latestBoard(ins.getIndustryCode());
        Map<String, Object> out = new HashMap<>();
        out.put("licenseStatus", ins.getStatus());
        out.put("locked", ins.getLocked() != null && ins.getLocked() == 1);
        out.put("lockReason", ins.getLockReason());
        out.put("serverTime", LocalDateTime.now().toString());
        out.put("heartbeatIntervalSeconds", 1800);
        out.put("lockTtlSeconds", 2400);
        out.put("token", sign(ins, features));
        out.put("features", features);
        out.put("notices", onlineNotices(ins));
        out.put("latestBoardVersion", latest == null ? ins.getBoardVersion() : latest.getVersionNo());
        // True only when a PROD version exists, the instance reports a version, and the two
        // differ. An instance with no version is never flagged.
        out.put("upgradeRequired", latest != null && ins.getBoardVersion() != null
                && !latest.getVersionNo().equals(ins.getBoardVersion()));
        // 商户端版本升级通道
        out.put("latestRuntimeVersion", latest == null ? null : latest.getRuntimeVersion());
        out.put("runtimeUpgradeChannel", latest == null ? "NONE" : latest.getRuntimeChannel());
        out.put("runtimeUpgradeRequired", false); // 恒为 false，不阻断进入
        boolean forced = latest != null && latest.getForcedUpgrade() != null && latest.getForcedUpgrade() == 1;
        out.put("forcedUpgrade", forced);
        out.put("upgradeDeadline", latest == null ? null : latest.getUpgradeDeadline());
        out.put("pubkeyVersion", pubs.version());
        out.put("publicKey", pubs.publicPem());
        out.put("readonly", readonly); // 强制升级逾期未升
        out.put("blacklistHit", blacklistHit); // 卡密拉黑命中
        putTenantProfile(out, ins.getTenantId());
        return out;
    }

    @Override
    public Map<String, Object> features(String token) {
        // Unlike heartbeat, this path does no timestamp or nonce check and always rejects an
        // expired token.
        Claims claims = JwtVerifier.parse(token, pubs, false);
        InstanceRow ins = requireInstance(String.valueOf(claims.get("instanceNo")));
        Map<String, Object> out = new HashMap<>();
        out.put("features", tenants.activeFeatures(ins.getTenantId(), ins.getIndustryCode()));
        out.put("licenseStatus", ins.getStatus());
        out.put("serverTime", LocalDateTime.now().toString());
        putTenantProfile(out, ins.getTenantId());
        return out;
    }

    @Override
    public Map<String, Object> featureCheck(String token, Map<String, Object> b) {
        Claims claims = JwtVerifier.parse(token, pubs, false);
        // Uses a fixed 120-second window; for example, a timestamp 150 000 ms away from now gives
        // 150 000 > 120 000 and is rejected.
        checkSkew(b.get("ts"), 120);
        nonces.once(str(b.get("nonce")));
        String code = str(b.get("featureCode"));
        // Only the three codes in SENSITIVE are accepted here; any other code is turned away
        // before the instance is loaded.
        if (!SENSITIVE.contains(code)) {
            throw new BizException(1001, "仅提现/新开业务/导出走实时校验");
        }
        InstanceRow ins = requireInstance(String.valueOf(claims.get("instanceNo")));
        // Checks run in order: blacklisted card, then lock flag, then whether the feature is
        // active for the tenant and industry. The first failure decides the error code.
        if (cardBlacklisted(ins)) throw new BizException(6011, "卡密已拉黑");
        if (ins.getLocked() != null && ins.getLocked() == 1) throw new BizException(6012, "实例已停用");
        List<String> on = tenants.activeFeatures(ins.getTenantId(), ins.getIndustryCode());
        if (!on.contains(code)) throw new BizException(6026, "功能未授权");
        return Map.of("granted", true, "reason", "ok");
    }

    /** 锁判定：卡密拉黑 → BLACKLISTED 停用并返回 true；租户订阅到期 → EXPIRED 停用。 */
    private boolean applyLock(InstanceRow ins) {
        // A blacklisted card wins and returns true, so the subscription is not looked at.
        if (cardBlacklisted(ins)) {
            ins.setLocked(1);
            ins.setStatus("BLACKLISTED");
            ins.setLockReason("卡密拉黑");
            return true;
        }
        SubscriptionRow s = subs.selectOne(new LambdaQueryWrapper<SubscriptionRow>()
                .eq(SubscriptionRow::getTenantId, ins.getTenantId()));
        // Expiry is strict: an expireAt equal to now does not lock. A missing subscription or a
        // null expireAt never locks, and this method never sets locked back to 0.
        if (s != null && s.getExpireAt() != null && s.getExpireAt().isBefore(LocalDateTime.now())) {
            ins.setLocked(1);
            ins.setStatus("EXPIRED");
            ins.setLockReason("订阅到期");
        }
        return false;
    }

    /** 同品类最新 PROD 版为强制升级（带审批人、强制理由与截止时间）、本实例版本落后且已过截止时间 → 标记 READONLY。
     *  条件不再满足时自动解除 READONLY。 */
    private boolean applyReadonly(InstanceRow ins) {
        if (ins.getLocked() != null && ins.getLocked() == 1) return false; // 停用锁优先，不标只读
        BoardVersionRow latest = latestBoard(ins.getIndustryCode());
        // All four fields must be set for a version to count as forced; a forced flag without
        // approver, reason or deadline is ignored.
        boolean forced = latest != null && latest.getForcedUpgrade() != null && latest.getForcedUpgrade() == 1
                && latest.getApprover() != null && latest.getForceReason() != null
                && latest.getUpgradeDeadline() != null;
        boolean lagging = forced && latest.getVersionNo() != null
                && !latest.getVersionNo().equals(ins.getBoardVersion());
        // isAfter is false when the deadline equals now, so the deadline instant itself already
        // counts as overdue.
        boolean overdue = forced && !latest.getUpgradeDeadline().isAfter(LocalDateTime.now());
        if (lagging && overdue) {
            ins.setStatus("READONLY");
            ins.setLockReason("强制升级逾期未升");
            return true;
        }
        // 未逾期/已升/已解除强制 → 解除只读
        if ("READONLY".equals(ins.getStatus())) {
            ins.setStatus("ACTIVE");
            ins.setLockReason(null);
        }
        return false;
    }

    private boolean cardBlacklisted(InstanceRow ins) {
        // The card comes from the instance's CARD binding row, not from the request, so an
        // instance with no such binding is never treated as blacklisted.
        BindingRow cardBind = bindings.selectOne(new LambdaQueryWrapper<BindingRow>()
                .eq(BindingRow::getInstanceId, ins.getId()).eq(BindingRow::getBindType, "CARD"));
        if (cardBind == null) return false;
        LicenseCard c = cards.findByNo(cardBind.getBindValue());
        return c != null && "BLACKLISTED".equals(c.getStatus());
    }

    /** IP 变化不封禁，只记操作日志并更新绑定。 */
    private void refreshIp(InstanceRow ins, String ip) {
        if (ip == null || ip.isBlank()) {
            return;
        }
        String old = ins.getServerIp();
        // The log is written only when a non-blank earlier IP differs from the new one. A first IP
        // or an unchanged IP writes no log row.
        if (old != null && !old.isBlank() && !old.equals(ip)) {
            OpLogRow row = new OpLogRow();
            row.setOperator("heartbeat");
            row.setAction("IP_REBIND");
            row.setDetail(ins.getInstanceNo() + " " + old + " -> " + ip);
            row.setCreatedAt(LocalDateTime.now());
            opLogs.insert(row);
        }
        ins.setServerIp(ip);
        // Rebinds every time, even when the IP is unchanged, because bind deletes and reinserts
        // the row.
        bind(ins, "IP", ip, false);
    }

    /**
     * 入口绑定键：domain + listenPort + contextPath 合并为一串。
     * 例：host=203.0.113.10、port=18080、ctx=/app → 203.0.113.10:18080/app
     * domain 缺失时返回 null。
     */
    private static String accessEntry(Map<String, Object> b) {
        String host = str(b.get("domain"));
        if (host == null || host.isBlank()) return null;
        String port = str(b.get("listenPort"));
        String ctx = str(b.get("contextPath"));
        StringBuilder sb = new StringBuilder(host.trim());
        // Host, port and path are trimmed separately. For example, host h, blank port and ctx app
        // give h/app, because the missing slash is added.
        if (port != null && !port.isBlank()) sb.append(':').append(port.trim());
        if (ctx != null && !ctx.isBlank()) {
            String p = ctx.trim();
            if (!p.startsWith("/")) sb.append('/');
            sb.append(p);
        }
        return sb.toString();
    }

    private String sign(InstanceRow ins, List<String> features) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("type", "INSTANCE");
        claims.put("instanceNo", ins.getInstanceNo());
        claims.put("machineCode", ins.getMachineCode());
        claims.put("domain", ins.getDomainName());
        claims.put("industryCode", ins.getIndustryCode());
        claims.put("tenantId", ins.getTenantId());
        claims.put("features", features);
        // String.valueOf turns a missing subscription into the text null in this claim.
        claims.put("expireAt", String.valueOf(subExpire(ins.getTenantId())));
        claims.put("refreshSeq", ins.getRefreshSeq());
        claims.put("pubkeyVersion", pubs.version());
        // The long literal keeps the multiplication in long arithmetic: 72 hours gives 72 × 3 600
        // 000 = 259 200 000 ms after now.
        Date exp = new Date(System.currentTimeMillis() + ttlHours * 3600_000L);
        return keys.issue(claims, exp);
    }

    /**
     * 维护绑定，每次先删本实例同类旧绑定再插新值。
     *  - MACHINE：同行业内唯一；
     *  - DOMAIN：全局唯一；
     *  - CARD / INSTANCE（{@code globalUnique=true}）：全局唯一；
     *  - 其它类型不查冲突。
     */
    private void bind(InstanceRow ins, String type, String value, boolean globalUnique) {
        // Null or blank values bind nothing and also leave any earlier binding of that type in
        // place.
        if (value == null || value.isBlank()) {
            return;
        }
        if ("MACHINE".equals(type)) {
            // 同行业内机器码唯一（跨租户也不可复用），不同行业可重
            BindingRow clash = bindings.selectOne(new LambdaQueryWrapper<BindingRow>()
                    .eq(BindingRow::getBindType, type)
                    .eq(BindingRow::getBindValue, value)
                    .eq(BindingRow::getIndustryCode, ins.getIndustryCode())
                    .ne(BindingRow::getInstanceId, ins.getId()));
            if (clash != null) {
                throw new BizException(6024, "同行业机器码已绑定");
            }
        } else if ("DOMAIN".equals(type)) {
            // 入口绑定键全局唯一（不同端口/应用路径是不同绑定键）
            BindingRow clash = bindings.selectOne(new LambdaQueryWrapper<BindingRow>()
                    .eq(BindingRow::getBindType, type)
                    .eq(BindingRow::getBindValue, value)
                    .ne(BindingRow::getInstanceId, ins.getId()));
            if (clash != null) {
                throw new BizException(6024, "访问入口已绑定");
            }
        } else if (globalUnique && ("CARD".equals(type) || "INSTANCE".equals(type))) {
            // 卡密 / 实例号：同值只能属于本实例
            BindingRow clash = bindings.selectOne(new LambdaQueryWrapper<BindingRow>()
                    .eq(BindingRow::getBindType, type)
                    .eq(BindingRow::getBindValue, value)
                    .ne(BindingRow::getInstanceId, ins.getId()));
            if (clash != null) {
                throw new BizException(6024, "绑定冲突");
            }
        }
        // Delete-then-insert keeps at most one binding per type for each instance, as far as this
        // method goes. The new row also copies the instance's tenant and industry, which the
        // MACHINE check filters on.
        bindings.delete(new LambdaQueryWrapper<BindingRow>()
                .eq(BindingRow::getInstanceId, ins.getId())
                .eq(BindingRow::getBindType, type));
        BindingRow r = new BindingRow();
        r.setInstanceId(ins.getId());
        r.setTenantId(ins.getTenantId());
        r.setIndustryCode(ins.getIndustryCode());
        r.setBindType(type);
        r.setBindValue(value);
        r.setCreatedAt(LocalDateTime.now());
        bindings.insert(r);
    }

    private InstanceRow requireInstance(String instanceNo) {
        // Looks up by instance number alone, with no tenant or industry filter, unlike the lookups
        // in register.
        InstanceRow ins = instances.selectOne(new LambdaQueryWrapper<InstanceRow>()
                .eq(InstanceRow::getInstanceNo, instanceNo));
        if (ins == null) {
            throw new BizException(6021, "实例未注册");
        }
        return ins;
    }

    private BoardVersionRow latestBoard(String industry) {
        // The newest PROD version is the one with the highest id. All matching rows are loaded and
        // the first is taken, with null when there are none.
        List<BoardVersionRow> all = boards.selectList(new LambdaQueryWrapper<BoardVersionRow>()
                .eq(BoardVersionRow::getIndustryCode, industry)
                .eq(BoardVersionRow::getStatus, "PROD").orderByDesc(BoardVersionRow::getId));
        return all.isEmpty() ? null : all.get(0);
    }

    /** 上线中的公告（不按实例过滤）。 */
    private List<NoticeRow> onlineNotices(InstanceRow ins) {
        return notices.selectList(new LambdaQueryWrapper<NoticeRow>()
                .eq(NoticeRow::getStatus, "ONLINE"));
    }

    /**
     * 商户档案：{tenantId, contactPhone, tenantName, loginResetAt?} 写入 out。
     * tenantId 无效或租户不存在时不写。
     */
    private void putTenantProfile(Map<String, Object> out, Long tenantId) {
        // Null, 0 or negative ids write nothing, so a tenant-less registration returns no profile
        // fields.
        if (tenantId == null || tenantId <= 0) return;
        TenantRow t = tenants.get(tenantId);
        if (t == null) return;
        out.put("tenantId", tenantId);
        out.put("contactPhone", t.getContactPhone());
        out.put("tenantName", t.getName());
        if (t.getLoginResetAt() != null) out.put("loginResetAt", t.getLoginResetAt().toString()); // ISO
    }

    private LocalDateTime subExpire(long tenantId) {
        // Returns null when the tenant has no subscription row.
        SubscriptionRow s = subs.selectOne(new LambdaQueryWrapper<SubscriptionRow>()
                .eq(SubscriptionRow::getTenantId, tenantId));
        return s == null ? null : s.getExpireAt();
    }

    private String nextNo() {
        String date = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        for (int i = 0; i < 5; i++) {
            // Builds INS + yyyyMMdd + six zero-padded random digits; for example, a draw of 42
            // gives the suffix 000042.
            String no = "INS" + date + String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
            Long exists = instances.selectCount(new LambdaQueryWrapper<InstanceRow>()
                    .eq(InstanceRow::getInstanceNo, no));
            // A null count is treated as free, as is 0. After five taken numbers the method gives
            // up with 6025.
            if (exists == null || exists == 0) {
                return no;
            }
        }
        throw new BizException(6025, "实例号生成失败");
    }

    /** 时间戳防重放窗口；接受秒/毫秒时间戳或 ISO 时间。 */
    private void checkSkew(Object tsRaw, int windowSeconds) {
        long now = System.currentTimeMillis();
        long ts = toMillis(tsRaw);
        // Values that are missing, unparseable, zero or negative all come back as 0 or below from
        // toMillis and are rejected here.
        if (ts <= 0) {
            throw new BizException(6023, "时间戳缺失或格式错误");
        }
        // Example with the default 600-second window: a difference of 700 000 ms exceeds 600 000
        // and is rejected. The check is symmetric, so future timestamps are limited too.
        if (Math.abs(now - ts) > (long) windowSeconds * 1000) {
            throw new BizException(6023, "时间偏差过大");
        }
    }

    /** 宽松时间解析：秒级/毫秒级数字、ISO Instant、ISO OffsetDateTime、ISO LocalDateTime 均可。 */
    private static long toMillis(Object tsRaw) {
        if (tsRaw == null) {
            return 0;
        }
        if (tsRaw instanceof Number n) {
            long v = n.longValue();
            // Positive values below 1e11 are taken as seconds; for example, 1 000 000 000 becomes
            // 1 000 000 000 000 ms. Larger values pass through as milliseconds.
            return v > 0 && v < 100_000_000_000L ? v * 1000 : v; // < 1e11 视为秒
        }
        String s = String.valueOf(tsRaw).trim();
        if (s.isEmpty()) {
            return 0;
        }
        try {
            // Numeric strings follow the same seconds-or-milliseconds rule as Number input.
            long v = Long.parseLong(s);
            return v > 0 && v < 100_000_000_000L ? v * 1000 : v;
        } catch (NumberFormatException ignore) {
            // 非数字：尝试 ISO 解析
        }
        // The formats are tried from strictest to loosest: a UTC instant, then an explicit offset,
        // then a bare local time.
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (Exception ignore) {
            // 尝试 ISO 带偏移
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception ignore) {
            // 尝试本地时间
        }
        try {
            // A timestamp without an offset is read in the server's default zone, so the result
            // depends on that zone setting.
            return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception ignore) {
            return 0;
        }
    }

    private static long longOf(Object v) {
        return v instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(v));
    }

    private static String str(Object v) {
        // Non-string values are turned into text, so a number such as 42 becomes "42" rather than
        // being rejected.
        return v == null ? null : String.valueOf(v);
    }

    private static Integer intOrNull(Object v) {
        // Fractional numbers are truncated by intValue, and strings give null even when they
        // contain digits.
        return v instanceof Number n ? n.intValue() : null;
    }
}
