/*
 * MyBatis-Plus entity for jyh_tenant_subscription, holding a tenant's expiry time.
 * TenantAdminService.create inserts one row for each new tenant.
 */
package com.telnelin.tenant.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 客户订阅。
 */
@Data
@TableName("jyh_tenant_subscription")
public class SubscriptionRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 所属租户。 */
    private Long tenantId;

    /** 到期时间。 */
    private LocalDateTime expireAt;
}
