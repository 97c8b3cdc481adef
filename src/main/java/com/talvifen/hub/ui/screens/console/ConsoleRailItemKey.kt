package com.talvifen.hub.ui.screens.console

/** Maps a list index to the key of the item at that index. */
class ConsoleRailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Index must lie within items, and keys must be unique across items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
