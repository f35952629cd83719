/*
 * MyBatis-Plus entity for jyh_platform_op_log. Each row records one platform action with its
 * operator, action, free-text detail, client IP and time.
 */
package com.telnelin.platform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 平台操作日志。
 */
@Data
@TableName("jyh_platform_op_log")
public class OpLogRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 操作人。 */
    private String operator;

    /** 动作。 */
    private String action;

    /** 详情。 */
    private String detail;

    /** 来源 IP。 */
    private String clientIp;

    /** 操作时间。 */
    private LocalDateTime createdAt;
}
