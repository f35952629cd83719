/*
 * Exposes device-facing Open API endpoints under /api/v1/platform/open, each forwarding to
 * OpenControlService and wrapping the returned map in a Result. Register receives only the request
 * body. The other endpoints also pass the bearer token taken from the Authorization header.
 */
package com.telnelin.platform.controller;

import com.telnelin.common.dto.Result;
import com.telnelin.platform.service.OpenControlService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Open API：/open/*。
 * /open/heartbeat 在拉黑命中时返回码 6011，并从响应数据中移除 blacklistHit 字段。
 */
@RestController
@RequestMapping("/api/v1/platform/open")
public class OpenController {

  private final OpenControlService open;

  public OpenController(OpenControlService open) {
    this.open = open;
  }

  /** 设备注册。 */
  @PostMapping("/register")
  public Result<Map<String, Object>> register(@RequestBody Map<String, Object> body) {
    return Result.ok(open.register(body));
  }

  /** 心跳上报。拉黑命中返回 code 6011。 */
  @PostMapping("/heartbeat")
  public Result<Map<String, Object>> heartbeat(HttpServletRequest req, @RequestBody Map<String, Object> body) {
    Map<String, Object> data = open.heartbeat(token(req), body, true);
    // remove() both reads the flag and deletes it, so it never reaches the client and the returned
    // map must be mutable. A missing, null or non-Boolean value counts as no hit and yields a
    // normal ok result.
    if (Boolean.TRUE.equals(data.remove("blacklistHit"))) {
      return new Result<>(6011, "卡密已拉黑", data);
    }
    return Result.ok(data);
  }

  /** 解锁矩阵。 */
  @GetMapping("/features")
  public Result<Map<String, Object>> features(HttpServletRequest req) {
    return Result.ok(open.features(token(req)));
  }

  /** 单 feature 校验。 */
  @PostMapping("/feature/check")
  public Result<Map<String, Object>> check(HttpServletRequest req, @RequestBody Map<String, Object> body) {
    return Result.ok(open.featureCheck(token(req), body));
  }

  private static String token(HttpServletRequest req) {
    String h = req.getHeader("Authorization");
    // Strips the seven-character "Bearer " prefix, so "Bearer abc" gives "abc". The match is
    // case-sensitive, so "bearer abc" or a missing header yields "".
    if (h != null && h.startsWith("Bearer ")) return h.substring(7);
    return "";
  }
}
