/*
 * Defines an enum whose only two constants are ZH and EN.
 */
package com.talvifen.hub.ui

/**
 * Declaration order fixes the ordinals: ZH is 0, EN is 1.
 */
enum class AppLanguage { ZH, EN }
