package com.dalrarel.app

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class DeviceTest : AppTest() {

    private fun openConsole(user: String, home: String) {
        signedIn(user)
        launch()
        waitFor(home)
        compose.onNodeWithText(home).performClick()
        // This heading appears only once the console screen is shown.
        waitFor("Recent events")
    }

    /**
     * Makes the shadow manager report that biometrics can be used, so Disarm opens the prompt.
     */
    private fun allowBiometrics() =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    @Test fun consoleShowsStateEventsAndOfflinePresence() {
        openConsole("carol", "Cabin")
        waitFor("ARMED")
        waitFor("Panel offline")
        // The events are fetched after the panel's state, so they may show a frame later.
        waitFor("keypad")
    }

    @Test fun armCountsDownThenLiveStateShowsArmed() {
        openConsole("alice", "Lake House")
        waitFor("DISARMED")
        compose.onNodeWithText("Arm").performClick()
        waitFor("Command sent")
        waitFor("ARMING")
        // Checked right after ARMING shows, while the exit delay is still running.
        compose.onNodeWithText("EXIT DELAY").assertExists()
        waitFor("ARMED")
    }

    @Test fun armNightMovesToArmedNight() {
        openConsole("alice", "Lake House")
        compose.onNodeWithText("Night").performClick()
        waitFor("ARMING NIGHT")
        waitFor("ARMED NIGHT")
    }

    @Test fun commandToOfflinePanelIsUnreachable() {
        openConsole("carol", "Cabin")
        compose.onNodeWithText("Arm").performClick()
        waitFor("Panel unreachable")
    }

    @Test fun disarmWaitsForBiometricSuccess() {
        allowBiometrics()
        openConsole("alice", "Lake House")
        // Drains the request log so the later checks see only requests made after the click.
        paths()
        compose.onNodeWithText("Disarm").performClick()
        // The prompt is now open and nothing should have been sent yet.
        compose.waitForIdle()
        assertFalse("/api/devices/pnl-100/disarm" in paths())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Command sent")
        assertTrue("/api/devices/pnl-100/disarm" in paths())
    }

    @Test fun biometricErrorShowsSnackbarAndSendsNothing() {
        allowBiometrics()
        openConsole("alice", "Lake House")
        compose.onNodeWithText("Disarm").performClick()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        waitFor("Too many attempts")
        // The error leaves the panel's state unchanged.
        compose.onNodeWithText("DISARMED").assertExists()
        // The log wasn't drained in this test, so this covers every request since it began.
        assertFalse(paths().any { it.endsWith("/disarm") })
    }
}
