package com.talvifen.hub.ui.screens.console

/** Maps a list index to the content type of the item at that index. */
class ConsoleRailContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Index must lie within items; a null result is a valid type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
