/*
 * Serves the platform operations back office under /api/v1/platform, wrapping every reply in the
 * Result envelope. Handlers read JSON bodies as loose maps, coerce values with longOf and str, and
 * either delegate to the account, tenant and card services or query the MyBatis-Plus mappers
 * directly. Deleting a tenant or an instance takes two calls. The challenge endpoint issues a
 * challenge under a scope key ("tenant:<id>" or "instance:<no>"), and the delete endpoint verifies
 * it against the same key before cascading the deletes in one transaction. Audited actions then
 * write an OpLogRow whose operator comes from the request attribute adminPhone.
 */
package com.telnelin.platform.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.common.dto.Result;
import com.telnelin.common.support.BizException;
import com.telnelin.license.entity.LicenseCard;
import com.telnelin.license.service.CardService;
import com.telnelin.license.support.CardNoGen;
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
import com.telnelin.platform.service.AdminAccountService;
import com.telnelin.platform.support.DeleteChallengeService;
import com.telnelin.tenant.entity.FeatureGrantLogRow;
import com.telnelin.tenant.entity.TenantRow;
import com.telnelin.tenant.mapper.FeatureGrantLogMapper;
import com.telnelin.tenant.service.TenantAdminService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 平台运营后台 B 端 API（返回统一 {@link Result} 信封）。
 */
@RestController
@RequestMapping("/api/v1/platform")
public class PlatformAdminController {

    private final AdminAccountService accounts;
    private final TenantAdminService tenants;
    private final CardService cards;
    private final InstanceMapper instances;
    private final BindingMapper bindings;
    private final HeartbeatLogMapper hearts;
    private final NoticeMapper notices;
    private final BoardVersionMapper boards;
    private final FeatureGrantLogMapper grantLogs;
    private final OpLogMapper opLogs;
    /**
     * Issues and verifies the delete challenges. The scope string passed to issue must equal the
     * one passed to verify for the same target.
     */
    private final DeleteChallengeService challenges;

    /**
     * Constructor injection. Each dependency is assigned once to a final field, and the handlers
     * hold no other state.
     */
    public PlatformAdminController(AdminAccountService accounts, TenantAdminService tenants, CardService cards,
                                   InstanceMapper instances, BindingMapper bindings, HeartbeatLogMapper hearts,
                                   NoticeMapper notices, BoardVersionMapper boards, FeatureGrantLogMapper grantLogs,
                                   OpLogMapper opLogs, DeleteChallengeService challenges) {
        this.accounts = accounts;
        this.tenants = tenants;
        this.cards = cards;
        this.instances = instances;
        this.bindings = bindings;
        this.hearts = hearts;
        this.notices = notices;
        this.boards = boards;
        this.grantLogs = grantLogs;
        this.opLogs = opLogs;
        this.challenges = challenges;
    }

    // ---- auth ----
    @PostMapping("/auth/login")
    public Result<Map<String, Object>> login(HttpServletRequest req, @RequestBody Map<String, String> body) {
        // Missing phone or password keys reach the service as null. The caller's IP is resolved by
        // clientIp, which honours X-Forwarded-For.
        return Result.ok(accounts.login(body.get("phone"), body.get("password"), clientIp(req)));
    }

    @PostMapping("/auth/password")
    public Result<Map<String, Object>> password(HttpServletRequest req, @RequestBody Map<String, String> body) {
        // The account is identified by the adminPhone request attribute, not by the body. If the
        // attribute is absent, String.valueOf passes the literal text "null".
        return Result.ok(accounts.changePassword(String.valueOf(req.getAttribute("adminPhone")),
                body.get("oldPassword"), body.get("newPassword"), clientIp(req)));
    }

    @PostMapping("/admin/status")
    public Result<Void> adminStatus(HttpServletRequest req, @RequestBody Map<String, String> body) {
        // The status string is passed through unchecked; any validation happens inside setStatus.
        accounts.setStatus(body.get("phone"), body.get("status"), clientIp(req));
        return Result.ok(null);
    }

    /** 平台操作日志最近 50 条。 */
    @GetMapping("/op/log")
    public Result<List<OpLogRow>> opLog() {
        // last() appends raw SQL, so this returns at most 50 rows, newest id first.
        return Result.ok(opLogs.selectList(new LambdaQueryWrapper<OpLogRow>()
                .orderByDesc(OpLogRow::getId).last("limit 50")));
    }

