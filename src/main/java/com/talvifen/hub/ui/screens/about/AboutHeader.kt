/*
 * Renders the About screen's brand header from one flag: the wide branch places the mark, app name
 * and tagline as children of a FlowRow, while the narrow branch stacks an eyebrow line, then a row
 * holding the mark and name, then the tagline. Both branches share the three private composables,
 * which take an optional modifier so the wide branch can pass vertical centering while the narrow
 * branch uses defaults. Colors come from LocalHubColors and sizes from HubTokens, and each element
 * carries a test tag.
 */
package com.talvifen.hub.ui.screens.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * About 页品牌头部。
 *
 * 宽布局时品牌标记、应用名与标语在一行内排布；窄布局时按单列依次显示。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AboutHeader(
    wide: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // FlowRow moves children to a new line when they don't fit, so on a wide but still cramped
    // width the tagline can drop below instead of being squeezed. The vertical spacing applies
    // only between wrapped lines.
    if (wide) {
        FlowRow(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.insideControlX.dp),
            verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        ) {
            // align(CenterVertically) centers each child within its flow line, so the fixed-size
            // mark and the single-line texts share a midline.
            AboutBrandMark(modifier = Modifier.align(Alignment.CenterVertically))
            AboutAppName(modifier = Modifier.align(Alignment.CenterVertically))
            AboutTagline(modifier = Modifier.align(Alignment.CenterVertically))
        }
    } else {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The eyebrow text exists only in the narrow branch; the wide branch shows none.
            Text(
                text = aboutText("AboutPage.k06719185"),
                modifier = Modifier.testTag("about-eyebrow"),
                color = LocalHubColors.current.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(
                Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            )
            // Even in the narrow layout, the mark and name share a row, so only the eyebrow and
            // tagline take their own lines.
            Row(verticalAlignment = Alignment.CenterVertically) {
                AboutBrandMark()
                Spacer(
                    Modifier.width(HubTokens.SpaceSemantic.insideControlX.dp),
                )
                AboutAppName()
            }
            Spacer(
                Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            )
            AboutTagline()
        }
    }
}

@Composable
private fun AboutBrandMark(modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    // Size is applied before clip and background so both use the fixed box, and clip comes before
    // background so the accent fill takes the clipped shape.
    Box(
        modifier = modifier
            .size(AboutBrandMarkSize)
            .clip(AboutBrandMarkRadius)
            .background(colors.accent)
            .testTag("about-brand-mark"),
        contentAlignment = Alignment.Center,
    ) {
        // An empty clearAndSetSemantics block removes this letter from the accessibility tree, so
        // screen readers skip it.
        Text(
            text = "W",
            modifier = Modifier.clearAndSetSemantics { },
            color = colors.primaryText,
            fontSize = HubTokens.Font.sectionTitleSize.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
private fun AboutAppName(modifier: Modifier = Modifier) {
    // One line with ellipsis keeps a long name from growing taller.
    Text(
        text = "TalvifenUSBHub Pro",
        modifier = modifier.testTag("about-app-name"),
        color = LocalHubColors.current.text,
        fontSize = HubTokens.Font.pageTitleSize.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun AboutTagline(modifier: Modifier = Modifier) {
    // With no maxLines, the tagline may wrap over several lines, unlike the name and the eyebrow.
    Text(
        text = aboutText("AboutPage.k4f33c721"),
        modifier = modifier.testTag("about-tagline"),
        color = LocalHubColors.current.textSecondary,
        fontSize = HubTokens.Font.bodySize.sp,
        fontWeight = FontWeight.Normal,
    )
}
