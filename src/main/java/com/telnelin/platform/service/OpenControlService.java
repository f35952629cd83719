package com.telnelin.platform.service;

import java.util.Map;

/**
 * 平台统一开通与控制契约。
 */
public interface OpenControlService {

    /** 实例注册。 */
    Map<String, Object> register(Map<String, Object> body);

    /** 实例心跳上报。 */
    Map<String, Object> heartbeat(String token, Map<String, Object> body, boolean allowExpired);

    /** 查询实例生效功能集。 */
    Map<String, Object> features(String token);

    /** 单功能校验。 */
    Map<String, Object> featureCheck(String token, Map<String, Object> body);
}
