/*
 * Boots the platform console as a Spring Boot application and turns on Spring's scheduled-task
 * support, so @Scheduled methods in scanned components run.
 */
package com.telnelin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 平台控制台启动类：扫描 com.telnelin 下全部组件与 @Mapper，开启定时任务（心跳日志滚动）。
 */
@SpringBootApplication
@EnableScheduling
public class PlatformApplication {

    public static void main(String[] args) {
        SpringApplication.run(PlatformApplication.class, args);
    }
}
