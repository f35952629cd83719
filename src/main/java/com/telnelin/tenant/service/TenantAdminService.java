/*
 * Administrative service for customers and what they may use. Creating a tenant also inserts one
 * subscription row. Industries are opened per tenant with an expiry, and features are catalogued
 * per industry in the registry. A tenant's feature switch is a grant row plus a log row.
 * Composite-key lookups go through the private query builders at the end. update, resetLogin,
 * grantIndustry and grantFeature first load the tenant through require, which throws 1001 when it
 * is absent.
 */
package com.telnelin.tenant.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.common.support.BizException;
import com.telnelin.tenant.entity.FeatureGrantLogRow;
import com.telnelin.tenant.entity.FeatureGrantRow;
import com.telnelin.tenant.entity.FeatureRegistryRow;
import com.telnelin.tenant.entity.SubscriptionRow;
import com.telnelin.tenant.entity.TenantIndustryRow;
import com.telnelin.tenant.entity.TenantRow;
import com.telnelin.tenant.mapper.FeatureGrantLogMapper;
import com.telnelin.tenant.mapper.FeatureGrantMapper;
import com.telnelin.tenant.mapper.FeatureRegistryMapper;
import com.telnelin.tenant.mapper.SubscriptionMapper;
import com.telnelin.tenant.mapper.TenantIndustryMapper;
import com.telnelin.tenant.mapper.TenantMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 客户管理：客户与订阅、行业开通、功能注册表与功能授权。
 */
@Service
public class TenantAdminService {

    /**
     * One mapper per table this service touches, all injected through the constructor.
     */
    private final TenantMapper tenants;
    private final SubscriptionMapper subs;
    private final TenantIndustryMapper industries;
    private final FeatureRegistryMapper registry;
    private final FeatureGrantMapper grants;
    private final FeatureGrantLogMapper grantLogs;

    public TenantAdminService(TenantMapper tenants, SubscriptionMapper subs, TenantIndustryMapper industries,
                              FeatureRegistryMapper registry, FeatureGrantMapper grants,
                              FeatureGrantLogMapper grantLogs) {
        this.tenants = tenants;
        this.subs = subs;
        this.industries = industries;
        this.registry = registry;
        this.grants = grants;
        this.grantLogs = grantLogs;
    }

    /** 新建客户并开通订阅（days 天后到期）；编码为空或已占用 → 1001。 */
    @Transactional
    public TenantRow create(String tenantCode, String name, String phone, int days) {
        // A null or blank code fails before any query runs.
        if (tenantCode == null || tenantCode.isBlank()) throw new BizException(1001, "客户编码必填");
        if (tenants.selectCount(new LambdaQueryWrapper<TenantRow>().eq(TenantRow::getTenantCode, tenantCode)) > 0) {
            throw new BizException(1001, "客户编码已存在");
        }
        TenantRow row = new TenantRow();
        row.setTenantCode(tenantCode);
        row.setName(name);
        row.setContactPhone(phone);
        row.setCreatedAt(LocalDateTime.now());
        row.setUpdatedAt(LocalDateTime.now());
        // insert fills row.id from the auto-increment key, and the subscription row below needs
        // that id as its tenantId.
        tenants.insert(row);
        SubscriptionRow sub = new SubscriptionRow();
        sub.setTenantId(row.getId());
        // Expiry counts from now: with days = 30 it lands thirty days later at the same time of
        // day, and zero or negative days give an expiry at or before now.
        sub.setExpireAt(LocalDateTime.now().plusDays(days));
        // Both inserts share the transaction, so a runtime failure on the subscription also undoes
        // the tenant.
        subs.insert(sub);
        return row;
    }

    /** 修改名称 / 联系电话（传入非空才改）；客户编码不变。 */
    public TenantRow update(long tenantId, String name, String phone) {
        TenantRow row = require(tenantId);
        // Null leaves a field unchanged, but an empty string is stored as given.
        if (name != null) row.setName(name);
        if (phone != null) row.setContactPhone(phone);
        row.setUpdatedAt(LocalDateTime.now());
        tenants.updateById(row);
        return row;
    }

    /** 重置登录：记录时刻，心跳与功能查询时下发给商户端。 */
    public void resetLogin(long tenantId) {
        TenantRow row = require(tenantId);
        // Each reset overwrites the previous time, so only the latest reset is kept.
        row.setLoginResetAt(LocalDateTime.now());
        row.setUpdatedAt(LocalDateTime.now());
        tenants.updateById(row);
    }

