/*
 * MyBatis-Plus entity for jyh_platform_admin accounts, keyed by login phone. It stores only a
 * password hash, plus account status, a must-change-password integer flag, and login and
 * password-change timestamps.
 */
package com.telnelin.platform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 平台管理员账号。
 */
@Data
@TableName("jyh_platform_admin")
public class PlatformAdminRow {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 登录手机号。 */
    private String phone;

    /** 密码散列（BCrypt，或旧 salt:hex）。 */
    private String passwordHash;

    /** 须改密标记。 */
    private Integer mustChangePassword;

    /** 账号状态 ACTIVE / DISABLED。 */
    private String status;

    /** 最近登录时间。 */
    private LocalDateTime lastLoginAt;

    /** 最近改密时间。 */
    private LocalDateTime passwordChangedAt;

    /** 创建时间。 */
    private LocalDateTime createdAt;

    /** 更新时间。 */
    private LocalDateTime updatedAt;
}
