/*
 * MyBatis-Plus entity for jyh_license_card. Each row is one license card with its owning tenant
 * and industry, validity days, tier and lifecycle status. The id comes from database
 * auto-increment and is written back on insert.
 */
package com.telnelin.license.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 授权卡密。
 */
@Data
@TableName("jyh_license_card")
public class LicenseCard {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 卡号。 */
    private String cardNo;

    /** 所属租户。 */
    private Long tenantId;

    /** 行业码。 */
    private String industryCode;

    /** 档位。 */
    private String tier;

    /** 有效天数。 */
    private Integer days;

    /** 状态 UNUSED / USED / BLACKLISTED。 */
    private String status;

    /** 拉黑原因。 */
    private String blacklistReason;

    /** 激活时间。 */
    private LocalDateTime usedAt;

    /** 生成时间。 */
    private LocalDateTime createdAt;
}
