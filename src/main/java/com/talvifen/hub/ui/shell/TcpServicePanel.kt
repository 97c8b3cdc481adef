/*
 * Shows a dialog with the TCP service address, the discovery send status of each network
 * interface, and a choice between RTU-over-TCP and MBAP framing. The panel keeps no state of its
 * own. The caller supplies the address, the interface list and the current framing. A button click
 * only reports the chosen framing through onSelectFraming, and the highlight moves only when the
 * caller passes the new value back in. Each interface is drawn by InterfaceStatusRow, which turns
 * its discovery state into a coloured status line.
 */
package com.talvifen.hub.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvifen.hub.transport.DiscoverySendState
import com.talvifen.hub.transport.NetworkInterfaceStatus
import com.talvifen.hub.transport.TcpFraming
import com.talvifen.hub.ui.AppStrings
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.strings

/**
 * Both the outside-tap dismiss request and the Close button call the same onDismiss, so the caller
 * controls when the dialog disappears.
 */
@Composable
fun TcpServicePanel(
    serviceAddress: String?,
    interfaces: List<NetworkInterfaceStatus>,
    framing: TcpFraming,
    onSelectFraming: (TcpFraming) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalHubColors.current
    val strings = strings()

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("tcp-network-panel"),
        title = { Text(strings.cardTcpService, color = colors.text) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${strings.tcpService_lblAddr}:", color = colors.textSecondary)
                    // A null address is shown as a dash rather than left blank.
                    Text(
                        serviceAddress ?: "—",
                        color = colors.text,
                        modifier = Modifier.testTag("service-address"),
                    )
                }
                Text(strings.tcpService_lblInterfaces, color = colors.textSecondary)
                // An empty interface list replaces all rows with a single tagged message, which
                // tests can look for.
                if (interfaces.isEmpty()) {
                    Text(
                        strings.tcpService_msg_no_lan,
                        color = colors.textDisabled,
                        modifier = Modifier.testTag("no-lan-interfaces"),
                    )
                } else {
                    interfaces.forEach { iface ->
                        InterfaceStatusRow(iface, strings)
                    }
                }
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // The confirm slot holds the two framing buttons instead of a confirm action.
                // Neither button calls onDismiss, so choosing a framing leaves the dialog open.
                TextButton(
                    onClick = { onSelectFraming(TcpFraming.Rtu) },
                    modifier = Modifier.testTag("framing-rtu"),
                ) {
                    // The active framing is drawn in the accent colour and the other one in the
                    // secondary colour. Which one is active depends only on the framing parameter.
                    Text(
                        "RTU over TCP",
                        color = if (framing == TcpFraming.Rtu) colors.accent else colors.textSecondary,
                    )
                }
                TextButton(
                    onClick = { onSelectFraming(TcpFraming.Mbap) },
                    modifier = Modifier.testTag("framing-mbap"),
                ) {
                    Text(
                        "MBAP",
                        color = if (framing == TcpFraming.Mbap) colors.accent else colors.textSecondary,
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(strings.btnClose, color = colors.text)
            }
        },
    )
}

/**
 * Renders one interface as its name, address/prefix, broadcast line and, when a broadcast address
 * exists, the discovery send result.
 */
@Composable
private fun InterfaceStatusRow(iface: NetworkInterfaceStatus, strings: AppStrings) {
    val colors = LocalHubColors.current
    // Only Ok and Failed get their own colours. Every other state, such as Pending or Skipped,
    // falls to the disabled colour.
    val statusColor = when (iface.state) {
        DiscoverySendState.Ok -> colors.success
        DiscoverySendState.Failed -> colors.error
        else -> colors.textDisabled
    }
    // The test tag uses the raw name, so an empty name gives the tag "interface-" and two
    // interfaces with the same name share a tag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("interface-${iface.name}"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty name is displayed as "?", although the test tag above still uses the empty
            // string.
            Text(iface.name.ifEmpty { "?" }, color = colors.text, fontWeight = FontWeight.Medium)
            Text("${iface.address}/${iface.prefixLength}", color = colors.textSecondary)
        }
        Text(
            if (iface.broadcast != null) "bcast ${iface.broadcast}" else strings.tcpService_errNoBcast,
            color = colors.textSecondary,
        )
        // Discovery send result is only meaningful when a broadcast address exists
        if (iface.broadcast != null) {
            Text(
                when (iface.state) {
                    DiscoverySendState.Ok -> strings.tcpService_msg_send_ok
                    // The error text is appended after a colon only when it is non-empty. An empty
                    // error leaves just the failure message.
                    DiscoverySendState.Failed ->
                        "${strings.tcpService_msg_send_fail}${if (iface.error.isNotEmpty()) ": ${iface.error}" else ""}"
                    // Pending is shown using the chamberIdle string.
                    DiscoverySendState.Pending -> strings.chamberIdle
                    // Skipped reuses the no-broadcast text, even though this branch only runs when
                    // a broadcast address is present.
                    DiscoverySendState.Skipped -> strings.tcpService_errNoBcast
                },
                color = statusColor,
            )
        }
    }
}
