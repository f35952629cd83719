/*
 * MyBatis-Plus entity for jyh_platform_heartbeat_log. Each row is one heartbeat report with the
 * instance number, tenant, outcome and reported counts and database size, under a
 * database-assigned id.
 */
package com.telnelin.platform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 心跳日志（保留 7 天）。
 */
@Data
@TableName("jyh_platform_heartbeat_log")
public class HeartbeatLogRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 实例号。 */
    private String instanceNo;

    /** 所属租户。 */
    private Long tenantId;

    /** 心跳结果 OK / LOCKED。 */
    private String result;

    /** 会员数。 */
    private Integer membersCount;

    /** 今日订单数。 */
    private Integer ordersToday;

    /** 库大小（MB）。 */
    private Integer dbSizeMb;

    /** 上报时间。 */
    private LocalDateTime createdAt;
}
