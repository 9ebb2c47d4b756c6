/*
 * Lists each home as a card with Email and SMS switches and its own Save button, backed by a
 * SettingsViewModel that a factory builds with the repository. Flipping a switch passes a changed
 * copy of the row's pref to vm.update, and only Save sends that home's pref. vm.message feeds a
 * snackbar and is reset once the snackbar is shown.
 */
package com.dalrarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalrarel.app.data.Repository

/** Per-home email and SMS alert switches, each home saved on its own. */
@Composable
fun SettingsScreen(repo: Repository, onBack: () -> Unit) {
    // viewModel returns the existing instance for this owner, so the factory runs only on the
    // first composition and later repo arguments are not used.
    val vm = viewModel<SettingsViewModel>(
        factory = viewModelFactory {
            initializer { SettingsViewModel(repo) }
        },
    )
    val snack = remember { SnackbarHostState() }

    // Keyed on the message, so each new value restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed, and resetting the message to null afterwards lets the same text show
    // again later.
    LaunchedEffect(vm.message) {
        vm.message?.let { snack.showSnackbar(it); vm.message = null }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Notifications") }, navigationIcon = { BackNavigation(onBack) }) },
        snackbarHost = { SnackbarHost(snack) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
        ) {
            items(vm.rows) { row ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(18.dp)) {
                        Text(row.home.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // copy() keeps the categories as loaded.
                        PrefSwitch("Email", row.pref.emailEnabled) { vm.update(row.home.id, row.pref.copy(emailEnabled = it)) }
                        // The switch draws row.pref, so it moves only once vm.update yields a row
                        // with the new value.
                        PrefSwitch("SMS", row.pref.smsEnabled) { vm.update(row.home.id, row.pref.copy(smsEnabled = it)) }
                        // Only the home id is passed; the view model picks the pref it sends.
                        Button(onClick = { vm.save(row.home.id) }, Modifier.align(Alignment.End)) { Text("Save") }
                    }
                }
            }
        }
    }
}

@Composable
private fun PrefSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label's weight takes the spare width, which pushes the switch to the end of the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}
