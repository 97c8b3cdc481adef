/*
 * Wraps rescan as a no-argument callable. It captures the feedback callback, two message strings,
 * a DeviceManager, a CoroutineScope and the scanning flag holder. The base class records arity 0,
 * the name rescan and its JVM signature.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.runtime.MutableState
import com.talvifen.hub.core.DeviceManager
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

/**
 * scanning is passed as a holder, so rescan reads or writes its live value rather than a copy
 * taken at construction.
 */
internal class ConsoleWorkspaceRescanRef2(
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
     * Arguments keep the constructor order, which is also the parameter order in the recorded
     * signature.
     */
    override fun invoke() {
        rescan(showFeedback, scanningText, devices, scope, scanning, scanNotFoundText)
    }
}
