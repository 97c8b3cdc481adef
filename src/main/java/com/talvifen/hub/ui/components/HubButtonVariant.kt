/*
 * Named visual styles a hub button can be drawn in.
 */
package com.talvifen.hub.ui.components

enum class HubButtonVariant { Primary, Secondary, Text, Danger, DangerOutline }
