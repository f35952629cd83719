/*
 * MyBatis-Plus entity for jyh_tenant, the customer record. It holds a code whose uniqueness is
 * checked on create, a display name, a contact phone, the latest login-reset time, and create and
 * update timestamps.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 客户（租户）。
 */
@Data
@TableName("jyh_tenant")
public class TenantRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 客户编码（不可改）。 */
    private String tenantCode;

    /** 客户名称。 */
    private String name;

    /** 联系电话。 */
    private String contactPhone;

    /** 最近重置登录时间。 */
    private LocalDateTime loginResetAt;

    /** 创建时间。 */
    private LocalDateTime createdAt;

    /** 更新时间。 */
    private LocalDateTime updatedAt;
}
