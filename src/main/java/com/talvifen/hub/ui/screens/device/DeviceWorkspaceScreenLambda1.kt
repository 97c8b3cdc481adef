/*
 * Holds a device, its channel list, channel callbacks, layout values and two integers, and on
 * invoke passes all of them, then the composer and the integer argument, to
 * deviceWorkspaceLambda1.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.ui.Modifier
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device

class DeviceWorkspaceScreenLambda1(
    val device: Device,
    val channels: List<Channel>,
    val isDefaultsReadBack: (String) -> Boolean,
    val rereadConfig: () -> Unit,
    val setDefaultPower: (String, Boolean) -> Unit,
    val setDefaultData: (String, Boolean) -> Unit,
    val wideShort: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer?, Int, kotlin.Any?> {
    /**
     * The call is positional, so the argument order must match deviceWorkspaceLambda1's
     * parameters; setDefaultPower and setDefaultData share a type and would still compile if
     * swapped.
     */
    override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int) = com.talvifen.hub.ui.screens.device.deviceWorkspaceLambda1(device, channels, isDefaultsReadBack, rereadConfig, setDefaultPower, setDefaultData, wideShort, modifier, changed, changed1, p1, p2)
}
