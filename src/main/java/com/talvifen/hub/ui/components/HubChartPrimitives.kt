/*
 * Chart drawing helpers: HubChartFrame paints the surface and a minor grid, then runs the caller's
 * block, where the timeline-segment and playhead extensions draw on top with the same HubColors.
 */
package com.talvifen.hub.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.LocalHubColors

@Composable
fun HubChartFrame(
    columns: Int,
    rows: Int,
    modifier: Modifier = Modifier,
    content: DrawScope.() -> Unit,
) {
    val hub = LocalHubColors.current
    Canvas(modifier) {
        drawRect(hub.waveSurface)
        // The inclusive range draws columns + 1 lines, covering both edges; with columns = 4 and
        // width 400 the lines fall at 0, 100, 200, 300 and 400.
        for (i in 0..columns) {
            val x = i * size.width / columns
            drawLine(hub.gridMinor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
        }
        for (i in 0..rows) {
            val y = i * size.height / rows
            drawLine(hub.gridMinor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        }
        // Runs last so the caller's drawing sits above the grid.
        content()
    }
}

fun DrawScope.drawHubTimelineSegment(x0: Float, x1: Float, y0: Float, y1: Float, on: Boolean, hub: HubColors) {
    val fill = if (on) hub.timelineOnFill else hub.timelineOffFill
    val border = if (on) hub.timelineOnBorder else hub.timelineOffBorder
    drawRect(fill, Offset(x0, y0), Size(x1 - x0, y1 - y0))
    if (on) {
        drawRect(
            border,
            Offset(x0, y0),
            Size(x1 - x0, y1 - y0),
            style = Stroke(width = 1.dp.toPx()),
        )
    } else {
        // Off segments get dashed top and bottom edges: a 6 dp dash then a 6 dp gap, with the
        // final dash clipped at x1; nothing is dashed when x1 <= x0.
        val step = 6.dp.toPx()
        var x = x0
        while (x < x1) {
            drawLine(border, Offset(x, y0), Offset((x + step).coerceAtMost(x1), y0), strokeWidth = 1.dp.toPx())
            drawLine(border, Offset(x, y1), Offset((x + step).coerceAtMost(x1), y1), strokeWidth = 1.dp.toPx())
            x += step * 2
        }
    }
}

fun DrawScope.drawHubPlayhead(x: Float, hub: HubColors) {
    drawLine(hub.playhead, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
}