    public List<TenantRow> list() {
        // Newest tenants first, by descending id.
        return tenants.selectList(new LambdaQueryWrapper<TenantRow>().orderByDesc(TenantRow::getId));
    }

    /** 按 id 查客户；不存在返回 null。 */
    public TenantRow get(long id) {
        // Unlike require, this returns null instead of throwing.
        return tenants.selectById(id);
    }

    /** 删除客户及其订阅、行业开通与功能授权。 */
    @Transactional
    public void remove(long id) {
        // Child rows are deleted first and the tenant last, all in one transaction. An unknown id
        // deletes nothing and raises no error. Grant log rows are not deleted by this method.
        subs.delete(new LambdaQueryWrapper<SubscriptionRow>().eq(SubscriptionRow::getTenantId, id));
        industries.delete(new LambdaQueryWrapper<TenantIndustryRow>().eq(TenantIndustryRow::getTenantId, id));
        grants.delete(new LambdaQueryWrapper<FeatureGrantRow>().eq(FeatureGrantRow::getTenantId, id));
        tenants.deleteById(id);
    }

    /** 开通（或续期）客户行业。 */
    public void grantIndustry(long tenantId, String industryCode, LocalDateTime expireAt) {
        // Only the tenant's existence is checked. The industry code is stored as given.
        require(tenantId);
        // Upsert by tenant and industry. An existing row keeps its id and gets the new expiry,
        // which replaces the old one even if it is earlier. A null expireAt stores no expiry.
        TenantIndustryRow row = industries.selectOne(industry(tenantId, industryCode));
        if (row == null) {
            row = new TenantIndustryRow();
            row.setTenantId(tenantId);
            row.setIndustryCode(industryCode);
        }
        row.setExpireAt(expireAt);
        // A null id means the row was built above and has not been saved yet.
        if (row.getId() == null) industries.insert(row);
        else industries.updateById(row);
    }

    /** 行业未开通或已到期 → 6027。 */
    public void assertIndustryActive(long tenantId, String industryCode) {
        TenantIndustryRow row = industries.selectOne(industry(tenantId, industryCode));
        // Expired means strictly before now, so an expiry equal to the current instant still
        // passes, and a null expiry always passes.
        if (row == null || (row.getExpireAt() != null && row.getExpireAt().isBefore(LocalDateTime.now()))) {
            throw new BizException(6027, "客户未开通该行业或已到期");
        }
    }

    /** 功能注册表；industryCode 为空时列出全部。 */
    public List<FeatureRegistryRow> registry(String industryCode) {
        // The three-argument eq adds the industry condition only when the code is non-blank, so
        // null or blank returns every industry's features, in id order.
        return registry.selectList(new LambdaQueryWrapper<FeatureRegistryRow>()
                .eq(industryCode != null && !industryCode.isBlank(), FeatureRegistryRow::getIndustryCode, industryCode)
                .orderByAsc(FeatureRegistryRow::getId));
    }

    /** 注册（或改名）行业功能。 */
    public FeatureRegistryRow registerFeature(String industryCode, String featureCode, String name) {
        if (industryCode == null || industryCode.isBlank() || featureCode == null || featureCode.isBlank()) {
            throw new BizException(1001, "行业码与功能码必填");
        }
        // Upsert keyed by industry and feature code. Registering again keeps the row and replaces
        // its name, even with null.
        FeatureRegistryRow row = registered(industryCode, featureCode);
        if (row == null) {
            row = new FeatureRegistryRow();
            row.setIndustryCode(industryCode);
            row.setFeatureCode(featureCode);
        }
        row.setName(name);
        if (row.getId() == null) registry.insert(row);
        else registry.updateById(row);
        return row;
    }

    /** 授权矩阵：每个客户 × 已注册功能的 ON/OFF；两个过滤条件均可省略。 */
    public List<Map<String, Object>> matrix(Long tenantId, String industryCode) {
        // A null tenantId takes every tenant, newest first. Otherwise the query returns zero or
        // one tenant, so an unknown id gives an empty matrix rather than an error.
        List<TenantRow> ts = tenantId == null ? list() : tenants.selectList(
                new LambdaQueryWrapper<TenantRow>().eq(TenantRow::getId, tenantId));
        // Features are filtered only by the industryCode argument, not by which industries a
        // tenant has opened, so every tenant is paired with every listed feature.
        List<FeatureRegistryRow> fs = registry(industryCode);
        List<Map<String, Object>> out = new ArrayList<>();
        // Example: 3 tenants and 4 features give 12 entries, and each entry makes its own grant
        // query.
        for (TenantRow t : ts) {
            for (FeatureRegistryRow f : fs) {
                Map<String, Object> m = new HashMap<>();
                m.put("tenantId", t.getId());
                m.put("tenantCode", t.getTenantCode());
                m.put("industryCode", f.getIndustryCode());
                m.put("featureCode", f.getFeatureCode());
                m.put("name", f.getName());
                FeatureGrantRow g = grants.selectOne(grant(t.getId(), f.getIndustryCode(), f.getFeatureCode()));
                // A missing grant row reads as OFF, and an existing row reports its stored status
                // unchanged.
                m.put("status", g == null ? "OFF" : g.getStatus());
                out.add(m);
            }
        }
        return out;
    }

