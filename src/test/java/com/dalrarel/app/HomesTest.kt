/*
 * UI tests of the homes list. A home with a panel opens its console and one without doesn't, an
 * account with no homes shows the empty text, and a stopped backend shows the load error.
 */
package com.dalrarel.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class HomesTest : AppTest() {

    @Test fun homeWithPanelOpensItsConsoleAndHomeWithoutDoesNot() {
        signedIn()
        launch()
        waitFor("City Flat")
        compose.onNodeWithText("No panel linked yet").assertExists()
        compose.onNodeWithText("City Flat").performClick()
        // Clicking a home without a panel must not open a console.
        compose.onNodeWithText("Recent events").assertDoesNotExist()
        compose.onNodeWithText("Lake House").performClick()
        waitFor("Recent events")
    }

    @Test fun accountWithoutHomesShowsEmptyText() {
        signedIn("bob")
        launch()
        waitFor("No homes yet.")
    }

    @Test fun failedLoadShowsError() {
        signedIn()
        // Stopped after signing in, so the stored session is valid but every later request fails.
        backend.server.shutdown()
        launch()
        waitFor("Couldn't load your homes.")
    }
}