    // ---- tenants ----
    @PostMapping("/tenant/create")
    public Result<TenantRow> createTenant(@RequestBody Map<String, Object> body) {
        // days must arrive as a JSON number; a string such as "30" is not a Number and falls back
        // to 365. A decimal like 30.9 is truncated to 30.
        int days = body.get("days") instanceof Number n ? n.intValue() : 365;
        return Result.ok(tenants.create(str(body.get("tenantCode")), str(body.get("name")),
                str(body.get("phone")), days));
    }

    /** 修改客户联系人姓名/联系方式；租户编码不可改。 */
    @PostMapping("/tenant/update")
    public Result<TenantRow> updateTenant(HttpServletRequest req, @RequestBody Map<String, Object> body) {
        // A missing tenantId makes longOf parse "null" and throw NumberFormatException before any
        // update happens.
        TenantRow row = tenants.update(longOf(body.get("tenantId")),
                str(body.get("name")), str(body.get("phone")));
        // The audit detail is built from the row returned by the service, so it records the stored
        // values rather than the raw request.
        audit(req, "TENANT_UPDATE", "客户" + row.getId() + " " + row.getName() + " " + row.getContactPhone());
        return Result.ok(row);
    }

    /** 重置客户登录，并记操作日志。 */
    @PostMapping("/tenant/reset-login")
    public Result<Void> resetTenantLogin(HttpServletRequest req, @RequestBody Map<String, Object> body) {
        long tenantId = longOf(body.get("tenantId"));
        tenants.resetLogin(tenantId);
        // This runs only after resetLogin returns, so a failed reset leaves no log entry.
        audit(req, "TENANT_RESET_LOGIN", "客户" + tenantId);
        return Result.ok(null);
    }

    @GetMapping("/tenant/list")
    public Result<List<TenantRow>> tenants() {
        return Result.ok(tenants.list());
    }

    @PostMapping("/tenant/industry/grant")
    public Result<Void> grantIndustry(@RequestBody Map<String, Object> body) {
        // The grant expires 365 days after the server's current local time, whatever the tenant's
        // own term is.
        tenants.grantIndustry(longOf(body.get("tenantId")), str(body.get("industryCode")),
                LocalDateTime.now().plusDays(365));
        return Result.ok(null);
    }

    // ---- instances ----
    @GetMapping("/instance/list")
    public Result<List<InstanceRow>> list() {
        // Returns every instance with no paging, newest id first.
        return Result.ok(instances.selectList(new LambdaQueryWrapper<InstanceRow>().orderByDesc(InstanceRow::getId)));
    }

    @GetMapping("/instance/detail")
    public Result<Map<String, Object>> detail(@RequestParam String instanceNo) {
        // requireInstance throws 6021 for an unknown number, so the instance handed to Map.of is
        // never null.
        InstanceRow inst = requireInstance(instanceNo);
        List<BindingRow> binds = bindings.selectList(
                new LambdaQueryWrapper<BindingRow>().eq(BindingRow::getInstanceId, inst.getId()));
        return Result.ok(Map.of("instance", inst, "bindings", binds));
    }

    @PostMapping("/instance/suspend")
    public Result<Void> suspend(@RequestBody Map<String, String> body) {
        // The reason is checked before the lookup, so a blank reason yields 1001 even when the
        // instance does not exist.
        if (body.get("reason") == null || body.get("reason").isBlank()) {
            throw new BizException(1001, "原因必填");
        }
        InstanceRow inst = requireInstance(body.get("instanceNo"));
        // Suspension sets locked=1 and status SUSPENDED together; resume reverses both fields.
        inst.setLocked(1);
        inst.setStatus("SUSPENDED");
        inst.setLockReason(body.get("reason"));
        inst.setUpdatedAt(LocalDateTime.now());
        instances.updateById(inst);
        return Result.ok(null);
    }

