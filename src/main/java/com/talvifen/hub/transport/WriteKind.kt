package com.talvifen.hub.transport

/** Which power-gate / command kind a write was (for the failure signal). */
enum class WriteKind {
    /** Device-wide channel power. */
    Power,

    /** Device-wide USB data line. */
    DataLine,

    /** A channel's default power preference. */
    DefaultPower,

    /** A channel's default data preference. */
    DefaultData,

    /** Device-wide acquisition rate. */
    SampleRate,

    /** Operational settings. */
    Settings,

    /** A channel command payload. */
    Command,
}
