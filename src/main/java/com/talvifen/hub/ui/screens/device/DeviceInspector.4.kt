package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.design.desktopText
import com.talvifen.hub.ui.strings

// Shows the device's firmware and hardware versions, serial number and,
// for non-CDC devices with a known endpoint, its network endpoint.
@Composable
private fun DeviceInfoSection(device: Device, modifier: Modifier = Modifier) {
    val s = strings()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle(desktopText("本机信息"))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cells carry weight 1f, so they split the row evenly whatever the length of
            // either version string.
            InfoCell(desktopText("固件版本"), device.firmwareVersion, Modifier.weight(1f))
            InfoCell(desktopText("硬件版本"), device.hardwareVersion, Modifier.weight(1f))
        }
        InfoCell(desktopText("设备序列号"), device.serialNumber, Modifier.fillMaxWidth())
        // The endpoint row is left out for CDC devices and whenever the endpoint string is empty,
        // so a blank labelled cell never appears.
        if (!device.isCdc && device.networkEndpoint.isNotEmpty()) {
            InfoCell(s.networkEndpointLabel, device.networkEndpoint, Modifier.fillMaxWidth())
        }
    }
}