    @PostMapping("/instance/resume")
    public Result<Void> resume(@RequestBody Map<String, String> body) {
        InstanceRow inst = requireInstance(body.get("instanceNo"));
        // Clears the lock flag, status and reason set by suspend and stamps the update time.
        inst.setLocked(0);
        inst.setStatus("ACTIVE");
        inst.setLockReason(null);
        inst.setUpdatedAt(LocalDateTime.now());
        instances.updateById(inst);
        return Result.ok(null);
    }

    @PostMapping("/instance/binding/release")
    public Result<Void> release(@RequestBody Map<String, String> body) {
        if (body.get("reason") == null || body.get("reason").isBlank()) {
            throw new BizException(1001, "原因必填");
        }
        InstanceRow inst = requireInstance(body.get("instanceNo"));
        // cardOf follows the instance's CARD binding to its licence card. It returns null when
        // there is no such binding, which allows the release to go ahead.
        LicenseCard card = cardOf(inst);
        if (card != null && "BLACKLISTED".equals(card.getStatus())) {
            throw new BizException(6011, "卡密已拉黑，禁止解绑");
        }
        // Deletes only the bindings of this instance with the requested bindType; deleting zero
        // rows is not an error.
        bindings.delete(new LambdaQueryWrapper<BindingRow>()
                .eq(BindingRow::getInstanceId, inst.getId())
                .eq(BindingRow::getBindType, body.get("bindType")));
        return Result.ok(null);
    }

    // ---- deletion (high-risk; challenge-confirmed; audit-logged) ----

    /** 客户删除挑战：签发确认挑战，并返回客户编码与实例数。 */
    @PostMapping("/tenant/delete/challenge")
    public Result<Map<String, Object>> tenantDeleteChallenge(@RequestBody Map<String, Object> body) {
        // Confirms the tenant exists before issuing the challenge, so no challenge is created for
        // an unknown id.
        long tenantId = longOf(body.get("tenantId"));
        TenantRow row = tenants.get(tenantId);
        if (row == null) throw new BizException(1001, "客户不存在");
        // The scope "tenant:<id>" must match the one deleteTenant verifies. The service's map is
        // extended here with the tenant code and instance count the operator will confirm.
        Map<String, Object> out = challenges.issue("tenant:" + tenantId);
        out.put("tenantCode", row.getTenantCode());
        out.put("instanceCount", instances.selectCount(
                new LambdaQueryWrapper<InstanceRow>().eq(InstanceRow::getTenantId, tenantId)));
        return Result.ok(out);
    }

    /**
     * 删除客户（高危）：须 challengeId + answer 通过挑战校验；仍有实例时需勾选「强制」。
     * 不可逆：级联删该客户全部卡密/实例/绑定/心跳。
     */
    @PostMapping("/tenant/delete")
    @Transactional
    public Result<Map<String, Object>> deleteTenant(HttpServletRequest req, @RequestBody Map<String, Object> body) {
        long tenantId = longOf(body.get("tenantId"));
        TenantRow row = tenants.get(tenantId);
        // Existence is checked before verify, and verify runs before any delete. A failed
        // challenge throws and nothing is removed.
        if (row == null) throw new BizException(1001, "客户不存在");
        challenges.verify(str(body.get("challengeId")), str(body.get("answer")), "tenant:" + tenantId);
        List<InstanceRow> list = instances.selectList(
                new LambdaQueryWrapper<InstanceRow>().eq(InstanceRow::getTenantId, tenantId));
        // Only a JSON boolean true counts as force; the string "true" or the number 1 leaves force
        // false.
        boolean force = Boolean.TRUE.equals(body.get("force"));
        // Example: a tenant with 2 instances and force absent fails with 6024 quoting 2. The same
        // request with force true removes both instances and reports instancesRemoved 2.
        if (!list.isEmpty() && !force) {
            throw new BizException(6024, "该客户还有 " + list.size() + " 个实例，需勾选强制删除（会一并删除实例与其绑定）");
        }
        // For each instance, its bindings (keyed by instance id) and heartbeat logs (keyed by
        // instance number) are removed before the instance row. Because the method is
        // @Transactional, a runtime exception anywhere rolls all of this back.
        for (InstanceRow inst : list) {
            bindings.delete(new LambdaQueryWrapper<BindingRow>().eq(BindingRow::getInstanceId, inst.getId()));
            hearts.delete(new LambdaQueryWrapper<HeartbeatLogRow>().eq(HeartbeatLogRow::getInstanceNo, inst.getInstanceNo()));
            instances.deleteById(inst.getId());
        }
        // Cards are removed by tenant id after the instances, and the tenant row is removed last.
        // The returned card count goes into both the audit detail and the response.
        int cardsRemoved = cards.removeByTenant(tenantId);
        tenants.remove(tenantId);
        // The audit row is inserted inside the same transaction, so it is kept only when the
        // deletion commits.
        audit(req, "TENANT_DELETE", "客户" + tenantId + " " + row.getTenantCode()
                + " 实例" + list.size() + " 卡密" + cardsRemoved);
        Map<String, Object> out = new HashMap<>();
        out.put("instancesRemoved", list.size());
        out.put("cardsRemoved", cardsRemoved);
        return Result.ok(out);
    }

