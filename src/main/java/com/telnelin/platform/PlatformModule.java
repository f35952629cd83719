package com.telnelin.platform;

/**
 * 平台控制台模块：平台管理员初始化与 Open API 设备接口。
 */
public final class PlatformModule {
  public static final String NAME = "platform";

  /**
   * Private constructor so this holder of the module name is never instantiated.
   */
  private PlatformModule() {}
}
