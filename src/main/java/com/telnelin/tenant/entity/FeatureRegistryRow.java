/*
 * MyBatis-Plus entity for jyh_feature_registry, the catalogue of features per industry. A feature
 * is identified by its industry code plus feature code and has a display name.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * 功能注册表。
 */
@Data
@TableName("jyh_feature_registry")
public class FeatureRegistryRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 行业码。 */
    private String industryCode;

    /** 功能码。 */
    private String featureCode;

    /** 功能名称。 */
    private String name;
}
