/*
 * Wraps powerAllOn as a no-argument callable holding a DeviceManager, a TagDatabase, the feedback
 * callback and two message strings. The base class records arity 0 and the JVM signature of
 * powerAllOn, which takes those five values in this order.
 */
package com.talvifen.hub.ui.screens.console

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Function-reference shim for [powerAllOn]. */
internal class ConsoleWorkspacePowerAllOnRef2(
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
     * Each call forwards the same captured references; nothing is read from the caller at invoke
     * time.
     */
    override fun invoke() {
        powerAllOn(devices, tags, showFeedback, poweredOnFormat, nothingOnText)
    }
}
