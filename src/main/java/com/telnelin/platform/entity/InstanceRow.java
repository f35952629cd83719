/*
 * Maps one row of the jyh_platform_instance table through MyBatis-Plus, and Lombok @Data supplies
 * the accessors, equals, hashCode and toString.
 */
package com.telnelin.platform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 平台实例清单。
 */
@Data
@TableName("jyh_platform_instance")
public class InstanceRow {

    /**
     * A database-generated key, separate from instanceNo; keep it null on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 对外实例标识符。 */
    private String instanceNo;

    /**
     * Holds a raw id with no mapped association, so the tenant must be loaded separately.
     */
    private Long tenantId;

    /** 行业码。 */
    private String industryCode;

    private String instanceName;

    /** 授权码。 */
    private String licenseKey;

    /** 实例业务状态。 */
    private String status;

    /** 锁定标记。 */
    private Integer locked;

    /** 锁定原因。 */
    private String lockReason;

    /** 机器码。 */
    private String machineCode;
    /**
     * The domain, server IP and WeChat app id are plain strings with no validation annotations.
     */
    private String domainName;
    private String serverIp;
    private String wechatAppId;

    /** 应用版本。 */
    private String appVersion;

    /** 当前榜单版本。 */
    private String boardVersion;

    /** 下发序号。 */
    private Long refreshSeq;

    /** 验签公钥版本。 */
    private Integer pubkeyVersion;

    private LocalDateTime lastHeartbeatAt;

    /** 离线起始时刻。 */
    private LocalDateTime offlineSince;

    /** 连续心跳失败次数。 */
    private Integer heartbeatFailCount;

    /**
     * Neither timestamp has a fill annotation, so updatedAt changes only when the caller sets it
     * before an update.
     */
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
