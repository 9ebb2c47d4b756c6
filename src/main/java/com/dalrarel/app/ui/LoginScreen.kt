/*
 * Compose sign-in form that keeps its fields, error and busy flag across recompositions and signs
 * in on a coroutine tied to the composition. A click validates locally and disables the button
 * while the request runs. Success calls onLoggedIn and leaves busy set. Failure shows a message
 * and enables the button again.
 */
package com.dalrarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrarel.app.data.Repository
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Sign-in form; [onLoggedIn] runs once the session is stored. */
@Composable
fun LoginScreen(repo: Repository, onLoggedIn: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Tied to this composable, so leaving the screen cancels a sign-in still in flight.
    val scope = rememberCoroutineScope()

    Scaffold(topBar = { TopAppBar(title = { Text("Home Alarm") }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(),
                label = { Text("Username") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
                label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            error?.let { Text(it, color = AlarmColors.Danger) }
            Button(
                onClick = {
                    if (username.isBlank() || password.isEmpty()) {
                        // The username is trimmed before sending, so a blank one counts as empty.
                        // The password counts as empty only with no characters, so a password of
                        // spaces is sent.
                        error = "Enter your username and password."
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        // busy was set before the launch, so enabled = !busy ignores a second tap
                        // while this request runs.
                        try {
                            // The username is trimmed but the password is not: "  alice " is sent
                            // as "alice".
                            repo.login(username.trim(), password)
                        } catch (e: Exception) {
                            // Only an HTTP 401 means bad credentials. Network errors and other
                            // status codes get the retry message.
                            error = if (e is HttpException && e.code() == 401) "Wrong username or password."
                                    else "Couldn't sign in. Try again."
                            busy = false
                            return@launch
                        }
                        // Outside the try, so an exception from onLoggedIn isn't shown as a
                        // sign-in failure.
                        onLoggedIn()
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign in") }
        }
    }
}
