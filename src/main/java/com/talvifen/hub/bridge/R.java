package com.talvifen.hub.bridge;

/**
 * 桥接模块资源引用入口。
 */
public final class R {
    private R() {
    }
}
