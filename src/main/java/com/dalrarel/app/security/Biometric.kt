/*
 * Shows the biometric prompt and reports the result through one of two callbacks. confirm first
 * checks that the device can authenticate with weak biometrics, and reports an error at once when
 * it can't. Otherwise it opens a prompt whose callback sends success to onSuccess and every error
 * to onError, including a press of the Cancel button.
 */
package com.dalrarel.app.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Gates an action behind the device's biometric prompt. */
object Biometric {

    /**
     * [onSuccess] runs only after a successful authentication. An error, a cancel, or a device
     * that can't authenticate reaches [onError] instead.
     */
    fun confirm(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit,
    ) {
        if (BiometricManager.from(activity).canAuthenticate(BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
            onError(Exception("Biometric authentication is not available"))
            return
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // onAuthenticationFailed isn't overridden, so a rejected attempt leaves the prompt
            // open for another try.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                onError(Exception(errString.toString()))
        }
        // Callbacks run on the main executor, so onSuccess and onError may change UI state.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(BIOMETRIC_WEAK)
                .setNegativeButtonText("Cancel")
                .build(),
        )
    }
}
