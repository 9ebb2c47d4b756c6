/*
 * Shows the user's homes from a view model built on the given repository, with top-bar buttons
 * that hand settings and sign-out back to the caller. HomesScreen shows exactly one of four
 * states, checked in a fixed order: a spinner while loading, an error message, a note when the
 * list is empty, or a scrolling list of cards. HomeCard turns each HomePanel into one of those
 * cards. A panel pairs a home with an optional device, and only cards that have a device respond
 * to taps, passing the device id and home name to onDevice.
 */
package com.dalrarel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrarel.app.data.Repository

/** List of the user's homes; tapping one with a linked panel opens it. */
@Composable
fun HomesScreen(
    repo: Repository,
    onDevice: (deviceId: String, homeName: String) -> Unit,
    onSettings: () -> Unit,
    onSignOut: () -> Unit,
) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so this
    // initializer runs only the first time; a different repo passed on a later recomposition does
    // not replace the one the existing HomesViewModel was built with.
    val vm = viewModel<HomesViewModel>(
        factory = viewModelFactory {
            initializer { HomesViewModel(repo) }
        },
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Home Alarm") },
                actions = {
                    IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, "Settings") }
                    IconButton(onClick = onSignOut) { Icon(Icons.Filled.Logout, "Sign out") }
                },
            )
        },
    ) { padding ->
        when {
            // The branch order sets precedence: while loading is true, any error or list stays
            // hidden, and the empty note appears only once loading is false and error is null.
            vm.loading -> Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator() }

            // The null check and the displayed text are two separate reads of error, and the
            // non-null assertion relies on the value not changing between them.
            vm.error != null -> Text(
                vm.error!!, Modifier.padding(padding).padding(24.dp), color = AlarmColors.Danger,
            )

            vm.items.isEmpty() -> Text(
                "No homes yet.",
                Modifier.padding(padding).padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            else -> {
                // The Scaffold padding is applied first, so the list starts below the top bar, and
                // the 16 dp side margins come after it; spacedBy puts 12 dp between cards, and
                // contentPadding adds 16 dp above the first card and below the last one inside the
                // scroll area.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(vertical = 16.dp),
                ) {
                    items(vm.items) { panel ->
                        HomeCard(panel, onDevice)
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeCard(
    panel: HomesViewModel.HomePanel,
    onDevice: (deviceId: String, homeName: String) -> Unit,
) {
    // Copying device into a local val lets the compiler smart-cast it inside the click lambda, so
    // deviceId can be read there without another null check.
    val device = panel.device

    // A card without a device gets a plain Modifier, so it is still shown but ignores taps and
    // never calls onDevice.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (device != null) Modifier.clickable {
                    onDevice(device.deviceId, panel.home.name)
                } else Modifier,
            ),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
                // The lock icon marks a home with a linked panel, and the house icon marks a home
                // without one.
                val icon = when {
                    panel.device != null -> Icons.Filled.Lock
                    else -> Icons.Filled.Home
                }
                // The icon has no contentDescription, so screen readers rely on the home name and
                // subtitle texts instead.
                Icon(icon, contentDescription = null, modifier = Modifier.padding(12.dp))
            }
            // weight(1f) gives the text column all the width left after the icon circle, so a long
            // home name wraps inside the card instead of overflowing it.
            Column(Modifier.weight(1f)) {
                Text(panel.home.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    if (device != null) "Alarm system" else "No panel linked yet",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
