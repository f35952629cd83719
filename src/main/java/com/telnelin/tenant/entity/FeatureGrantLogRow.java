/*
 * MyBatis-Plus entity for jyh_feature_grant_log. TenantAdminService.grantFeature writes one row on
 * every feature switch, with the resulting status, operator, reason and time.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 功能授权日志。
 */
@Data
@TableName("jyh_feature_grant_log")
public class FeatureGrantLogRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 所属租户。 */
    private Long tenantId;

    /** 行业码。 */
    private String industryCode;

    /** 功能码。 */
    private String featureCode;

    /** 授权后状态 ON / OFF。 */
    private String status;

    /** 操作人。 */
    private String operator;

    /** 原因。 */
    private String reason;

    /** 操作时间。 */
    private LocalDateTime createdAt;
}
