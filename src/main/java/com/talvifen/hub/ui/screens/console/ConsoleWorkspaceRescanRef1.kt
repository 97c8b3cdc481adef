/*
 * Wraps rescan as a no-argument callable. It holds the feedback callback, the scanning and
 * not-found messages, a DeviceManager, a CoroutineScope and the scanning flag state. The base
 * class records arity 0 and the JVM signature matching those six parameters.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.runtime.MutableState
import com.talvifen.hub.core.DeviceManager
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

/**
 * The scope is held by reference, so anything rescan launches in it follows that scope's lifetime
 * rather than this object's.
 */
internal class ConsoleWorkspaceRescanRef1(
    private val showFeedback: (String) -> Unit,
    private val scanningText: String,
    private val devices: DeviceManager,
    private val scope: CoroutineScope,
    private val scanning: MutableState<Boolean>,
    private val scanNotFoundText: String
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "rescan",
    "ConsoleWorkspaceScreen\$rescan(Lkotlin/jvm/functions/Function1;Ljava/lang/String;Lcom/talvifen/hub/core/DeviceManager;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Ljava/lang/String;)V",
    0
), Function0<Any?> {
    /**
     * Forwards with showFeedback first, matching the recorded signature rather than the
     * devices-first order of the power shims.
     */
    override fun invoke() {
        rescan(showFeedback, scanningText, devices, scope, scanning, scanNotFoundText)
    }
}