    /** 开 / 关单个功能并记授权日志；客户不存在或功能未注册 → 1001。 */
    @Transactional
    public void grantFeature(long tenantId, String industryCode, String featureCode, boolean on,
                             String operator, String reason) {
        // Both checks run before any write, so an unknown tenant or unregistered feature changes
        // nothing. Industry activation is not checked here.
        require(tenantId);
        if (registered(industryCode, featureCode) == null) throw new BizException(1001, "功能未注册");
        String status = on ? "ON" : "OFF";
        // Upsert by tenant, industry and feature, so repeated calls keep a single grant row.
        FeatureGrantRow row = grants.selectOne(grant(tenantId, industryCode, featureCode));
        if (row == null) {
            row = new FeatureGrantRow();
            row.setTenantId(tenantId);
            row.setIndustryCode(industryCode);
            row.setFeatureCode(featureCode);
        }
        row.setStatus(status);
        if (row.getId() == null) grants.insert(row);
        else grants.updateById(row);
        // A log row is inserted on every call, even when the status is unchanged, inside the same
        // transaction as the grant write.
        FeatureGrantLogRow log = new FeatureGrantLogRow();
        log.setTenantId(tenantId);
        log.setIndustryCode(industryCode);
        log.setFeatureCode(featureCode);
        log.setStatus(status);
        log.setOperator(operator);
        log.setReason(reason);
        log.setCreatedAt(LocalDateTime.now());
        grantLogs.insert(log);
    }

    /** 客户某行业已开启的功能码。 */
    public List<String> activeFeatures(Long tenantId, String industryCode) {
        // Only ON rows count, so features with no grant row or switched OFF are left out, and the
        // list follows grant-row id order. Registry membership and industry expiry are not
        // checked.
        return grants.selectList(new LambdaQueryWrapper<FeatureGrantRow>()
                        .eq(FeatureGrantRow::getTenantId, tenantId)
                        .eq(FeatureGrantRow::getIndustryCode, industryCode)
                        .eq(FeatureGrantRow::getStatus, "ON")
                        .orderByAsc(FeatureGrantRow::getId))
                .stream().map(FeatureGrantRow::getFeatureCode).toList();
    }

    /**
     * Existence check shared by the methods that modify a tenant or its grants.
     */
    private TenantRow require(long tenantId) {
        TenantRow row = tenants.selectById(tenantId);
        if (row == null) throw new BizException(1001, "客户不存在");
        return row;
    }

    /**
     * Returns null when the industry and feature pair is not registered, and callers read that as
     * unregistered.
     */
    private FeatureRegistryRow registered(String industryCode, String featureCode) {
        return registry.selectOne(new LambdaQueryWrapper<FeatureRegistryRow>()
                .eq(FeatureRegistryRow::getIndustryCode, industryCode)
                .eq(FeatureRegistryRow::getFeatureCode, featureCode));
    }

    /**
     * Query builder for the tenant and industry key, shared by grantIndustry and
     * assertIndustryActive.
     */
    private static LambdaQueryWrapper<TenantIndustryRow> industry(long tenantId, String industryCode) {
        return new LambdaQueryWrapper<TenantIndustryRow>()
                .eq(TenantIndustryRow::getTenantId, tenantId)
                .eq(TenantIndustryRow::getIndustryCode, industryCode);
    }

    /**
     * Query builder for a grant row's tenant, industry and feature key, shared by matrix and
     * grantFeature.
     */
    private static LambdaQueryWrapper<FeatureGrantRow> grant(long tenantId, String industryCode, String featureCode) {
        return new LambdaQueryWrapper<FeatureGrantRow>()
                .eq(FeatureGrantRow::getTenantId, tenantId)
                .eq(FeatureGrantRow::getIndustryCode, industryCode)
                .eq(FeatureGrantRow::getFeatureCode, featureCode);
    }
}
