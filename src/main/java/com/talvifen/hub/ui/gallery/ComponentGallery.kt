/*
 * Renders a scrollable developer gallery that lays out the Hub component library in realistic
 * examples, with each interactive control wired to state held in this function. ComponentGallery
 * keeps seven values created with remember, so they survive recomposition but reset when the
 * gallery leaves composition. Controls write to that state through their callbacks, and the new
 * values flow back in as their displayed selection. The dialog, drawer and bottom sheet sit
 * outside the scrolling Column; buttons set their flags, and their dismiss callbacks clear them.
 */
package com.talvifen.hub.ui.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.components.HubBadge
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubChartFrame
import com.talvifen.hub.ui.components.HubColumn
import com.talvifen.hub.ui.components.HubDialog
import com.talvifen.hub.ui.components.HubDrawer
import com.talvifen.hub.ui.components.HubBottomSheet
import com.talvifen.hub.ui.components.HubDropdown
import com.talvifen.hub.ui.components.HubEmptyState
import com.talvifen.hub.ui.components.HubSectionHeader
import com.talvifen.hub.ui.components.HubSegmented
import com.talvifen.hub.ui.components.HubStatTile
import com.talvifen.hub.ui.components.HubStepper
import com.talvifen.hub.ui.components.HubTable
import com.talvifen.hub.ui.components.HubToggle
import com.talvifen.hub.ui.components.drawHubPlayhead
import com.talvifen.hub.ui.components.drawHubTimelineSegment
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * 内部组件展览，开发调试用。
 *
 * 它把 Hub 组件库里的各个组件按业务语境摆开。
 */
@Composable
fun ComponentGallery() {
    // Theme colours are read once from LocalHubColors and passed to the badges, text and chart
    // drawing helpers below.
    val hub = LocalHubColors.current
    var interlock by remember { mutableStateOf(true) }
    var rate by remember { mutableStateOf(1) }
    var vPick by remember { mutableStateOf("on") }
    // dropdownPick and vPick hold option keys such as "b" and "on", not display labels, and start
    // on keys that appear in the option lists below.
    var dropdownPick by remember { mutableStateOf("b") }
    var showDialog by remember { mutableStateOf(false) }
    var showDrawer by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the 24 dp padding lies inside the scrolled content
    // and scrolls with it instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ── 按钮 ──
        HubSectionHeader("按钮")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            HubButton("主要", onClick = {})
            HubButton("次要", onClick = {}, variant = HubButtonVariant.Secondary)
            HubButton("文本", onClick = {}, variant = HubButtonVariant.Text)
            HubButton("危险", onClick = {}, variant = HubButtonVariant.Danger)
            HubButton("禁用", onClick = {}, enabled = false)
        }
        // ── 控件 ──
        HubSectionHeader("控件")
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            HubDropdown(
                selected = dropdownPick,
                options = listOf("a" to "选项 A", "b" to "选项 B"),
                onSelect = { dropdownPick = it },
                label = "选择",
            )
            // Whatever Int the stepper reports is added to rate, so reporting 1 from the starting
            // value 1 gives 2; rate is not clamped here.
            HubStepper(rate.toString()) { rate += it }
            HubSegmented(
                selected = vPick,
                onSelect = { vPick = it },
                options = listOf("on" to "相对", "zero" to "零点"),
            )
            HubBadge("在线", hub.success)
            HubBadge("离线", hub.textDisabled)
        }
        HubToggle(checked = interlock, onCheckedChange = { interlock = it }, label = "互锁")

        // ── 统计贴片 ──
        HubSectionHeader("统计")
        Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
            // Each tile takes label, value and unit strings; the range tile passes an empty unit
            // because its value text already ends in V.
            HubStatTile("总功率", "1.430", "W")
            HubStatTile("总电流", "0.287", "A")
            HubStatTile("测量范围", "0–5 V", "")
        }

        // ── 表格 ──
        HubSectionHeader("表格")
        // Cells are requested by (row, col). The lambda builds a four-item list for the row and
        // indexes it with col, so there must be exactly as many columns as list items. The plan
        // column gets weight 2f. Row 0 yields "计划 1", "按日", "运行中", "暂停"; row 1 shows "暂停" in the
        // status column because 1 % 2 is not 0.
        HubTable(
            columns = listOf(
                HubColumn("计划", 2f),
                HubColumn("类型"),
                HubColumn("状态"),
                HubColumn("操作"),
            ),
            rowCount = 4,
            selectedRow = 1,
            onRowClick = {},
        ) { row, col ->
            Text(
                listOf("计划 ${row + 1}", "按日", if (row % 2 == 0) "运行中" else "暂停", "暂停")[col],
                color = hub.text, fontSize = HubTokens.Font.captionSize.sp,
            )
        }

        // ── 空状态 ──
        HubSectionHeader("反馈")
        HubEmptyState(
            title = "本次会话还没有样本",
            description = "采样值会按当前间隔写入 CSV。开始前可调整间隔与保存位置。",
            content = {
                Text("▶ 开始采样", color = hub.primaryText, fontSize = HubTokens.Font.captionSize.sp)
            },
        )

        // ── 弹层（按钮只负责触发，真正弹出的是承载容器） ──
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            HubButton("打开对话框", onClick = { showDialog = true }, variant = HubButtonVariant.Secondary)
            HubButton("侧边抽屉", onClick = { showDrawer = true }, variant = HubButtonVariant.Secondary)
            HubButton("底部抽屉", onClick = { showSheet = true }, variant = HubButtonVariant.Secondary)
        }

        // ── 波形 / 时间轴基元 ──
        HubSectionHeader("波形 / 时间轴基元")
        // The drawing lambda works in pixels taken from size, so every position below scales with
        // the frame's width and its fixed 120 dp height.
        HubChartFrame(
            columns = 10,
            rows = 4,
            modifier = Modifier.fillMaxWidth().height(120.dp),
        ) {
            // Positions are fractions of the canvas. On a 400 by 120 px area, the first segment
            // spans x 40 to 140 and y 24 to 96. The second spans x 160 to 240 with the flag false.
            // The playhead is drawn at x 280.
            drawHubTimelineSegment(0.1f * size.width, 0.35f * size.width, size.height * 0.2f, size.height * 0.8f, true, hub)
            drawHubTimelineSegment(0.40f * size.width, 0.60f * size.width, size.height * 0.2f, size.height * 0.8f, false, hub)
            drawHubPlayhead(0.7f * size.width, hub)
        }
    }

    // ── 弹层：由上面的按钮切换显隐 ──
    if (showDialog) {
        // The dialog is composed only while showDialog is true; confirm and dismiss both just
        // clear the flag.
        HubDialog(
            title = "恢复出厂设置",
            text = "此操作会清除设备上的用户参数，且无法撤销。",
            confirmText = "确认",
            dismissLabel = "取消",
            onConfirm = { showDialog = false },
            onDismiss = { showDialog = false },
        )
    }
    // The drawer and sheet stay in composition and receive the flag as visible, so showing and
    // hiding them is left to those components.
    HubDrawer(visible = showDrawer, onDismiss = { showDrawer = false }) {
        HubSectionHeader("方案库")
        Text("内置方案 / 我的方案 / 最近使用", color = hub.textSecondary, modifier = Modifier.padding(16.dp))
    }
    HubBottomSheet(visible = showSheet, onDismiss = { showSheet = false }) {
        HubSectionHeader("片段详情")
        Text("通道 CH1 · 通电 · 10.0 s", color = hub.textSecondary, modifier = Modifier.padding(16.dp))
    }
}
