package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/** Карточка с рамкой: шапка с заголовком и необязательным trailing-элементом, ниже — содержимое. */
@Composable
private fun DetailsCard(
    title: String,
    modifier: Modifier = Modifier,
    trailingHeight: Dp = 20.dp,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val colors = LocalHubColors.current
    // Background and border use the same rounded shape so fill and outline corners match. Both
    // come before padding, so they cover the whole card while the 4.dp inset applies only to the
    // content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(HubTokens.Radius.card.dp))
            .border(1.dp, colors.border, RoundedCornerShape(HubTokens.Radius.card.dp))
            .padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Шапка: заголовок + trailing справа, по центру по вертикали
        Row(
            modifier = Modifier.fillMaxWidth().height(trailingHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f) the title gets only the width left after trailing is measured. The
            // row height is fixed to trailingHeight, so taller titles are limited to that height.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colors.text,
                fontSize = HubTokens.Font.sectionTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // When trailing is null nothing is placed and the title spans the full row.
            trailing?.invoke()
        }
        content()
    }
}
