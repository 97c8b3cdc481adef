package com.talvifen.hub.ui.screens.console

/** Default content type for rail items: every item maps to null. */
object ConsoleRailNullKey : (Any?) -> Any? {
    /**
     * One null type for all rows lets any row reuse another's composition.
     */
    override fun invoke(item: Any?): Any? = null
}
