/*
 * Renders a bordered detail panel for one scheduled task, or a centred placeholder when no task is
 * given. ScheduleInspector turns the task, its phase and the current instant into display strings
 * through ScheduleFormatting. It lays them out in a local InspectorCard built from KeyValue pairs,
 * then adds InspectorActionRow, whose three controls hand the same task back to onToggle, onEdit
 * and onDelete. The window envelope and the wideShort flag decide whether the actions scroll with
 * the card or stay pinned below it. Button heights follow the system font scale.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopTextFor
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope
import java.time.Instant

/**
 * Label/value pair shown in the inspector.
 */
@Composable
internal fun KeyValue(
    label: String,
    value: String,
) {
    val colors = LocalHubColors.current
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The label uses the secondary colour with scheduleTextStyle(0, Normal), and the value
        // uses the primary colour with scheduleTextStyle(1, Normal). The rule block inside
        // ScheduleInspector repeats this same styling inline.
        Text(
            text = label,
            color = colors.textSecondary,
            style = scheduleTextStyle(0, FontWeight.Normal),
        )
        Text(
            text = value,
            color = colors.text,
            style = scheduleTextStyle(1, FontWeight.Normal),
        )
    }
}

/**
 * The modifier goes on the outer Surface, with the inspector test tag appended to it. phase feeds
 * both the status and the next-action text, while now is used only for the next-action text.
 * devices and tags are only used to resolve display names for the plan text.
 */
