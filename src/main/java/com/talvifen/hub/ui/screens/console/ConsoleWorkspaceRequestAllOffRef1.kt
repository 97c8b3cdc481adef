/*
 * Wraps requestAllOff as a no-argument callable. It carries a DeviceManager, the feedback
 * callback, the nothing-off message, a TagDatabase and two Compose state holders, confirmCount and
 * confirmAllOff. Since those two are holders rather than plain values, any write made through them
 * lands in the state objects the screen passed in.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Function-reference shim for [requestAllOff]. */
internal class ConsoleWorkspaceRequestAllOffRef1(
    private val devices: DeviceManager,
    private val showFeedback: (String) -> Unit,
    private val nothingOffText: String,
    private val tags: TagDatabase,
    private val confirmCount: MutableIntState,
    private val confirmAllOff: MutableState<Boolean>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "requestAllOff",
    "ConsoleWorkspaceScreen\$requestAllOff(Lcom/talvifen/hub/core/DeviceManager;Lkotlin/jvm/functions/Function1;Ljava/lang/String;Lcom/talvifen/hub/core/TagDatabase;Landroidx/compose/runtime/MutableIntState;Landroidx/compose/runtime/MutableState;)V",
    0
), Function0<Any?> {
    /**
     * Forwards the six references in constructor order. This matches the recorded signature:
     * DeviceManager, Function1, String, TagDatabase, MutableIntState, MutableState.
     */
    override fun invoke() {
        requestAllOff(devices, showFeedback, nothingOffText, tags, confirmCount, confirmAllOff)
    }
}
