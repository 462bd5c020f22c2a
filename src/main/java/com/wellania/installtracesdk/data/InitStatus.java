/*
 * Four fixed statuses of SDK initialization, each a code paired with a message. Equality compares
 * codes only, so a status rebuilt from a stored code equals its constant.
 */
package com.wellania.installtracesdk.data;

import androidx.annotation.Nullable;

public final class InitStatus {
    //尚未调用初始化
    public static final InitStatus UNINITIALIZED = new InitStatus(1, "未初始化");
    //初始化请求中
    public static final InitStatus INITIALIZING = new InitStatus(2, "正在初始化");
    //初始化成功
    public static final InitStatus SUCCESS = new InitStatus(0, "初始化成功");
    //初始化失败
    public static final InitStatus FAILED = new InitStatus(-1, "初始化失败");

    /**
     * Codes are 1 for not started, 2 for request running, 0 for success and -1 for failure.
     */
    public int code;

    public String message;

    public InitStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final boolean equals(@Nullable Object value) {
        return value instanceof InitStatus && ((InitStatus) value).code == code;
    }
}
