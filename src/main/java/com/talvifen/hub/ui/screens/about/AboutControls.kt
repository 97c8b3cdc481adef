/*
 * Builds the About screen's small controls and size constants: a bordered secondary button, a
 * borderless license row and an external-link glyph drawn on a Canvas. Each clickable control
 * remembers its own interaction source. The hover and pressed states from that source pick its
 * background and border colors. The same source goes to clickable with a null indication, so those
 * color changes are the only press feedback. A focus requester or test tag is attached only when
 * the caller passes one.
 */
package com.talvifen.hub.ui.screens.about

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.HubTokens

internal val AboutBrandMarkSize = 28.dp
/**
 * Corners are one dp rounder than the standard control radius.
 */
internal val AboutBrandMarkRadius = RoundedCornerShape((HubTokens.Radius.control + 1).dp)
internal val AboutLicenseEntryHeight = 40.dp
/**
 * Both dialog limits grow from the support minimum width; for example, a minimum of 400 gives a
 * 640 by 540 dp maximum.
 */
internal val AboutDialogMaxWidth = (HubTokens.About.supportMinWidth + 240).dp
internal val AboutDialogMaxHeight = (HubTokens.About.supportMinWidth + 140).dp

/**
 * A fixed-height, single-line button whose colors follow the enabled, pressed and hovered states.
 */
@Composable
internal fun AboutSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    requester: FocusRequester? = null,
    testTag: String? = null,
) {
    val colors = LocalHubColors.current
    val shape = RoundedCornerShape(HubTokens.Radius.control.dp)
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    // Order sets precedence: disabled beats pressed, and pressed beats hovered. A hovered button
    // and a disabled one share a background but differ in border color.
    val background = when {
        !enabled -> colors.surfaceSunken
        pressed -> colors.accentSoft
        hovered -> colors.surfaceSunken
        else -> colors.surface
    }
    val borderColor = when {
        !enabled -> colors.border
        pressed -> colors.accentPressed
        hovered -> colors.accentHover
        else -> colors.border
    }
    // Clip comes before background so the fill follows the rounded shape. The focus requester sits
    // ahead of the focus ring and clickable. The caller's modifier is applied first, outermost.
    Box(
        modifier = modifier
            .height(HubTokens.Control.buttonHeight.dp)
            .clipShape(shape)
            .background(background)
            .border(1.dp, borderColor, shape)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .hubFocusRing(shape, testTag)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Horizontal padding is on the text, so the clickable box keeps its full width.
        Text(
            text = text,
            color = if (enabled) colors.text else colors.textDisabled,
            fontSize = HubTokens.Font.bodySize.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = HubTokens.SpaceSemantic.insideControlX.dp),
        )
    }
}

/**
 * A link-styled row with no enabled flag, so it always accepts clicks. It is transparent until
 * hovered or pressed.
 */
@Composable
internal fun AboutLicenseEntry(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    testTag: String? = null,
) {
    val colors = LocalHubColors.current
    val shape = RoundedCornerShape(HubTokens.Radius.control.dp)
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    val background = when {
        pressed -> colors.accentSoft
        hovered -> colors.surfaceSunken
        else -> Color.Transparent
    }
    // The border is shown only while hovered or pressed, so the row does not change size between
    // states.
    val borderColor = if (hovered || pressed) colors.border else Color.Transparent
    // Padding comes last, after clickable, so the whole row is the click target and only the
    // left-aligned text is inset.
    Box(
        modifier = modifier
            .height(AboutLicenseEntryHeight)
            .clipShape(shape)
            .background(background)
            .border(1.dp, borderColor, shape)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .hubFocusRing(shape, testTag)
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .padding(horizontal = HubTokens.SpaceSemantic.insideControlX.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = colors.accent,
            fontSize = HubTokens.Font.bodySize.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
internal fun ExternalLinkIcon(modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    // The icon is sized to the first entry of the control icon sizes.
    Canvas(modifier = modifier.size(HubTokens.Control.iconSize[0].dp)) {
        drawExternalLink(colors.accent)
    }
}

/** Draws an outlined box with an arrow leaving its top-right corner. */
private fun DrawScope.drawExternalLink(color: Color) {
    // Every coordinate is a fraction of the shorter side, so the glyph scales with its canvas; at
    // a 20 px side, the box starts at (1.6, 5.6) and is 12.8 px square.
    val stroke = Stroke(width = 1.5.dp.toPx())
    val unit = size.minDimension
    drawRect(
        color = color,
        topLeft = Offset(unit * 0.08f, unit * 0.28f),
        size = androidx.compose.ui.geometry.Size(unit * 0.64f, unit * 0.64f),
        style = stroke,
    )
    // This is the diagonal shaft from inside the box to the top-right point, and the next two
    // lines are the arrowhead arms meeting at that same point.
    drawLine(color, Offset(unit * 0.46f, unit * 0.54f), Offset(unit * 0.92f, unit * 0.08f), stroke.width)
    drawLine(color, Offset(unit * 0.62f, unit * 0.08f), Offset(unit * 0.92f, unit * 0.08f), stroke.width)
    drawLine(color, Offset(unit * 0.92f, unit * 0.08f), Offset(unit * 0.92f, unit * 0.38f), stroke.width)
}

/**
 * Only forwards to clip, and accepts just a RoundedCornerShape.
 */
private fun Modifier.clipShape(shape: RoundedCornerShape): Modifier = clip(shape)
