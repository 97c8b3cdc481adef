/*
 * Wraps requestAllOff as a no-argument callable. It keeps the device manager, feedback callback,
 * message text, tag database and the confirmCount and confirmAllOff state holders it needs. The
 * base class records arity 0 and the method's JVM signature.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Function-reference shim for [requestAllOff]. */
internal class ConsoleWorkspaceRequestAllOffRef2(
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
     * Passes the captured holders themselves, not their current values, so requestAllOff sees
     * whatever they hold at the moment of the call.
     */
    override fun invoke() {
        requestAllOff(devices, showFeedback, nothingOffText, tags, confirmCount, confirmAllOff)
    }
}
