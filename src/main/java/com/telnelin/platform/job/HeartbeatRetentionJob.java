/*
 * Scheduled cleanup that deletes heartbeat log rows older than seven days through
 * HeartbeatLogMapper, once a day.
 */
package com.telnelin.platform.job;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.platform.entity.HeartbeatLogRow;
import com.telnelin.platform.mapper.HeartbeatLogMapper;

import java.time.LocalDateTime;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** 心跳日志按 7 天滚动。 */
@Component
public class HeartbeatRetentionJob {

    private final HeartbeatLogMapper logs;

    public HeartbeatRetentionJob(HeartbeatLogMapper logs) { this.logs = logs; }

    /**
     * Six-field Spring cron: second 0, minute 30, hour 3, every day, in the server's default time
     * zone.
     */
    @Scheduled(cron = "0 30 3 * * *")
    public void purge() {
        // Only rows whose createdAt is strictly before now minus 7 days are deleted, so a row
        // exactly at the cutoff survives until the next run.
        logs.delete(new LambdaQueryWrapper<HeartbeatLogRow>()
                .lt(HeartbeatLogRow::getCreatedAt, LocalDateTime.now().minusDays(7)));
    }
}
