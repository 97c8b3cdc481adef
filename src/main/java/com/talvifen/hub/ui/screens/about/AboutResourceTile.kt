/*
 * Renders a clickable card for an external resource, with a name and link icon on top and a domain
 * line below. One MutableInteractionSource is shared by the tap detector, which emits press and
 * release interactions, and by the hoverable modifier. The hover and press states collected from
 * it choose the fill and border colors. A pointer tap, an Enter, NumPadEnter or Space key release,
 * and the accessibility click action all call the same onClick. Test tags on the tile, name and
 * domain let tests find each part.
 */
package com.talvifen.hub.ui.screens.about

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

@Composable
fun AboutResourceTile(
    name: String,
    domain: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tileTag: String,
    nameTag: String,
    domainTag: String
) {
    val colors = LocalHubColors.current
    val shape = RoundedCornerShape(HubTokens.Radius.card.dp)
    // Remembered so the same source lasts across recompositions; pointerInput is keyed on it, so
    // the gesture handler restarts only if the source changes.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    // Hover and press share the soft accent fill, so only the border color tells them apart.
    val surface = if (pressed || hovered) colors.accentSoft else colors.surface
    // Pressed is checked first, so a tile that is both hovered and pressed shows accentPressed.
    val border = when {
        pressed -> colors.accentPressed
        hovered -> colors.accentHover
        else -> colors.border
    }

    // Clip comes before background, so the fill is cut to the rounded shape; the border is drawn
    // with the same shape so the two line up.
    Box(
        modifier = modifier
            .heightIn(min = HubTokens.About.linkTileMinHeight.dp)
            .testTag(tileTag)
            .clip(shape)
            .background(surface)
            .border(1.dp, border, shape)
            .pointerInput(interactionSource) {
                // detectTapGestures emits no interactions itself, so onPress emits them by hand to
                // drive the pressed state used for the colors above.
                detectTapGestures(
                    onPress = { offset ->
                        val press = PressInteraction.Press(offset)
                        interactionSource.emit(press)
                        try {
                            // Suspends until the pointer lifts, and throws if the gesture is
                            // cancelled.
                            awaitRelease()
                        } finally {
                            // Emitting Release in finally clears the pressed state even when the
                            // press is cancelled, so the tile cannot stay in its pressed colors.
                            interactionSource.emit(PressInteraction.Release(press))
                        }
                    },
                    onTap = { onClick() }
                )
            }
            .hoverable(interactionSource)
            .hubFocusRing(shape, tileTag)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Spacebar) {
                    // onClick fires only on key up, but key down also returns true and is
                    // consumed, so one key press gives exactly one click and ancestors never see
                    // these keys.
                    if (event.type == KeyEventType.KeyUp) onClick()
                    true
                } else {
                    // Any other key, such as Tab, passes through for focus movement and other
                    // handlers.
                    false
                }
            }
            .semantics {
                role = Role.Button
                // Screen readers announce the description text for the tile.
                contentDescription = description
                // Returning true reports the accessibility click as handled.
                onClick {
                    onClick()
                    true
                }
            }
            .padding(
                horizontal = HubTokens.SpaceSemantic.betweenGroups.dp,
                vertical = HubTokens.Font.bodySize.dp
            )
    ) {
        // With fillMaxSize and SpaceBetween, the domain line sits at the bottom when the minimum
        // height makes the tile taller than its content.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the name only the width left after the spacer and icon, so a
                // long name is cut with an ellipsis and never pushes the icon out.
                Text(
                    text = name,
                    color = colors.text,
                    fontSize = HubTokens.Font.bodySize.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .testTag(nameTag)
                )
                Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
                ExternalLinkIcon()
            }
            // Accent-colored and limited to one line, so a long domain is ellipsized instead of
            // wrapping.
            Text(
                text = domain,
                color = colors.accent,
                fontSize = HubTokens.Font.captionSize.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag(domainTag)
            )
        }
    }
}
