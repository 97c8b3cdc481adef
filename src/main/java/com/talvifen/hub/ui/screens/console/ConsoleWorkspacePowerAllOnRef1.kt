/*
 * Wraps powerAllOn as a no-argument callable. The constructor captures a DeviceManager, a
 * TagDatabase, the feedback callback and two message strings. invoke forwards them in that order.
 * The FunctionReferenceImpl base records arity 0, the name powerAllOn and a JVM signature whose
 * five parameter types match those values.
 */
package com.talvifen.hub.ui.screens.console

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Function-reference shim for [powerAllOn]. */
internal class ConsoleWorkspacePowerAllOnRef1(
    private val devices: DeviceManager,
    private val tags: TagDatabase,
    private val showFeedback: (String) -> Unit,
    private val poweredOnFormat: String,
    private val nothingOnText: String
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "powerAllOn",
    "ConsoleWorkspaceScreen\$powerAllOn(Lcom/talvifen/hub/core/DeviceManager;Lcom/talvifen/hub/core/TagDatabase;Lkotlin/jvm/functions/Function1;Ljava/lang/String;Ljava/lang/String;)V",
    0
), Function0<Any?> {
    /**
     * Uses the references captured at construction, so changed message text needs a new instance
     * to take effect.
     */
    override fun invoke() {
        powerAllOn(devices, tags, showFeedback, poweredOnFormat, nothingOnText)
    }
}
