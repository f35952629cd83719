/*
 * MyBatis-Plus entity for jyh_platform_notice. Each row is an announcement with title, body,
 * level, target scope, online or offline status and publish time, keyed by an auto-increment id.
 */
package com.telnelin.platform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 平台公告。
 */
@Data
@TableName("jyh_platform_notice")
public class NoticeRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 标题。 */
    private String title;

    /** 正文。 */
    private String content;

    /** 级别。 */
    private String level;

    /** 投放范围。 */
    private String targetType;

    /** 状态 ONLINE / OFFLINE。 */
    private String status;

    /** 发布时间。 */
    private LocalDateTime publishAt;
}
