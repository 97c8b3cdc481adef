package com.talvifen.hub.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** RAM store of all channel state. Thread-safe. Emits change events for observers. */
class TagDatabase {
    /**
     * Each flow has no replay and a 64-slot buffer, and every emit uses tryEmit. With no
     * collectors an event is dropped, and when a slow collector leaves the buffer full tryEmit
     * returns false and the event is lost without an error.
     */
    private val _powerChanged = MutableSharedFlow<PowerEv>(extraBufferCapacity = 64)
    val powerChanged: SharedFlow<PowerEv> = _powerChanged.asSharedFlow()

    private val _dataLineChanged = MutableSharedFlow<LineEv>(extraBufferCapacity = 64)
    val dataLineChanged: SharedFlow<LineEv> = _dataLineChanged.asSharedFlow()

    /** Emitted when a channel's default power-on setting is set via [setChannelDefaultPower]. */
    private val _defaultPowerChanged = MutableSharedFlow<DefaultPowerEv>(extraBufferCapacity = 64)
    val defaultPowerChanged: SharedFlow<DefaultPowerEv> = _defaultPowerChanged.asSharedFlow()
    private val _defaultDataChanged = MutableSharedFlow<DefaultDataEv>(extraBufferCapacity = 64)
    val defaultDataChanged: SharedFlow<DefaultDataEv> = _defaultDataChanged.asSharedFlow()

    /** Energy was reset for a channel (RAM accumulator zeroed). */
    private val _energyReset = MutableSharedFlow<EnergyResetEv>(extraBufferCapacity = 64)
    val energyReset: SharedFlow<EnergyResetEv> = _energyReset.asSharedFlow()

