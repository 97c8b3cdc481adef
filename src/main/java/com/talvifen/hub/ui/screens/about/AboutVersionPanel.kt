/*
 * Draws a titled card with the app version, a check-for-updates button with a status line under
 * it, and an entry that opens the license screen. The caller owns all state. It passes the current
 * AboutUpdateState down and receives taps through onCheckUpdates and onOpenLicense, so nothing
 * here keeps state between recompositions. AboutVersionPanel uses the compact flag to choose a
 * stacked card or a FlowRow card that wraps on narrow widths. Both cards build from the same
 * helpers for the status text, the divider and the license entry.
 */
package com.talvifen.hub.ui.screens.about

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Each call composes only one of the two surfaces, so the shared test tags and
 * licenseFocusRequester belong to a single node at a time. Flipping compact swaps the whole
 * surface, and the requester is then attached to the new license entry.
 */
@Composable
internal fun AboutVersionPanel(
    updateState: AboutUpdateState,
    onCheckUpdates: () -> Unit,
    onOpenLicense: () -> Unit,
    licenseFocusRequester: FocusRequester,
    compact: Boolean = false,
    modifier: Modifier = Modifier
) {
    val colors = LocalHubColors.current
    // The caller's modifier is applied before fillMaxWidth, so any width limit the caller sets
    // still bounds the panel, and the column fills only the space left inside it.
    Column(modifier.fillMaxWidth()) {
        Text(
            aboutText("AboutPage.kd4e68a0e"),
            Modifier.testTag("about-meta-title"),
            color = colors.text,
            fontSize = HubTokens.Font.sectionTitleSize.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The gap under the title follows the layout: the same-group token in compact mode and the
        // between-groups dimension otherwise, matching the spacing each surface uses inside.
        Spacer(Modifier.height(if (compact) HubTokens.SpaceSemantic.betweenSameGroup.dp else HubDimens.betweenGroups))
        if (compact) {
            CompactVersionSurface(updateState, onCheckUpdates, onOpenLicense, licenseFocusRequester)
        } else {
            VersionSurface(updateState, onCheckUpdates, onOpenLicense, licenseFocusRequester)
        }
    }
}

@Composable
/**
 * 버전 정보 카드.
 * 두 그룹(버전+업데이트 / 라이선스)과 구분선을 하나의 카드로 묶는다.
 */
private fun VersionSurface(
    updateState: AboutUpdateState,
    onCheckUpdates: () -> Unit,
    onOpenLicense: () -> Unit,
    licenseFocusRequester: FocusRequester
) {
    val colors = LocalHubColors.current
    val shape = RoundedCornerShape(HubTokens.Radius.card.dp)
    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // shape, the border reuses the same shape, and padding comes last so the children sit inside
    // the border. spacedBy puts the same gap between each of the four children, the divider
    // included.
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("about-version-surface")
            .widthIn(min = HubTokens.About.supportMinWidth.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .padding(HubDimens.betweenGroups),
        verticalArrangement = Arrangement.spacedBy(HubDimens.betweenGroups)
    ) {
        VersionGroup()
        UpdateGroup(updateState, onCheckUpdates)
        VersionDivider()
        LicenseGroup(onOpenLicense, licenseFocusRequester)
    }
}

@Composable
/**
 * 컴팩트 모드용 버전 정보 카드. 버전/업데이트/라이선스를 한 카드에 세로로 합성한다.
 */
private fun CompactVersionSurface(
    updateState: AboutUpdateState,
    onCheckUpdates: () -> Unit,
    onOpenLicense: () -> Unit,
    licenseFocusRequester: FocusRequester
) {
    val colors = LocalHubColors.current
    val shape = RoundedCornerShape(HubTokens.Radius.card.dp)
    // Unlike VersionSurface, this card has no minimum width and no spacedBy. Its gaps are explicit
    // Spacers, so the row-to-status gap can be tighter than the gaps around the divider.
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("about-version-surface")
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .padding(HubTokens.SpaceSemantic.insideControlX.dp)
    ) {
        // The status text is kept out of the FlowRow and spans the full width below it, so a long
        // status message never forces the button onto another line.
        CompactVersionRow(updateState, onCheckUpdates)
        Spacer(Modifier.height(HubTokens.space[1].dp))
        UpdateStatusText(updateState, Modifier.fillMaxWidth())
        Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        VersionDivider()
        Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        CompactLicenseRow(onOpenLicense, licenseFocusRequester)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
/**
 * 버전 값과 업데이트 CTA를 FlowRow 한 묶음으로 배치한다.
 * 좁은 폭에서는 버튼이 먼저 줄바꿈되어 텍스트 수직 분할을 피한다.
 */
private fun CompactVersionRow(updateState: AboutUpdateState, onCheckUpdates: () -> Unit) {
    val colors = LocalHubColors.current
    // If the caption and value fit on one line but the button does not, the button alone drops to
    // a second line, separated from the first by space[1] vertically.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalArrangement = Arrangement.spacedBy(HubTokens.space[1].dp)
    ) {
        // Each label gets the button's height as its minimum height and is centered in it, so
        // caption and value line up with the button's middle when they share a line.
        CompactRowLabel {
            Text(
                aboutText("AboutPage.k46e66f63"),
                Modifier.testTag("about-version-caption"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
        CompactRowLabel {
            Text(
                "v1.0",
                Modifier.testTag("about-version-value"),
                color = colors.text,
                fontSize = HubTokens.Font.sectionTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
        // The button is disabled only while the state is Checking, so a second check cannot start
        // until the state leaves Checking.
        AboutSecondaryButton(
            aboutText("AboutPage.k0993cb8d"),
            onCheckUpdates,
            enabled = updateState != AboutUpdateState.Checking,
            testTag = "about-check-update"
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
/**
 * 라이선스 캡션과 열기 엔트리를 FlowRow 한 묶음으로 배치한다.
 * 폭이 부족하면 엔트리가 다음 줄로 넘어간다.
 */
private fun CompactLicenseRow(onOpenLicense: () -> Unit, licenseFocusRequester: FocusRequester) {
    val colors = LocalHubColors.current
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalArrangement = Arrangement.spacedBy(HubTokens.space[1].dp)
    ) {
        // The caption box takes AboutLicenseEntryHeight as its minimum, not the button height, so
        // it centers against the license entry it sits beside.
        Box(Modifier.heightIn(min = AboutLicenseEntryHeight), contentAlignment = Alignment.Center) {
            Text(
                aboutText("AboutPage.k78776e4d"),
                Modifier.testTag("about-license-caption"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
        // Without fillMaxWidth the entry keeps its natural width, so it can share the caption's
        // line and wraps only when both do not fit.
        AboutLicenseEntry(
            text = aboutText("AboutPage.kd0fe0d2e"),
            onClick = onOpenLicense,
            requester = licenseFocusRequester,
            testTag = "about-license-entry"
        )
    }
}

@Composable
/**
 * 버튼 높이에 맞춰 라벨을 세로 가운데 정렬하는 슬롯.
 */
private fun CompactRowLabel(content: @Composable () -> Unit) {
    // heightIn sets only a minimum, so a label taller than the button, such as under large font
    // scaling, still grows instead of being clipped.
    Box(Modifier.heightIn(min = HubTokens.Control.buttonHeight.dp), contentAlignment = Alignment.Center) {
        content()
    }
}

@Composable
/**
 * 버전 라벨/값. 캡션을 작게, 버전 번호를 눈에 띄게 배치한다.
 */
private fun VersionGroup() {
    val colors = LocalHubColors.current
    Column {
        Text(
            aboutText("AboutPage.k46e66f63"),
            Modifier.testTag("about-version-caption"),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(4.dp))
        // maxLines = 1 keeps the version value on one line. The caption above it has no such limit
        // in this layout, while the compact row limits both.
        Text(
            "v1.0",
            Modifier.testTag("about-version-value"),
            color = colors.text,
            fontSize = HubTokens.Font.sectionTitleSize.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
/**
 * 업데이트 동작(버튼)과 결과(상태 텍스트)를 세로로 묶는다.
 */
private fun UpdateGroup(updateState: AboutUpdateState, onCheckUpdates: () -> Unit) {
    Column {
        // Here the button fills the card width and sits above the status text, instead of sharing
        // a line with the labels as in the compact row.
        AboutSecondaryButton(
            aboutText("AboutPage.k0993cb8d"),
            onCheckUpdates,
            Modifier.fillMaxWidth(),
            updateState != AboutUpdateState.Checking,
            testTag = "about-check-update"
        )
        Spacer(Modifier.height(HubDimens.betweenSameGroup))
        UpdateStatusText(updateState)
    }
}

@Composable
/**
 * 업데이트 결과 상태 텍스트. 상태별 의미 색을 적용하고, 변경 시 보조기기에 공지한다.
 */
private fun UpdateStatusText(updateState: AboutUpdateState, modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    // The when is an expression, so it must cover every AboutUpdateState value, and a new state
    // will not compile until it gets a color here. Idle and Checking share the secondary text
    // color; only UpToDate and Failed get the success and error colors.
    val statusColor = when (updateState) {
        AboutUpdateState.UpToDate -> colors.successText
        AboutUpdateState.Failed -> colors.errorText
        AboutUpdateState.Idle, AboutUpdateState.Checking -> colors.textSecondary
    }
    // The message key also comes from the state, through aboutStatusKey, so the color and the text
    // always change together on recomposition.
    val statusText = aboutText(aboutStatusKey(updateState))
    // The minimum height keeps a short message from shrinking the row. The polite live region lets
    // a screen reader announce the new text, for example on a move from Checking to Failed,
    // without cutting off what it is already reading.
    Text(
        statusText,
        modifier
            .heightIn(min = HubTokens.Control.buttonHeightComfortable.dp)
            .testTag("about-update-status")
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = statusColor,
        fontSize = HubTokens.Font.captionSize.sp,
        fontWeight = FontWeight.Normal
    )
}

@Composable
/**
 * 버전 그룹과 라이선스 그룹을 가르는 구분선.
 */
private fun VersionDivider() {
    val colors = LocalHubColors.current
    // A 1 dp tall Spacer with a background draws the line; it has no content or click handling, so
    // it takes no focus.
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.border)
            .testTag("about-divider")
    )
}

@Composable
/**
 * 라이선스 캡션과 열기 엔트리. 외부 목록 행이 아닌 카드 최하단 액션으로 배치한다.
 */
private fun LicenseGroup(onOpenLicense: () -> Unit, licenseFocusRequester: FocusRequester) {
    val colors = LocalHubColors.current
    Column {
        Text(
            aboutText("AboutPage.k78776e4d"),
            Modifier.testTag("about-license-caption"),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(HubDimens.betweenSameGroup))
        // licenseFocusRequester is attached to this entry so callers can move focus to it. Calling
        // requestFocus on a FocusRequester that is not attached to any composed node throws in
        // Compose, so it only works while this group is on screen.
        AboutLicenseEntry(
            text = aboutText("AboutPage.kd0fe0d2e"),
            onClick = onOpenLicense,
            modifier = Modifier.fillMaxWidth(),
            requester = licenseFocusRequester,
            testTag = "about-license-entry"
        )
    }
}
