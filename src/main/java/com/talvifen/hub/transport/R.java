package com.talvifen.hub.transport;

/**
 * 传输模块资源引用入口。
 */
public final class R {
    private R() {
    }
}
