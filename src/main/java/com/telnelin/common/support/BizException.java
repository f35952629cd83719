/*
 * Unchecked exception that carries a numeric business code next to its message, so it propagates
 * without throws clauses.
 */
package com.telnelin.common.support;

import lombok.Getter;

/**
 * 业务异常：携带业务码，由 {@link BizExceptionAdvice} 转为统一信封返回。
 */
@Getter
public class BizException extends RuntimeException {

    private final int code;

    public BizException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
