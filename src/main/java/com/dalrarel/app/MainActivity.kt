/*
 * Sets up the single activity, asks for notification permission on Android 13 and later, and hosts
 * a Compose navigation graph with login, homes, device and settings routes. Both the start route
 * and the early start of the notification service depend on repo.isLoggedIn(). Logging in starts
 * the service and replaces login with homes. Logging out stops the service, awaits repo.logout()
 * in a coroutine, then replaces homes with login.
 */
package com.dalrarel.app

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalrarel.app.data.Repository
import com.dalrarel.app.push.NotificationService
import com.dalrarel.app.ui.DalraRelTheme
import com.dalrarel.app.ui.DeviceScreen
import com.dalrarel.app.ui.HomesScreen
import com.dalrarel.app.ui.LoginScreen
import com.dalrarel.app.ui.SettingsScreen
import kotlinx.coroutines.launch

/** The launcher: a FragmentActivity, since DeviceScreen's biometric prompt needs one. */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Alarm notifications need this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent { DalraRelTheme { AppNav(App.from(this).repository) } }
    }
}

@Composable
fun AppNav(repo: Repository) {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on Unit, so it runs once when AppNav enters composition. A session that is already
    // logged in starts the service without passing through login.
    LaunchedEffect(Unit) {
        if (repo.isLoggedIn()) NotificationService.start(context)
    }

    NavHost(navController = nav, startDestination = if (repo.isLoggedIn()) "homes" else "login") {
        composable("login") {
            // The lambda is rebuilt only when context or nav change, so LoginScreen gets the same
            // callback across recompositions.
            val onLoggedIn = remember(context, nav) {
                {
                    NotificationService.start(context)
                    // Removing login inclusively means Back from homes leaves the app instead of
                    // returning to login.
                    nav.navigate("homes") { popUpTo("login") { inclusive = true } }
                    Unit
                }
            }
            LoginScreen(repo, onLoggedIn)
        }
        composable("homes") {
            // Uri.encode keeps names containing spaces, '?', '&' or '/' from breaking the route
            // pattern. For example, "Living room" becomes "Living%20room".
            val onDevice = remember(nav) { { id: String, name: String -> nav.navigate("device/$id?name=${Uri.encode(name)}"); Unit } }
            val onSettings = remember(nav) { { nav.navigate("settings"); Unit } }
            val onLogout = remember(context, scope, repo, nav) {
                {
                    NotificationService.stop(context)
                    // Navigation waits until logout finishes, while the service is stopped right
                    // away.
                    scope.launch {
                        repo.logout()
                        nav.navigate("login") { popUpTo("homes") { inclusive = true } }
                    }
                    Unit
                }
            }
            HomesScreen(repo, onDevice, onSettings, onLogout)
        }
        composable(
            "device/{id}?name={name}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            // The name is empty when the query part is absent, since its default value is "".
            val name = entry.arguments?.getString("name").orEmpty()
            val onBack = remember(nav) { { nav.popBackStack(); Unit } }
            DeviceScreen(repo, id, name, onBack)
        }
        composable("settings") {
            val onBack = remember(nav) { { nav.popBackStack(); Unit } }
            SettingsScreen(repo, onBack)
        }
    }
}
