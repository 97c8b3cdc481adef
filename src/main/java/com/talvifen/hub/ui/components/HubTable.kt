/*
 * Draws a fixed table in Compose: a tinted header of column titles, then rowCount rows whose cells
 * the caller draws through the cell lambda by row and column index. Header and body boxes use the
 * same column weights, so titles line up with their cells. The caller owns selection and clicks:
 * selectedRow picks the highlighted row and onRowClick receives the tapped index.
 */
package com.talvifen.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Simple table with a header row followed by one [Row] per row index, each separated by a
 * one-pixel gridline. All rows are composed eagerly; there is no scrolling or virtualization.
 */
@Composable
fun HubTable(
    columns: List<HubColumn>,
    rowCount: Int,
    modifier: Modifier = Modifier,
    selectedRow: Int? = null,
    onRowClick: ((Int) -> Unit)? = null,
    cell: @Composable (row: Int, column: Int) -> Unit,
) {
    val colors = LocalHubColors.current
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HubDimens.tableHeaderHeight)
                .background(colors.surfaceSunken),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each title box takes its column's weight, matching the body cells, so widths agree
            // between header and rows.
            columns.forEach { column ->
                Box(
                    modifier = Modifier
                        .weight(column.weight)
                        .padding(horizontal = 8.dp),
                ) {
                    Text(
                        text = column.title,
                        color = colors.textSecondary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // A rowCount of zero or less gives an empty range, so only the header is drawn.
        for (rowIndex in 0 until rowCount) {
            // A null selectedRow never equals an index, so no row is highlighted; an index outside
            // the range highlights nothing either.
            val isSelected = selectedRow == rowIndex
            val rowModifier = Modifier
                .fillMaxWidth()
                .height(HubDimens.tableRowHeight)
                .background(if (isSelected) colors.selection else Color.Transparent)
            // Without a callback the row gets a plain Modifier, so it has no click handling at
            // all.
            val clickableModifier = if (onRowClick != null) {
                Modifier.clickable { onRowClick(rowIndex) }
            } else {
                Modifier
            }
            Row(
                modifier = rowModifier.then(clickableModifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weights are relative, so weights 2 and 1 give two thirds and one third of the
                // row width.
                columns.forEachIndexed { columnIndex, column ->
                    Box(
                        modifier = Modifier
                            .weight(column.weight)
                            .padding(horizontal = 8.dp),
                    ) {
                        // Called once per row and column pair, so 4 rows and 3 columns mean 12
                        // calls.
                        cell(rowIndex, columnIndex)
                    }
                }
            }
            // A gridline follows every row, the last one included, but none sits under the header.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.tableGridline),
            )
        }
    }
}
