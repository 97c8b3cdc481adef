/*
 * Draws gradient strips over the edges of a scrolling area to hint that more content lies beyond
 * them. The two flags pick which edges get a strip, and the axis flag picks left and right strips
 * or top and bottom strips. Each strip blends between the given color and transparent, and test
 * tags let tests check which strips are present.
 */
package com.talvifen.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.HubTokens

/**
 * When both flags are false the outer Box draws nothing; the same two tags are used on either
 * axis.
 */
@Composable
fun HubScrollEdgeFade(
    hasStart: Boolean,
    hasEnd: Boolean,
    horizontal: Boolean,
    color: Color,
    startTag: String,
    endTag: String,
    modifier: Modifier = Modifier,
    fadeWidth: Int = HubTokens.SpaceSemantic.betweenGroups,
) {
    // The Int is read as dp and sets strip thickness across the scroll axis: width when
    // horizontal, height when vertical.
    val fadeSize = fadeWidth.dp
    // The strips fill this Box's height or width, so its extent comes from the caller's modifier
    // and the incoming constraints.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (horizontal) {
            if (hasStart) {
                // The gradient's first color is the solid one, so the strip is opaque where the
                // brush begins and clear where it ends.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .width(fadeSize)
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(color, Color.Transparent),
                            ),
                        )
                        .testTag(startTag),
                )
            }
            if (hasEnd) {
                // The color order is reversed here, so the solid color sits at the far end of the
                // brush.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(fadeSize)
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(Color.Transparent, color),
                            ),
                        )
                        .testTag(endTag),
                )
            }
        } else {
            if (hasStart) {
                // This strip is pinned to the top, solid at the top and transparent at its lower
                // edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(fadeSize)
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(color, Color.Transparent),
                            ),
                        )
                        .testTag(startTag),
                )
            }
            if (hasEnd) {
                // This strip is pinned to the bottom, transparent at its top and solid at the
                // bottom edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(fadeSize)
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, color),
                            ),
                        )
                        .testTag(endTag),
                )
            }
        }
    }
}
