package com.bellerex.util.view;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 接口返回结果：状态码、消息和数据
 */
@Getter
@AllArgsConstructor
public class R {
    private final int code;
    private final String message;
    private final Object data;

    public static R SUCCESS() {
        return SUCCESS(null);
    }

    public static R SUCCESS(Object data) {
        return new R(200, "success", data);
    }

    public static R ERROR() {
        return ERROR(500, "error");
    }

    public static R ERROR(int code, String msg) {
        return new R(code, msg, null);
    }
}
