/*
 * Global MVC advice that catches a BizException thrown by a controller or interceptor and writes
 * it as the JSON response body.
 */
package com.telnelin.common.support;

import com.telnelin.common.dto.Result;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 业务异常统一应答：{@link BizException} → {@code Result(code, msg, null)}。
 */
@RestControllerAdvice
public class BizExceptionAdvice {

    @ExceptionHandler(BizException.class)
    public Result<Void> biz(BizException e) {
        // No status is set, so the HTTP status stays 200 and only the non-zero code in the body
        // signals failure.
        return new Result<>(e.getCode(), e.getMessage(), null);
    }
}