    private val _deviceOnlineChanged = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 64)
    val deviceOnlineChanged: SharedFlow<Pair<String, Boolean>> = _deviceOnlineChanged.asSharedFlow()
    private val _tagChanged = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 64)
    val tagChanged: SharedFlow<Pair<String, String>> = _tagChanged.asSharedFlow()
    /** Emitted when a Default-power/Default-data SETTING (not runtime power) changes. */
    private val _defaultsChanged = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 64)
    val defaultsChanged: SharedFlow<Pair<String, String>> = _defaultsChanged.asSharedFlow()
    /** Emitted when a channel's online flag changes. */
    private val _channelOnlineChanged = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 64)
    val channelOnlineChanged: SharedFlow<Pair<String, String>> = _channelOnlineChanged.asSharedFlow()

    private val lock = Any()
    private val channels = HashMap<String, MutableList<Channel>>()
    private val interlock = HashMap<String, Boolean>()
    // Attached USB device per channel. The generation counter bumps on every attach/detach.
    private val usbDevices = HashMap<Pair<String, String>, UsbDeviceInfo>()
    private val usbGenerations = HashMap<Pair<String, String>, Long>()
    // Per channel and switch (true = power, false = data line): the sequence number of its last
    // change by setPower, setDataLine or powerOffAll.
    private val switchSeqs = HashMap<Triple<String, String, Boolean>, Long>()
    private var lastSwitchSeq = 0L

    fun setChannels(deviceId: String, chs: List<Channel>) {
        // Replaces the device's whole channel list. The copy keeps later changes by the caller out
        // of the store.
        synchronized(lock) { channels[deviceId] = chs.toMutableList() }
    }

    /**
     * A new list holding the same Channel objects. In-place field changes made later are visible
     * through it.
     */
    fun channels(deviceId: String): List<Channel> = synchronized(lock) { channels[deviceId]?.toList() ?: emptyList() }

    /**
     * Reads the map without locking, so it must only be called while holding [lock]. Gives -1 for
     * an unknown device or channel, which every caller treats as a silent no-op.
     */
    private fun indexOf(deviceId: String, channelId: String): Int =
        channels[deviceId]?.indexOfFirst { it.id == channelId } ?: -1

    /** Attach/replace the USB device for a channel (bumps its `generation`). */
    fun setUsbDevice(deviceId: String, channelId: String, info: UsbDeviceInfo) = synchronized(lock) {
        val k = deviceId to channelId
        usbDevices[k] = info
        // The generation counts attach and detach calls and is never reset, even after removal. A
        // reader that stores it can detect any change since its last read; 0 means the channel was
        // never attached.
        usbGenerations[k] = (usbGenerations[k] ?: 0L) + 1L
    }

    /** Detach the USB device for a channel (its `generation` bumps). */
    fun clearUsbDevice(deviceId: String, channelId: String) = synchronized(lock) {
        val k = deviceId to channelId
        usbDevices.remove(k)
        usbGenerations[k] = (usbGenerations[k] ?: 0L) + 1L
    }

    fun usbDevice(deviceId: String, channelId: String): UsbDeviceInfo = synchronized(lock) {
        // Returns a default-constructed UsbDeviceInfo when none is attached; it never returns
        // null.
        usbDevices[deviceId to channelId] ?: UsbDeviceInfo()
    }

    fun usbGeneration(deviceId: String, channelId: String): Long = synchronized(lock) {
        usbGenerations[deviceId to channelId] ?: 0L
    }

    /** Set a channel's power state. If the device has interlock enabled and we're turning a channel
     *  ON, fully turn off (POWER AND DATA LINE) all other channels in the same device. Each affected
     *  channel emits a PowerEv. */
    fun setPower(deviceId: String, channelId: String, on: Boolean) {
        val events = mutableListOf<PowerEv>()
        synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return
            val list = channels[deviceId]!!
            list[idx].powerOn = on
            if (on) {
                // Only channels with power on are switched off and reported. An unset interlock
                // flag counts as disabled.
                if (interlock[deviceId] == true) {
                    for (i in list.indices) {
                        if (i != idx && list[i].powerOn) {
                            list[i].powerOn = false; list[i].dataLineOn = false   // fully off
                            events += PowerEv(deviceId, list[i].id, false)
                        }
                    }
                }
            } else {
                list[idx].dataLineOn = false
            }
            // setPower always emits, even when the state did not change. The apply* methods emit
            // only a tag change, and only on an actual change.
            events += PowerEv(deviceId, channelId, on)
            for (e in events) switchSeqs[Triple(deviceId, e.channelId, true)] = ++lastSwitchSeq
        }
        // Events are gathered under the lock and emitted after it is released, so the lock is held
        // only for the state change. Each PowerEv is preceded by its tag change, and interlocked
        // channels are reported before the target channel.
        for (e in events) {
            _tagChanged.tryEmit(e.deviceId to e.channelId)
            _powerChanged.tryEmit(e)
        }
    }

    /** Line only follows power (forced off when power is off). */
    fun setDataLine(deviceId: String, channelId: String, on: Boolean) {
        val line = synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return
            val ch = channels[deviceId]!![idx]
            // The event carries the resulting value, not the requested one. Example: on=true while
            // power is off stores and emits LineEv(..., false).
            ch.dataLineOn = on && ch.powerOn
            switchSeqs[Triple(deviceId, channelId, false)] = ++lastSwitchSeq
            ch.dataLineOn
        }
        val ev = LineEv(deviceId, channelId, line)
        _tagChanged.tryEmit(deviceId to channelId)
        _dataLineChanged.tryEmit(ev)
    }

    fun setMeasurement(deviceId: String, channelId: String, m: Measurement) {
        synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return
            // Replaces the element with a copy, so lists returned earlier by [channels] keep the
            // previous Channel object.
            val list = channels[deviceId]!!; list[idx] = list[idx].copy(measurement = m)
        }
        _tagChanged.tryEmit(deviceId to channelId)
    }

    /** Zero the channel's RAM energy accumulator and emit [energyReset]. */
    fun resetEnergy(deviceId: String, channelId: String) {
        synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return
            val list = channels[deviceId]!!
            list[idx].measurement.energy = 0.0
        }
        _tagChanged.tryEmit(deviceId to channelId)
        _energyReset.tryEmit(EnergyResetEv(deviceId, channelId))
    }

    fun setChannelDefaultPower(deviceId: String, channelId: String, on: Boolean) {
        synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return
            channels[deviceId]!![idx].defaultPowerOn = on
        }
        _tagChanged.tryEmit(deviceId to channelId)
        _defaultsChanged.tryEmit(deviceId to channelId)
        _defaultPowerChanged.tryEmit(DefaultPowerEv(deviceId, channelId, on))
    }
    fun setChannelDefaultData(deviceId: String, channelId: String, on: Boolean) {
        synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return
            channels[deviceId]!![idx].defaultDataOn = on
        }
        _tagChanged.tryEmit(deviceId to channelId)
        _defaultsChanged.tryEmit(deviceId to channelId)
        _defaultDataChanged.tryEmit(DefaultDataEv(deviceId, channelId, on))
    }

    /** Apply the channel's **Default power-on** to the RAM copy only; does NOT emit
     *  [defaultPowerChanged]. Emits tag and defaults changes only when the value changed. */
    fun applyChannelDefaultPower(deviceId: String, channelId: String, on: Boolean) {
        val changed = synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return@synchronized false
            val ch = channels[deviceId]!![idx]
            if (ch.defaultPowerOn == on) return@synchronized false
            ch.defaultPowerOn = on; true
        }
        // Unlike setChannelDefaultPower, this never emits [defaultPowerChanged].
        if (changed) { _tagChanged.tryEmit(deviceId to channelId); _defaultsChanged.tryEmit(deviceId to channelId) }
    }
    fun applyChannelDefaultData(deviceId: String, channelId: String, on: Boolean) {
        val changed = synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return@synchronized false
            val ch = channels[deviceId]!![idx]
            if (ch.defaultDataOn == on) return@synchronized false
            ch.defaultDataOn = on; true
        }
        if (changed) { _tagChanged.tryEmit(deviceId to channelId); _defaultsChanged.tryEmit(deviceId to channelId) }
    }
    /** Apply BOTH defaults together with ONE tag change. */
    fun applyChannelDefaults(deviceId: String, channelId: String, dp: Boolean, dd: Boolean) {
        // Writes both values without comparing them, so the tag and defaults events fire even when
        // nothing changed. No per-default events are emitted.
        synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return
            val ch = channels[deviceId]!![idx]
            ch.defaultPowerOn = dp; ch.defaultDataOn = dd
        }
        _tagChanged.tryEmit(deviceId to channelId)
        _defaultsChanged.tryEmit(deviceId to channelId)
    }

    /** Set a channel's power and data-line state (the line is forced off without power).
     *  Emits a tag change only, and only when something changed. */
    fun applyChannelPowerState(deviceId: String, channelId: String, powerOn: Boolean, dataLineOn: Boolean) {
        val changed = synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return@synchronized false
            val ch = channels[deviceId]!![idx]
            val line = dataLineOn && powerOn
            if (ch.powerOn == powerOn && ch.dataLineOn == line) return@synchronized false
            ch.powerOn = powerOn; ch.dataLineOn = line; true
        }
        if (changed) _tagChanged.tryEmit(deviceId to channelId)
    }
    /** Set the channel's POWER state; turning power off also turns the data line off.
     *  Emits a tag change only. */
    fun applyChannelPower(deviceId: String, channelId: String, on: Boolean) {
        val changed = synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return@synchronized false
            val ch = channels[deviceId]!![idx]
            // No-op only when power already matches and, for off, the line is already off.
            // Example: power off with the line still on and on=false counts as a change and clears
            // the line.
            if (ch.powerOn == on && (on || !ch.dataLineOn)) return@synchronized false
            ch.powerOn = on
            if (!on) ch.dataLineOn = false       // power off → line off
            true
        }
        if (changed) _tagChanged.tryEmit(deviceId to channelId)
    }
    /** Set only the channel's DATA-LINE state. Forced off when power is off. Emits a tag change only. */
    fun applyChannelDataLine(deviceId: String, channelId: String, on: Boolean) {
        val changed = synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return@synchronized false
            val ch = channels[deviceId]!![idx]
            val line = on && ch.powerOn
            if (ch.dataLineOn == line) return@synchronized false
            ch.dataLineOn = line; true
        }
        if (changed) _tagChanged.tryEmit(deviceId to channelId)
    }
    fun setInterlockEnabled(deviceId: String, enabled: Boolean) { synchronized(lock) { interlock[deviceId] = enabled } }
    fun isInterlockEnabled(deviceId: String): Boolean = synchronized(lock) { interlock[deviceId] == true }

    /** User-assigned name for this channel. Blank/whitespace-only clears back to "unnamed".
     *  Trimmed before storing. */
    fun setChannelName(deviceId: String, channelId: String, name: String) {
        val changed = synchronized(lock) {
            val idx = indexOf(deviceId, channelId); if (idx < 0) return@synchronized false
            val ch = channels[deviceId]!![idx]
            val clean = name.trim()
            // A name equal to the channel id clears the name (same as blank) and reverts to "unnamed".
            val stored = if (clean.isEmpty() || clean == ch.id) null else clean
            val newVal = stored ?: ""  // "unnamed" stored as empty string
            if (ch.name == newVal) return@synchronized false
            ch.name = newVal; true
        }
        if (changed) _tagChanged.tryEmit(deviceId to channelId)
    }

    /** Mark a single channel (un)reachable by id. Returns false if the channel isn't in the inventory. */
    fun setChannelOnline(deviceId: String, channelId: String, online: Boolean): Boolean {
        val changed = synchronized(lock) {
            // False only for an unknown channel. An unchanged flag still returns true but emits
            // nothing.
            val idx = indexOf(deviceId, channelId); if (idx < 0) return false
            val ch = channels[deviceId]!![idx]
            if (ch.online == online) return@synchronized false
            ch.online = online; true
        }
        if (changed) {
            _tagChanged.tryEmit(deviceId to channelId)
            _channelOnlineChanged.tryEmit(deviceId to channelId)
        }
        return true
    }

    fun setDeviceOnline(deviceId: String, online: Boolean) {
        val changedPairs = mutableListOf<Pair<String, String>>()
        synchronized(lock) {
            val list = channels[deviceId] ?: return
            list.forEach { ch -> if (ch.online != online) { ch.online = online; changedPairs += deviceId to ch.id } }
        }
        for (p in changedPairs) {
            _tagChanged.tryEmit(p)
            _channelOnlineChanged.tryEmit(p)
        }
        // Fires only when at least one channel flipped. An unknown device or an empty channel list
        // emits nothing.
        if (changedPairs.isNotEmpty()) _deviceOnlineChanged.tryEmit(deviceId to online)
    }

    /** Fail-safe: turn every channel in every device OFF (POWER AND DATA LINE). */
    fun powerOffAll() {
        val events = mutableListOf<PowerEv>()
        synchronized(lock) {
            for ((devId, list) in channels) {
                for (ch in list) {
                    // Also catches a channel whose line is on while power is off. Interlock
                    // settings are ignored here.
                    if (ch.powerOn || ch.dataLineOn) {
                        ch.powerOn = false; ch.dataLineOn = false
                        events += PowerEv(devId, ch.id, false)
                        switchSeqs[Triple(devId, ch.id, true)] = ++lastSwitchSeq
                    }
                }
            }
        }
        for (e in events) {
            _tagChanged.tryEmit(e.deviceId to e.channelId)
            _powerChanged.tryEmit(e)
        }
    }

    /** The channel's power ([power]) or data-line state, with the sequence number of its last
     *  setPower / setDataLine / powerOffAll change (0 when none). */
    fun switchState(deviceId: String, channelId: String, power: Boolean): Pair<Boolean, Long> = synchronized(lock) {
        val ch = channels[deviceId]?.getOrNull(indexOf(deviceId, channelId))
        ((if (power) ch?.powerOn else ch?.dataLineOn) == true) to (switchSeqs[Triple(deviceId, channelId, power)] ?: 0L)
    }

    fun isChannelOn(deviceId: String, channelId: String): Boolean = synchronized(lock) {
        val idx = indexOf(deviceId, channelId)
        // False for an unknown device or channel as well as for power off.
        idx >= 0 && channels[deviceId]!![idx].powerOn
    }

    fun isChannelOnline(deviceId: String, channelId: String): Boolean = synchronized(lock) {
        val idx = indexOf(deviceId, channelId)
        idx >= 0 && channels[deviceId]!![idx].online
    }

    fun measurement(deviceId: String, channelId: String, metric: String): Double = synchronized(lock) {
        val idx = indexOf(deviceId, channelId); if (idx < 0) return@synchronized 0.0
        val m = channels[deviceId]!![idx].measurement
        // An unknown channel or metric name gives 0.0, which cannot be told apart from a real zero
        // reading.
        when (metric) { "voltage" -> m.voltage; "current" -> m.current; "power" -> m.power; "energy" -> m.energy; else -> 0.0 }
    }
}
