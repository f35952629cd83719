/*
 * MyBatis-Plus entity for jyh_platform_binding. It links an instance, tenant and industry to one
 * bound value, and bindType says which kind of value bindValue holds. The id is database-assigned.
 */
package com.telnelin.platform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 实例绑定（卡密 / 实例号 / 机器码 / 入口 / 公众号 / IP）。
 */
@Data
@TableName("jyh_platform_binding")
public class BindingRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 所属实例。 */
    private Long instanceId;

    /** 所属租户。 */
    private Long tenantId;

    /** 行业码。 */
    private String industryCode;

    /** 绑定类型。 */
    private String bindType;

    /** 绑定值。 */
    private String bindValue;

    /** 绑定时间。 */
    private LocalDateTime createdAt;
}