    /** 实例删除挑战：签发确认挑战，并返回实例概况。 */
    @PostMapping("/instance/delete/challenge")
    public Result<Map<String, Object>> instanceDeleteChallenge(@RequestBody Map<String, Object> body) {
        // The scope uses the stored instance number, matching the key deleteInstance verifies.
        InstanceRow inst = requireInstance(str(body.get("instanceNo")));
        Map<String, Object> out = challenges.issue("instance:" + inst.getInstanceNo());
        out.put("instanceNo", inst.getInstanceNo());
        out.put("tenantId", inst.getTenantId());
        out.put("status", inst.getStatus());
        // lastHeartbeatAt is sent so the operator can judge whether force will be needed.
        out.put("lastHeartbeatAt", inst.getLastHeartbeatAt());
        return Result.ok(out);
    }

    /**
     * 删除实例（高危）：须 challengeId + answer 通过挑战校验。
     * 在线（5 分钟内有心跳）需同时勾选「强制」；随删除级联清绑定与心跳。不改卡密。
     */
    @PostMapping("/instance/delete")
    @Transactional
    public Result<Void> deleteInstance(HttpServletRequest req, @RequestBody Map<String, Object> body) {
        InstanceRow inst = requireInstance(str(body.get("instanceNo")));
        // Verification happens before the online check and before any delete, so a wrong answer
        // never removes anything.
        challenges.verify(str(body.get("challengeId")), str(body.get("answer")), "instance:" + inst.getInstanceNo());
        boolean force = Boolean.TRUE.equals(body.get("force"));
        // Online means a heartbeat in the last 5 minutes. A heartbeat 3 minutes ago requires
        // force, one 6 minutes ago does not, and an instance that has never sent one counts as
        // offline. This window is separate from the 60 and 90 minute windows used in overview.
        boolean online = inst.getLastHeartbeatAt() != null
                && inst.getLastHeartbeatAt().isAfter(LocalDateTime.now().minusMinutes(5));
        if (online && !force) {
            throw new BizException(6024, "该实例 5 分钟内有心跳（可能仍在服务），需勾选强制删除");
        }
        // Bindings and heartbeats are removed before the instance row, within one transaction.
        // Licence cards are left untouched.
        bindings.delete(new LambdaQueryWrapper<BindingRow>().eq(BindingRow::getInstanceId, inst.getId()));
        hearts.delete(new LambdaQueryWrapper<HeartbeatLogRow>().eq(HeartbeatLogRow::getInstanceNo, inst.getInstanceNo()));
        instances.deleteById(inst.getId());
        audit(req, "INSTANCE_DELETE", "实例" + inst.getInstanceNo() + " 客户" + inst.getTenantId());
        return Result.ok(null);
    }

    @GetMapping("/instance/logs")
    public Result<List<HeartbeatLogRow>> logs(@RequestParam String instanceNo) {
        // Returns up to 50 heartbeat rows for the number, newest first. An unknown number simply
        // yields an empty list rather than 6021.
        return Result.ok(hearts.selectList(new LambdaQueryWrapper<HeartbeatLogRow>()
                .eq(HeartbeatLogRow::getInstanceNo, instanceNo)
                .orderByDesc(HeartbeatLogRow::getId).last("limit 50")));
    }

