package com.talvifen.hub.transport

/** Discovery send result. */
enum class DiscoverySendState { Pending, Ok, Failed, Skipped }
