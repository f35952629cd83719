/*
 * Generic response envelope for controllers and the exception advice. ok() wraps a payload with
 * code 0 and message "ok", and failures use the all-args constructor.
 */
package com.telnelin.common.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一响应信封 {code, msg, data}；code 为 0 表示成功。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> {

    private int code;
    private String msg;
    private T data;

    public static <T> Result<T> ok(T data) {
        return new Result<>(0, "ok", data);
    }
}