    /**
     * Shared by the tenant and instance handlers. Unlike the forced-upgrade log in version, the
     * detail is not truncated here.
     */
    private void audit(HttpServletRequest req, String action, String detail) {
        OpLogRow op = new OpLogRow();
        // An absent adminPhone attribute is stored as the text "null".
        op.setOperator(String.valueOf(req.getAttribute("adminPhone")));
        op.setAction(action);
        op.setDetail(detail);
        op.setClientIp(clientIp(req));
        op.setCreatedAt(LocalDateTime.now());
        opLogs.insert(op);
    }

    /**
     * Uses the first comma-separated entry of X-Forwarded-For, trimmed, when the header is
     * non-blank. For example, "a, b" gives "a"; otherwise the socket's remote address is used.
     */
    private static String clientIp(HttpServletRequest req) {
        String fwd = req.getHeader("X-Forwarded-For");
        if (fwd != null && !fwd.isBlank()) return fwd.split(",")[0].trim();
        return req.getRemoteAddr();
    }

    // ---- overview（首页聚合统计）----
    @GetMapping("/overview")
    public Result<Map<String, Object>> overview() {
        // Loads every instance and counts in memory, with each counter checked independently.
        List<InstanceRow> all = instances.selectList(null);
        LocalDateTime now = LocalDateTime.now();
        int online = 0, platformOffline = 0, withinGrace = 0, locked = 0, suspended = 0, expired = 0, blacklisted = 0;
        for (InstanceRow i : all) {
            // The status counters are not exclusive of the lock flag: a suspended instance with
            // locked=1 is counted in both.
            if (i.getLocked() != null && i.getLocked() == 1) locked++;
            if ("SUSPENDED".equals(i.getStatus()))   suspended++;
            if ("EXPIRED".equals(i.getStatus()))     expired++;
            if ("BLACKLISTED".equals(i.getStatus())) blacklisted++;
            // Heartbeat buckets: none, or older than 90 minutes, counts as platformOffline, and
            // those among them seen within 72 hours also count as withinGrace. A heartbeat newer
            // than 60 minutes counts as online. Example: 2 hours ago gives offline plus
            // withinGrace, while 75 minutes ago falls in neither bucket.
            if (i.getLastHeartbeatAt() == null || i.getLastHeartbeatAt().isBefore(now.minusMinutes(90))) {
                platformOffline++;
                if (i.getLastHeartbeatAt() != null && i.getLastHeartbeatAt().isAfter(now.minusHours(72))) withinGrace++;
            } else if (i.getLastHeartbeatAt().isAfter(now.minusMinutes(60))) {
                online++;
            }
        }
        Map<String, Object> m = new HashMap<>();
        // total counts all rows, so online plus platformOffline can fall short of it because of
        // the 60 to 90 minute gap.
        m.put("total", all.size());
        m.put("online", online);
        m.put("platformOffline", platformOffline);
        m.put("withinGrace", withinGrace);
        m.put("locked", locked);
        m.put("suspended", suspended);
        m.put("expired", expired);
        m.put("blacklisted", blacklisted);
        m.put("expiringSoon", 0);
        return Result.ok(m);
    }

    // ---- feature registry / matrix ----
    @GetMapping("/feature/registry")
    public Result<?> registry(@RequestParam(required = false) String industryCode) {
        // A null industryCode is forwarded as-is; the service decides what an absent filter means.
        return Result.ok(tenants.registry(industryCode));
    }

    @PostMapping("/feature/register")
    public Result<?> registerFeature(@RequestBody Map<String, String> body) {
        return Result.ok(tenants.registerFeature(body.get("industryCode"), body.get("featureCode"), body.get("name")));
    }

    @GetMapping("/feature/matrix")
    public Result<?> matrix(@RequestParam(required = false) Long tenantId,
                            @RequestParam(required = false) String industryCode) {
        // Both filters are optional and forwarded unchanged.
        return Result.ok(tenants.matrix(tenantId, industryCode));
    }

