/*
 * Maps one row of the jyh_board_version table through MyBatis-Plus, and Lombok @Data generates the
 * accessors, equals, hashCode and toString; under the default camel-to-underscore mapping,
 * fileListJson binds to column file_list_json.
 */
package com.telnelin.platform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

/**
 * 榜单版本清单。
 */
@Data
@TableName("jyh_board_version")
public class BoardVersionRow {

    /**
     * The database auto-increment fills this on insert, so leave it null when creating a row.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 行业码。 */
    private String industryCode;

    /** 发布版本号。 */
    private String versionNo;

    /** 发布状态。 */
    private String status;

    /** 版本摘要。 */
    private String digest;

    /** 签名。 */
    private String signature;

    /** 附件清单 JSON。 */
    private String fileListJson;

    /** 是否强制升级。 */
    private Integer forcedUpgrade;

    /** 强制升级截止时间。 */
    private LocalDateTime upgradeDeadline;

    /** 强制原因。 */
    private String forceReason;

    /** 审批人。 */
    private String approver;

    /** 运行态版本。 */
    private String runtimeVersion;

    /** 运行态通道。 */
    private String runtimeChannel;

    /**
     * There is no fill annotation, so MyBatis-Plus sets nothing here unless the caller assigns it.
     */
    private LocalDateTime createdAt;
}
