/*
 * Shows one of two layouts, chosen by whether user is null: a signed-in summary, or a sign-in form
 * that toggles into account creation. The form's text lives in local state and is handed to the
 * callbacks, while loading and message come back from the caller. Private helpers draw each field
 * and the dismissible message.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.TvUserUi

/**
 * The account part of Settings › My profile. Signed out it offers e-mail sign-in, account
 * creation and Google sign-in; signed in it shows the account, the supporter profile and sign-out.
 * Validation (matching passwords, length, display name) is the view model's, which reports
 * through message. Every action is disabled while loading.
 */
@Composable
fun ProfileAccountPanel(user: TvUserUi?, loading: Boolean, message: String?, signIn: (String, String) -> Unit, createAccount: (String, String, String, String) -> Unit, googleSignIn: () -> Unit, signOut: () -> Unit, dismissMessage: () -> Unit) {
    // Returning here keeps the form state below out of composition while signed in.
    if (user != null) {
        SettingsPanel {
            Text("Your account", style = MaterialTheme.typography.titleLarge)
            // Blank parts are dropped: with both present it reads "<name> · <e-mail>", and a blank
            // name leaves only the e-mail.
            SubtitleText("Signed in as ${listOf(user.displayName, user.email).filter { it.isNotBlank() }.joinToString(" · ")}")
            SupporterProfilePanel()
            message?.let { AccountMessage(it, dismissMessage) }
            CinemaAction(if (loading) "Signing out…" else "Sign out", signOut, enabled = !loading)
        }
        return
    }
    // The mode, the name and the e-mail survive configuration changes through saved state.
    var creating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    // Passwords are kept out of saved instance state.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Text(if (creating) "Create your Phantom account" else "Sign in with e-mail", style = MaterialTheme.typography.titleMedium)
        // The name and confirmation fields show only when creating, but their state persists, so
        // switching back to creation shows them as they were left.
        if (creating) AccountField("Display name", name, KeyboardType.Text) { name = it }
        AccountField("E-mail", email, KeyboardType.Email) { email = it }
        AccountField("Password", password, KeyboardType.Password) { password = it }
        if (creating) AccountField("Confirm password", confirm, KeyboardType.Password) { confirm = it }
        message?.let { AccountMessage(it, dismissMessage) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The label prefers the loading text, then the mode. Name and e-mail lose surrounding
            // spaces, passwords are sent exactly as typed, and sign-in sends neither the name nor
            // the confirmation.
            CinemaAction(
                when { loading -> "Please wait…"; creating -> "Create account"; else -> "Sign in" },
                { if (creating) createAccount(name.trim(), email.trim(), password, confirm) else signIn(email.trim(), password) },
                enabled = !loading,
            )
            // Switching forms drops a message that belonged to the other form.
            CinemaAction(if (creating) "I have an account" else "Create account", { creating = !creating; dismissMessage() }, enabled = !loading)
        }
        SubtitleText("Or use the Google account of this device.")
        // Offered in either mode of the form.
        CinemaAction("Sign in with Google", googleSignIn, enabled = !loading)
    }
}

/** A single-line field; password fields hide their text. */
@Composable
private fun AccountField(label: String, value: String, type: KeyboardType, change: (String) -> Unit) {
    // Masking depends on the keyboard type alone, and every field asks the keyboard for a Next
    // action.
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type, imeAction = ImeAction.Next),
    )
}

/**
 * An error line with a Dismiss action beside it; dismissing only calls back, and the text stays
 * until the caller stops passing message.
 */
@Composable
private fun AccountMessage(message: String, dismiss: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight without fill lets a long message take the spare width but no more than it needs,
        // so Dismiss stays in view.
        Column(Modifier.weight(1f, fill = false)) { ErrorText(message) }
        CinemaAction("Dismiss", dismiss)
    }
}