    /** 授权/关闭单个功能。body: { tenantId, industryCode, featureCode, on | status("ON"/"OFF"), reason } */
    @PostMapping("/feature/grant")
    public Result<Void> grant(@RequestBody Map<String, Object> body) {
        // on is true only for boolean on=true or status "ON". The key check that follows only
        // requires that one of the keys is present, so {"on":"true"} or {"status":"OFF"} both pass
        // and grant false.
        boolean on = Boolean.TRUE.equals(body.get("on")) || "ON".equals(String.valueOf(body.get("status")));
        if (!body.containsKey("on") && !body.containsKey("status")) {
            throw new BizException(1001, "缺少参数：on(true/false) 或 status(ON/OFF)");
        }
        // Every change made here is attributed to actor "admin".
        tenants.grantFeature(longOf(body.get("tenantId")), str(body.get("industryCode")),
                str(body.get("featureCode")), on, "admin", str(body.get("reason")));
        return Result.ok(null);
    }

    /** 批量授权功能（开启）。body: { tenantId, industryCode, featureCodes: [..] } */
    @PostMapping("/feature/batch")
    public Result<Void> batch(@RequestBody Map<String, Object> body) {
        long tenantId = longOf(body.get("tenantId"));
        String industry = str(body.get("industryCode"));
        // A featureCodes value that is not a JSON array is ignored and the call still succeeds.
        // Each element is stringified and enabled one at a time with reason "batch".
        Object codes = body.get("featureCodes");
        if (codes instanceof List<?> list) {
            for (Object c : list) {
                tenants.grantFeature(tenantId, industry, String.valueOf(c), true, "admin", "batch");
            }
        }
        return Result.ok(null);
    }

    @GetMapping("/feature/log")
    public Result<List<FeatureGrantLogRow>> featureLog() {
        // Returns the 100 newest feature grant log rows.
        return Result.ok(grantLogs.selectList(new LambdaQueryWrapper<FeatureGrantLogRow>()
                .orderByDesc(FeatureGrantLogRow::getId).last("limit 100")));
    }

    // ---- notice ----
    @PostMapping("/notice/publish")
    public Result<NoticeRow> publish(@RequestBody NoticeRow row) {
        // Clearing the id makes insert assign a new one, so a client cannot overwrite an existing
        // notice. Status and publish time are always set by the server.
        row.setId(null);
        row.setStatus("ONLINE");
        row.setPublishAt(LocalDateTime.now());
        // Level and target type are defaulted only when absent; client-supplied values are kept.
        if (row.getLevel() == null) row.setLevel("INFO");
        if (row.getTargetType() == null) row.setTargetType("ALL");
        notices.insert(row);
        return Result.ok(row);
    }

    @GetMapping("/notice/list")
    public Result<List<NoticeRow>> noticeList() {
        return Result.ok(notices.selectList(new LambdaQueryWrapper<NoticeRow>().orderByDesc(NoticeRow::getId)));
    }

    @PostMapping("/notice/offline")
    public Result<Void> offline(@RequestBody Map<String, Object> body) {
        // An unknown id is silently accepted and nothing changes.
        NoticeRow row = notices.selectById(longOf(body.get("id")));
        if (row != null) {
            row.setStatus("OFFLINE");
            notices.updateById(row);
        }
        return Result.ok(null);
    }

    // ---- cards ----
    @PostMapping("/card/generate")
    public Result<List<String>> genCard(@RequestBody Map<String, Object> body) {
        // count defaults to 1 and days to 365 unless given as JSON numbers.
        int count = body.get("count") instanceof Number n ? n.intValue() : 1;
        int days = body.get("days") instanceof Number n ? n.intValue() : 365;
        List<LicenseCard> list = cards.generate(longOf(body.get("tenantId")), str(body.get("industryCode")), count, days,
                str(body.get("tier")));
        // This is the one place full card numbers are returned; cardList exposes only masked ones.
        return Result.ok(list.stream().map(LicenseCard::getCardNo).toList());
    }

    @GetMapping("/card/list")
    public Result<List<Map<String, Object>>> cardList() {
        // Builds a reduced view per card: id, masked number, tenant, industry and status.
        return Result.ok(cards.list().stream().map(c -> {
            Map<String, Object> m = new HashMap<>();
            m.put("id", c.getId());
            m.put("cardNoMask", CardNoGen.mask(c.getCardNo()));
            m.put("tenantId", c.getTenantId());
            m.put("industryCode", c.getIndustryCode());
            m.put("status", c.getStatus());
            return m;
        }).toList());
    }

