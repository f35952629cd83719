/*
 * MyBatis-Plus entity for jyh_feature_grant. Each row is the current ON or OFF state of one
 * feature for one tenant and industry, and TenantAdminService treats a missing row as OFF.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * 客户功能授权。
 */
@Data
@TableName("jyh_feature_grant")
public class FeatureGrantRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 所属租户。 */
    private Long tenantId;

    /** 行业码。 */
    private String industryCode;

    /** 功能码。 */
    private String featureCode;

    /** 状态 ON / OFF。 */
    private String status;
}
