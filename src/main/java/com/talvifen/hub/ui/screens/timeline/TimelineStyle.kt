/*
 * Derives the timeline's button and dropdown padding and the dropdown height from HubTokens
 * spacing and control values, converted to dp.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talvifen.hub.ui.design.HubTokens

/** 时间轴按钮内边距：横向为窗口内容边距，纵向为同组间距的一半。 */
internal val timelineButtonContentPadding = PaddingValues(
    horizontal = HubTokens.SpaceSemantic.windowContentMargin.dp,
    vertical = (HubTokens.SpaceSemantic.betweenSameGroup / 2f).dp,
)

/** 紧凑动作按钮：横向为同组间距的两倍，纵向为一半。 */
internal val timelineCompactActionContentPadding = PaddingValues(
    horizontal = (HubTokens.SpaceSemantic.betweenSameGroup * 2f).dp,
    vertical = (HubTokens.SpaceSemantic.betweenSameGroup / 2f).dp,
)

/** 下拉选择器内边距。 */
internal val timelineDropdownContentPadding = PaddingValues(
    horizontal = (HubTokens.Control.buttonHeight / 4f).dp,
    vertical = (HubTokens.SpaceSemantic.insideControlY / 3f).dp,
)

/**
 * Font scales above 1.2 switch to the comfortable height so that larger text fits; exactly 1.2
 * keeps the normal height.
 */
internal fun timelineDropdownHeight(fontScale: Float): Dp =
    if (fontScale > 1.2f) HubTokens.Control.buttonHeightComfortable.dp
    else HubTokens.Control.buttonHeight.dp
