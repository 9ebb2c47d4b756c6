/*
 * UI tests of the notification settings screen. They cover loaded switch values and a default, a
 * failed homes load, saving a changed pref to the backend, and a save that fails. openSettings
 * waits for both home names, so every card is present before the tests index the switches.
 */
package com.dalrarel.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {

    private fun openSettings() {
        signedIn()
        launch()
        waitFor("Lake House")
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Notifications")
        waitFor("City Flat")
    }

    @Test fun showsStoredValuesAndDefaultWhenLoadFails() {
        openSettings()
        // Email and SMS of Lake House, then of City Flat, which has no pref stored on the backend
        // and so shows the default.
        val switches = compose.onAllNodes(isToggleable())
        switches[0].assertIsOn()
        switches[1].assertIsOff()
        switches[2].assertIsOff()
        switches[3].assertIsOff()
    }

    @Test fun unreachableHomesShowCouldNotLoad() {
        signedIn()
        launch()
        waitFor("Lake House")
        backend.server.shutdown()
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Couldn't load your homes.")
    }

    @Test fun saveStoresOnBackend() {
        openSettings()
        // Index 1 is Lake House's SMS switch, and the first Save button belongs to Lake House.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onAllNodesWithText("Save")[0].performClick()
        waitFor("Saved")
        val pref = runBlocking { repo.notificationPref(1) }
        // Email stays on as loaded and SMS is now on. The categories come back as loaded because
        // copy() kept them.
        assertTrue(pref.emailEnabled && pref.smsEnabled && pref.categories == listOf("alarm", "offline"))
    }

    @Test fun unreachableSaveShowsCouldNotSave() {
        openSettings()
        backend.server.shutdown()
        compose.onAllNodesWithText("Save")[0].performClick()
        // The backend was stopped after the screen loaded, so only the save fails.
        waitFor("Couldn't save")
    }
}
