/*
 * Loads the signed-in user's homes once and pairs each with the first device the repository lists
 * for it. loading stays true until the whole load ends, whether it succeeds or fails.
 */
package com.dalrarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrarel.app.data.Device
import com.dalrarel.app.data.Home
import com.dalrarel.app.data.Repository
import kotlinx.coroutines.launch

class HomesViewModel(private val repo: Repository) : ViewModel() {
    /** A home with its first panel, or null when none is linked. */
    data class HomePanel(val home: Home, val device: Device?)
    var loading by mutableStateOf(true); private set
    var error: String? by mutableStateOf(null); private set
    var items by mutableStateOf(listOf<HomePanel>()); private set

    init {
        viewModelScope.launch {
            try {
                // Devices are fetched one home at a time, in order. A failure for any home
                // discards every result and leaves items empty.
                items = repo.homes().map { h -> HomePanel(h, repo.devices(h.id).firstOrNull()) }
            } catch (e: Exception) {
                error = "Couldn't load your homes."
            }
            // Placed outside the try, so it is cleared on both paths.
            loading = false
        }
    }
}
