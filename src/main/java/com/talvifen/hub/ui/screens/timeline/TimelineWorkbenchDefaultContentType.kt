package com.talvifen.hub.ui.screens.timeline

// Content type for every tab item: always null.
val TimelineWorkbenchDefaultContentType: (Any?) -> Any? = { null }
