/*
 * Keeps per-home notification preferences for a settings screen as Compose state. Edits through
 * update change only the in-memory rows; save then writes one home's current preference to the
 * repository and reports the result in message.
 */
package com.dalrarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrarel.app.data.Home
import com.dalrarel.app.data.NotificationPref
import com.dalrarel.app.data.Repository
import kotlinx.coroutines.launch

class SettingsViewModel(private val repo: Repository) : ViewModel() {
    data class Row(val home: Home, val pref: NotificationPref)
    var rows by mutableStateOf(listOf<Row>()); private set
    var message: String? by mutableStateOf(null)

    init { load() }

    private fun load() {
        viewModelScope.launch {
            // If fetching one home's preference fails, that home gets a default NotificationPref
            // and the list still loads; only a failure in homes() sets the error message.
            try { rows = repo.homes().map { h -> Row(h, runCatching { repo.notificationPref(h.id) }.getOrElse { NotificationPref() }) } }
            catch (e: Exception) { message = "Couldn't load your homes." }
        }
    }
    fun update(homeId: Long, pref: NotificationPref) {
        rows = rows.map { if (it.home.id == homeId) it.copy(pref = pref) else it }
    }
    fun save(homeId: Long) {
        val row = rows.firstOrNull { it.home.id == homeId } ?: return
        // The preference is read before launching, so the save sends the value as it was at the
        // call, even if update runs meanwhile.
        val pref = row.pref
        viewModelScope.launch {
            message = try { repo.setNotificationPref(homeId, pref); "Saved" }
                      catch (e: Throwable) { "Couldn't save" }
        }
    }
}
