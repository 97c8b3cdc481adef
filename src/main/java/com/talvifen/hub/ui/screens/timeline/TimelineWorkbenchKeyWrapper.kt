/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.talvifen.hub.ui.screens.timeline

class TimelineWorkbenchKeyWrapper(
    private val key: (Pair<TimelineTab, String>) -> Any,
    private val items: List<Pair<TimelineTab, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
