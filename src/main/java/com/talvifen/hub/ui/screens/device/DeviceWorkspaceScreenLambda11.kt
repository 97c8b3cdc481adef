/*
 * Captures the device manager, tag database, scope, active device id, a name-commit function, six
 * flows, seven callbacks and three integers, and on invoke forwards all of them, then the composer
 * and the integer argument, to deviceWorkspaceLambda11.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase

class DeviceWorkspaceScreenLambda11(
    val deviceManager: DeviceManager,
    val tagDatabase: TagDatabase,
    val scope: kotlinx.coroutines.CoroutineScope,
    val activeId: String,
    val commitName: (String) -> com.talvifen.hub.ui.screens.device.FieldCommitOutcome,
    val wifiStatusFlow: kotlinx.coroutines.flow.SharedFlow<com.talvifen.hub.core.WifiStatus?>,
    val textFlow: kotlinx.coroutines.flow.SharedFlow<String?>,
    val tagDatabaseStateFlow: kotlinx.coroutines.flow.StateFlow<com.talvifen.hub.core.TagDatabaseState>,
    val stringListFlow: kotlinx.coroutines.flow.SharedFlow<List<String>?>,
    val flagFlow: kotlinx.coroutines.flow.SharedFlow<Boolean>,
    val scanBatchFlow: kotlinx.coroutines.flow.SharedFlow<List<NfcScanBatchEntry>?>,
    val onAction: (List<NfcScanBatchEntry>, List<String>, String, String, Function0<kotlin.Unit>) -> kotlin.Unit,
    val onListMapped: (List<String>, kotlin.collections.Map<String, String>) -> kotlin.Unit,
    val onTextSelected: (String) -> kotlin.Unit,
    val onTextConfirmed: (String) -> kotlin.Unit,
    val onSwitchChanged: (String, Boolean) -> kotlin.Unit,
    val onOptionChanged: (String, Boolean) -> kotlin.Unit,
    val onOperationState: (com.talvifen.hub.core.DeviceOperationState) -> kotlin.Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer?, Int, kotlin.Any?> {
    /**
     * The call is positional, so its order must match deviceWorkspaceLambda11's parameters;
     * neighbours share types, e.g. onSwitchChanged and onOptionChanged are both (String, Boolean)
     * -> Unit, so a swap would still compile.
     */
    override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int) = com.talvifen.hub.ui.screens.device.deviceWorkspaceLambda11(deviceManager, tagDatabase, scope, activeId, commitName, wifiStatusFlow, textFlow, tagDatabaseStateFlow, stringListFlow, flagFlow, scanBatchFlow, onAction, onListMapped, onTextSelected, onTextConfirmed, onSwitchChanged, onOptionChanged, onOperationState, changed, changed1, changed2, p1, p2)
}