@Composable
fun ScheduleInspector(
    task: ScheduledTask?,
    phase: PhaseInfo?,
    now: Instant,
    lang: AppLanguage,
    devices: DeviceManager,
    tags: TagDatabase,
    wideShort: Boolean = false,
    onToggle: (ScheduledTask) -> Unit,
    onEdit: (ScheduledTask) -> Unit,
    onDelete: (ScheduledTask) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current

    Surface(
        modifier = modifier.testTag("schedule-inspector"),
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        // The labelled return leaves only the Surface content lambda. The placeholder therefore
        // still gets the card shape, surface colour and border.
        if (task == null) {
            EmptyInspector(lang)
            return@Surface
        }

        val status = ScheduleFormatting.statusOf(task, phase, lang)
        // deviceById can yield null, which is handled with a safe call. In that case planText
        // receives a null device name instead of the composable failing.
        val device = devices.deviceById(task.deviceId)
        val planText =
            ScheduleFormatting.planText(
                task,
                device?.displayName(),
                channelName(tags, task),
            )
        val typeText = ScheduleFormatting.typeText(task.type, lang)
        val nextText = ScheduleFormatting.nextActionText(task, phase, now, lang)
        val ruleText = ScheduleFormatting.ruleText(task, lang)
        // This is a plain string comparison against the task state. When it is true, the toggle
        // button is disabled and shows its completed label instead of a pause or resume label.
        val done = task.state == "done"
        val windowEnvelope = LocalWindowEnvelope.current
        // When the envelope is COMPACT, or the caller passes wideShort, the actions are pinned
        // below a scrolling card. Otherwise the card and the actions scroll together in one
        // column.
        val stackActions = windowEnvelope == WindowEnvelope.COMPACT || wideShort

        // This is declared as a ColumnScope extension so both layout branches can call it inside
        // their own Column. It emits no spacing of its own, so the gaps between its children come
        // from the caller's spacedBy(12.dp). It captures the strings computed above, so they are
        // derived only once per composition.
        @Composable
        fun ColumnScope.InspectorCard() {
            Text(
                text = desktopTextFor("当前计划", lang),
                modifier = Modifier.testTag("inspector-title"),
                color = colors.text,
                style = scheduleTextStyle(3, FontWeight.SemiBold),
            )
            Text(
                text = planText,
                modifier = Modifier.testTag("inspector-plan"),
                color = colors.text,
                style = scheduleTextStyle(2, FontWeight.SemiBold),
            )
            // The dot and the status text both take statusColor(status.tone), so the tone shows in
            // both the marker and the wording.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(8.dp)
                        .background(statusColor(status.tone), CircleShape),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = status.text,
                    modifier = Modifier.testTag("inspector-status"),
                    color = statusColor(status.tone),
                    style = scheduleTextStyle(1, FontWeight.Medium),
                )
            }

            // This is a full-width 1dp divider drawn with the border colour. It separates the
            // headline and status from the detail rows.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.border),
            )

            // This row reuses planText, so the same plan string appears both as the headline and
            // as this row's value.
            KeyValue(desktopTextFor("目标通道", lang), planText)
            KeyValue(desktopTextFor("类型", lang), typeText)
            KeyValue(desktopTextFor("下次动作", lang), nextText)

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = desktopTextFor("规则", lang),
                    color = colors.textSecondary,
                    style = scheduleTextStyle(0, FontWeight.Normal),
                )
                Text(
                    text = ruleText,
                    color = colors.text,
                    style = scheduleTextStyle(1, FontWeight.Normal),
                )
            }
        }

        // The outer Column fills the surface, and the weight(1f) Box takes whatever height is left
        // after the action row is measured. The card therefore scrolls inside that space while the
        // buttons stay visible. navigationBarsPadding keeps the row clear of the system navigation
        // bar. wide = true gives all three controls equal weight.
        if (stackActions) {
            Column(Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        InspectorCard()
                    }
                }
                InspectorActionRow(
                    task = task,
                    done = done,
                    lang = lang,
                    onToggle = onToggle,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .navigationBarsPadding(),
                    wide = true,
                )
            }
        } else {
            // Here the card and the buttons share one scroll, so on a short panel the buttons can
            // scroll out of view. wide keeps its default of false, so only the toggle button is
            // weighted, and edit and delete take their natural width.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                InspectorCard()
                // This spacer adds to the 12dp arrangement gap on each side, so about 40dp
                // separates the rule block from the buttons.
                Spacer(Modifier.height(16.dp))
                InspectorActionRow(
                    task = task,
                    done = done,
                    lang = lang,
                    onToggle = onToggle,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Lays out three controls in one row: a primary toggle, a secondary edit button and a delete text
 * button. Every callback receives the same task object. wide decides whether edit and delete also
 * take a weighted share of the width.
 */
@Composable
private fun InspectorActionRow(
    task: ScheduledTask,
    done: Boolean,
    lang: AppLanguage,
    wide: Boolean = false,
    modifier: Modifier = Modifier,
    onToggle: (ScheduledTask) -> Unit,
    onEdit: (ScheduledTask) -> Unit,
    onDelete: (ScheduledTask) -> Unit,
) {
    val colors = LocalHubColors.current
    val density = LocalDensity.current
    // This is only true when fontScale is strictly above 1. At exactly 1.0 the fixed token heights
    // are used.
    val largeFont = LocalConfiguration.current.fontScale > 1f
    val baseActionHeight = HubTokens.Control.buttonHeight.dp
    // With enlarged fonts the buttons grow with the line height instead of using a fixed height.
    val tallActionHeight =
        if (largeFont) {
            // toDp applies the current font scale, and the 16dp adds vertical room around the
            // text. For instance, under linear scaling a 21sp line at font scale 1.3 becomes about
            // 27dp, which gives roughly 43dp in total.
            with(density) { (HubTokens.Font.sizeScale[2] * HubTokens.Font.lineHeightRatio).sp.toDp() + 16.dp }
        } else {
            baseActionHeight
        }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Completion takes precedence over enabled, so a done task always shows the completed
        // label. It is also disabled, so onToggle cannot fire for it. At normal font sizes this
        // button uses buttonHeightComfortable, while the other two controls use baseActionHeight.
        HubButton(
            text =
                if (done) {
                    desktopTextFor("已完成", lang)
                } else if (task.enabled) {
                    desktopTextFor("暂停", lang)
                } else {
                    desktopTextFor("恢复", lang)
                },
            onClick = { onToggle(task) },
            modifier = Modifier.weight(1f).scheduleFocusRing().testTag("inspector-toggle"),
            enabled = !done,
            height =
                if (largeFont) {
                    tallActionHeight
                } else {
                    HubTokens.Control.buttonHeightComfortable.dp
                },
            contentPadding = PaddingValues(horizontal = 24.dp),
        )
        // This button is weighted only in the wide layout. Otherwise it wraps its content and the
        // toggle button absorbs the remaining width.
        HubButton(
            text = desktopTextFor("编辑", lang),
            onClick = { onEdit(task) },
            variant = HubButtonVariant.Secondary,
            modifier =
                (
                    if (wide) {
                        Modifier.weight(1f)
                    } else {
                        Modifier
                    }
                ).scheduleFocusRing().testTag("inspector-edit"),
            height =
                if (largeFont) {
                    tallActionHeight
                } else {
                    baseActionHeight
                },
            contentPadding = PaddingValues(horizontal = 24.dp),
        )
        // With large fonts, heightIn sets only a minimum so the text can make the button taller.
        // Otherwise the height is fixed to match the edit button. The weight is applied before the
        // height, then the focus ring and the test tag. The error text colour marks this as the
        // destructive action.
        TextButton(
            onClick = { onDelete(task) },
            modifier =
                (if (wide) Modifier.weight(1f) else Modifier).then(
                    if (largeFont) {
                        Modifier.heightIn(min = tallActionHeight)
                    } else {
                        Modifier.height(baseActionHeight)
                    },
                ).scheduleFocusRing().testTag("inspector-delete"),
            colors =
                ButtonDefaults.textButtonColors(
                    contentColor = colors.errorText,
                ),
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) {
            Text(text = desktopTextFor("删除", lang), style = scheduleTextStyle(1, FontWeight.Medium))
        }
    }
}

/**
 * This placeholder fills the whole surface and centres its content both ways. It is shown only
 * when ScheduleInspector receives a null task.
 */
@Composable
private fun EmptyInspector(lang: AppLanguage) {
    val colors = LocalHubColors.current
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph is drawn in the disabled colour with the largest style step in this file, so
        // it reads as a muted mark above the message text.
        Text("◎", color = colors.textDisabled, style = scheduleTextStyle(5, FontWeight.Normal))
        Spacer(Modifier.height(8.dp))
        Text(desktopTextFor("未选择计划", lang), color = colors.text, style = scheduleTextStyle(2, FontWeight.Medium))
        Spacer(Modifier.height(4.dp))
        Text(
            desktopTextFor("在左侧选择一条计划查看详情", lang),
            color = colors.textSecondary,
            style = scheduleTextStyle(0, FontWeight.Normal),
        )
    }
}
