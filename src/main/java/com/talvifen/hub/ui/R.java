package com.talvifen.hub.ui;

/**
 * UI 模块资源引用入口。
 */
public final class R {
    private R() {
    }
}
