/*
 * Starts one coroutine per hub event stream on the IO dispatcher; each forwards every event to the
 * matching transport call until the scope is cancelled, and since the streams run independently,
 * no order holds between them.
 */
package com.talvifen.hub.transport

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the collectors that forward hub events (energy reset, device settings, commands, locate) to the transport. */
internal fun CoroutineScope.wireCommands(ioDispatcher: CoroutineDispatcher, transport: DeviceTransport) {
    launch(ioDispatcher) { forwardPowerWrites(transport) }
    launch(ioDispatcher) { forwardDataLineWrites(transport) }
    launch(ioDispatcher) { forwardDefaultPowerWrites(transport) }
    launch(ioDispatcher) { forwardDefaultDataWrites(transport) }
    launch(ioDispatcher) {
        transport.tags.energyReset.collect { ev ->
            transport.energyClock(ev.deviceId, ev.channelId, true)
        }
    }
    launch(ioDispatcher) {
        transport.devices.deviceConfigChanged.collect { settings ->
            transport.writeDeviceSettings(settings)
        }
    }
    launch(ioDispatcher) {
        // Each event is destructured into a device id and a command.
        transport.devices.commandRequested.collect { (id, cmd) ->
            transport.sendCommand(id, cmd)
        }
    }
    launch(ioDispatcher) {
        // Every toggle sends the same fixed locate command, so the transport gets no on or off
        // state.
        transport.devices.locateToggleRequested.collect { id ->
            transport.sendCommand(id, "locate")
        }
    }
}
