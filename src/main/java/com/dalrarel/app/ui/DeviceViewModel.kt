/*
 * Holds one panel's screen state: its alarm state, arming deadline, presence, recent events and a
 * one-line message. On creation it loads the device detail and then its events in one coroutine.
 * It also opens a StateSocket whose frames update the same state through show. Each command
 * launches its call and turns the CommandResult into the message, and onCleared closes the socket.
 */
package com.dalrarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrarel.app.data.CommandResult
import com.dalrarel.app.data.DeviceEvent
import com.dalrarel.app.data.Repository
import com.dalrarel.app.data.StateSocket
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

class DeviceViewModel(private val repo: Repository, private val deviceId: String) : ViewModel() {
    var message: String? by mutableStateOf(null)
    var state by mutableStateOf("unknown"); private set
    var armDeadlineMillis: Long? by mutableStateOf(null); private set
    var presence: String? by mutableStateOf(null); private set
    var events by mutableStateOf(listOf<DeviceEvent>()); private set
    private val socket = StateSocket(repo.tokenStore)

    init {
        viewModelScope.launch {
            try {
                val detail = repo.device(deviceId)
                presence = detail.presence
                show(detail.state?.state, detail.state?.armDeadline)
                // Fetched only after the detail loads. A failure in either call lands in the
                // catch, so the state can show while the events stay empty.
                events = repo.events(deviceId)
            } catch (e: Exception) {
                message = "Couldn't load the panel"
            }
        }
        // Frames arrive on the socket's thread and are handed to the main thread.
        socket.connect(deviceId) { live -> viewModelScope.launch { show(live.state, live.armDeadline) } }
    }

    fun arm() = command { repo.arm(deviceId) }
    fun armNight() = command { repo.armNight(deviceId) }
    fun disarm() = command { repo.disarm(deviceId) }

    override fun onCleared() {
        socket.close()
    }

    private fun show(newState: String?, armDeadline: String?) {
        // A null state keeps the last known one. A null or unparsable deadline clears
        // armDeadlineMillis, while an ISO timestamp with an offset becomes epoch milliseconds.
        if (newState != null) state = newState
        armDeadlineMillis = armDeadline?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
    }

    private fun command(call: suspend () -> CommandResult) {
        viewModelScope.launch {
            // The when covers Sent, Unreachable and Error. Unreachable is matched as a single
            // object, the other two by type.
            message = when (val result = call()) {
                is CommandResult.Sent -> "Command sent"
                CommandResult.Unreachable -> "Panel unreachable"
                is CommandResult.Error -> "Command failed: ${result.message}"
            }
        }
    }
}
