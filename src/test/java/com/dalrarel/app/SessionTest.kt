/*
 * UI tests of the session lifecycle: a successful sign-in and two failing ones, a session kept
 * across an activity restart, a token refresh and a refused refresh, and sign-out. The refresh
 * tests store an expired access token beside a valid or revoked refresh token, then count the
 * backend's refresh calls.
 */
package com.dalrarel.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalrarel.app.data.SessionResponse
import com.dalrarel.app.data.TokenStore
import com.dalrarel.app.push.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionTest : AppTest() {

    private fun signInWith(password: String) {
        launch()
        compose.onNodeWithText("Username").performTextInput("alice")
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test fun signInOpensHomesAndStartsNotifications() {
        signInWith("alice-pass")
        waitFor("Lake House")
        // nextStartedService returns the next service the app asked to start, which must be the
        // notification service.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun wrongPasswordShowsErrorAndStaysOnForm() {
        signInWith("nope")
        waitFor("Wrong username or password.")
        compose.onNodeWithText("Sign in").assertExists()
        assertFalse(repo.isLoggedIn())
    }

    @Test fun emptySignInShowsErrorWithoutCallingServer() {
        launch()
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Enter your username and password.")
        // Empty means the click never reached the backend.
        assertTrue(paths().isEmpty())
    }

    @Test fun storedSessionOpensHomesAfterRestart() {
        signInWith("alice-pass")
        waitFor("Lake House")
        scenario!!.close()
        // A fresh TokenStore reads the same SharedPreferences, so this checks that the session was
        // written to storage.
        assertTrue(TokenStore(app).isLoggedIn)
        launch()
        waitFor("Lake House")
        compose.onNodeWithText("Sign in").assertDoesNotExist()
    }

    @Test fun expiredAccessTokenIsRefreshedOnce() {
        signedIn()
        // Keeps the real refresh token but swaps the access token, so the first request gets a 401
        // and the authenticator refreshes.
        repo.tokenStore.save(SessionResponse("expired", repo.tokenStore.refreshToken!!))
        launch()
        waitFor("Lake House")
        // Exactly one refresh even if several requests got a 401. The authenticator is
        // synchronized, and later callers reuse the access token the first one saved.
        assertEquals(1, paths().count { it == "/api/token/refresh" })
        assertNotEquals("expired", repo.tokenStore.accessToken)
    }

    @Test fun refusedRefreshClearsSession() {
        signedIn()
        // The backend refuses the revoked refresh token, so the authenticator clears the store and
        // the homes load fails.
        repo.tokenStore.save(SessionResponse("expired", "revoked"))
        launch()
        waitFor("Couldn't load your homes.")
        assertFalse(repo.isLoggedIn())
    }

    @Test fun signOutEndsSessionAndShowsSignIn() {
        signedIn()
        launch()
        waitFor("Lake House")
        compose.onNodeWithContentDescription("Sign out").performClick()
        waitFor("Sign in")
        assertTrue("/api/logout" in paths())
        assertFalse(repo.isLoggedIn())
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