    @PostMapping("/card/blacklist")
    public Result<Void> black(@RequestBody Map<String, Object> body) {
        // A blacklisted card later blocks binding release for any instance bound to it.
        cards.blacklist(longOf(body.get("id")), str(body.get("reason")));
        return Result.ok(null);
    }

    // ---- version / deploy ----
    @PostMapping("/version/publish")
    public Result<BoardVersionRow> version(HttpServletRequest req, @RequestBody BoardVersionRow row) {
        // The id is cleared so insert creates a new version row; createdAt is always the server's
        // time.
        row.setId(null);
        row.setCreatedAt(LocalDateTime.now());
        if (row.getStatus() == null) row.setStatus("PROD");
        // forcedUpgrade is defaulted to 0 before the check, so an absent flag is treated as a
        // normal release.
        if (row.getForcedUpgrade() == null) row.setForcedUpgrade(0);
        // 强制升级须填审计字段（批准人/原因/期限），否则拒绝。
        if (row.getForcedUpgrade() == 1
                && (row.getApprover() == null || row.getApprover().isBlank()
                || row.getForceReason() == null || row.getForceReason().isBlank()
                || row.getUpgradeDeadline() == null)) {
            throw new BizException(1001, "强制升级必须填批准人、原因与期限");
        }
        // The runtime channel is defaulted to NONE only when the client omits it.
        if (row.getRuntimeChannel() == null) row.setRuntimeChannel("NONE");
        boards.insert(row);
        // The forced-upgrade log row is written after the version insert. Its detail is capped at
        // 1000 characters.
        if (row.getForcedUpgrade() == 1) {
            OpLogRow op = new OpLogRow();
            op.setOperator(String.valueOf(req.getAttribute("adminPhone")));
            op.setAction("FORCE_UPGRADE");
            String detail = row.getIndustryCode() + " " + row.getVersionNo() + " " + row.getForceReason()
                    + " deadline=" + row.getUpgradeDeadline() + " approver=" + row.getApprover();
            op.setDetail(detail.length() > 1000 ? detail.substring(0, 1000) : detail);
            op.setClientIp(clientIp(req));
            op.setCreatedAt(LocalDateTime.now());
            opLogs.insert(op);
        }
        return Result.ok(row);
    }

    @GetMapping("/version/list")
    public Result<List<BoardVersionRow>> versions() {
        // Returns every published version, newest id first.
        return Result.ok(boards.selectList(new LambdaQueryWrapper<BoardVersionRow>().orderByDesc(BoardVersionRow::getId)));
    }

    @GetMapping("/deploy/job/list")
    public Result<List<Map<String, Object>>> jobs() {
        // Returns a fixed single-entry list without touching the database.
        return Result.ok(List.of(Map.of("status", "D1", "note", "连通性测试可用，远程执行未开放")));
    }

    // ---- helpers ----
    private InstanceRow requireInstance(String instanceNo) {
        // A number that matches no row leads to BizException 6021, which every instance handler
        // relies on.
        InstanceRow inst = instances.selectOne(
                new LambdaQueryWrapper<InstanceRow>().eq(InstanceRow::getInstanceNo, instanceNo));
        if (inst == null) throw new BizException(6021, "实例未注册");
        return inst;
    }

    private LicenseCard cardOf(InstanceRow inst) {
        // The CARD binding's bindValue holds the card number that findByNo looks up.
        BindingRow cardBind = bindings.selectOne(new LambdaQueryWrapper<BindingRow>()
                .eq(BindingRow::getInstanceId, inst.getId())
                .eq(BindingRow::getBindType, "CARD"));
        if (cardBind == null) return null;
        return cards.findByNo(cardBind.getBindValue());
    }

    /**
     * Accepts a JSON number, truncated by longValue (12.9 gives 12), or a numeric string. Null
     * becomes "null" and throws NumberFormatException.
     */
    private static long longOf(Object v) {
        if (v instanceof Number n) return n.longValue();
        return Long.parseLong(String.valueOf(v));
    }

    private static String str(Object v) {
        // Keeps null as null instead of turning it into "null", so the services receive a real
        // absent value.
        return v == null ? null : String.valueOf(v);
    }
}
