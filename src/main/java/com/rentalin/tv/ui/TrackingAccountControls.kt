/*
 * Renders a TV settings block for linking tracking accounts. It shows one card per service with a
 * connect or disconnect action, a sync button, a dialog for showing, hiding and reordering home
 * shelves, and a sign-in dialog. Screen state lives in remembered Compose values, while connection
 * status is read from shared preferences; a preference listener bumps a counter so those reads
 * refresh. Choosing Connect sets `login`, which starts a device-code flow in a LaunchedEffect. The
 * flow fetches a code off the main thread, shows it, and polls until a token arrives, the code
 * expires or the dialog closes.
 */
package com.rentalin.tv.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.rentalin.tv.torrent.TrackingAccounts
import com.rentalin.tv.torrent.TrackingShelves

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TrackingAccountControls() {
    val context = LocalContext.current
    val preferences = TrackingAccounts.prefs(context)
    // The value itself carries no meaning; each preference write increments it, and reading it
    // below makes this composable recompose so `connected()` and the status strings are read
    // again.
    var revision by remember { mutableIntStateOf(0) }
    var showShelves by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") }
    var activationUrl by remember { mutableStateOf("") }
    var activationCode by remember { mutableStateOf("") }
    // Keyed on `preferences`, so a different instance re-registers, and onDispose unregisters so
    // the listener does not outlive the composable.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision++ }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Read so that preference changes trigger recomposition.
    revision
    Text("Connected accounts", style = MaterialTheme.typography.titleLarge)
    listOf("trakt" to "Trakt", "simkl" to "SIMKL").forEach { (service, name) ->
        val connected = TrackingAccounts.connected(context, service)
        // Called inside the loop, so it is keyed by position; the fixed two-item list gives each
        // service card its own requester.
        val requester = remember { BringIntoViewRequester() }
        val scope = rememberCoroutineScope()
        // When any child of the card gains focus, the card scrolls into view, which keeps the
        // focused card visible during D-pad navigation.
        Column(Modifier.fillMaxWidth().bringIntoViewRequester(requester).onFocusChanged { if (it.hasFocus) scope.launch { requester.bringIntoView() } }.focusGroup().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(18.dp)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(name, style = MaterialTheme.typography.titleLarge)
            // The status is stored under a per-service key such as "trakt_status", with
            // "Connected" used when no value is stored.
            val status = if (connected) preferences.getString("${service}_status", "Connected").orEmpty() else "Connect to sync your watch history"
            Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
            CinemaAction(if (connected) "Disconnect $name" else "Connect $name", {
                // Connect does not sign in directly; it sets `login`, which opens the sign-in
                // dialog and starts the polling effect below.
                if (connected) TrackingAccounts.disconnect(context, service) else login = service
            })
        }
    }
    // Enabled only while at least one of the two services is connected.
    CinemaAction("Sync library and watch history", { TrackingAccounts.syncNow(context) }, enabled = TrackingAccounts.connected(context, "trakt") || TrackingAccounts.connected(context, "simkl"))
    CinemaAction("Home sections", { showShelves = true })

    if (showShelves) PhantomDialog({ showShelves = false }, { Text("Home sections") }, { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Recommendations based on your connected accounts, using TMDB.")
        TrackingShelves.order(context).forEach { key ->
            PhantomChoice(TrackingShelves.title(key), !TrackingShelves.hidden(context, key), { TrackingShelves.toggle(context, key) })
            CinemaAction("Move up", { TrackingShelves.moveUp(context, key) })
        }
    } }, confirmButton = { CinemaAction("Done", { showShelves = false }) })

    // Setting `login` to null, from Close, dismissal or success, removes this block from
    // composition and cancels the running effect.
    login?.let { service ->
        // Device-code sign-in: show the code, then poll until approved or expired.
        LaunchedEffect(service, preferences) {
            // Clears the previous attempt so an old code or link is not shown while a new one is
            // requested.
            message = "Preparing secure sign-in…"; activationUrl = ""; activationCode = ""
            // CancellationException is rethrown so closing the dialog is not reported as a
            // failure; any other exception becomes a retry message.
            try {
                val code = withContext(Dispatchers.IO) { TrackingAccounts.begin(service) }
                activationUrl = TrackingAccounts.activationUrl(service, code)
                activationCode = code.optString("user_code")
                message = "Waiting for approval…"
                // The deadline comes from expires_in seconds, defaulting to 900; for example, 600
                // gives a deadline 600,000 ms from now. The monotonic elapsedRealtime clock means
                // wall-clock changes do not shift it.
                var waitUntil = SystemClock.elapsedRealtime() + code.optInt("expires_in", 900) * 1_000L
                // The server interval is floored at 5 seconds, so an interval of 3 still waits 5.
                var pollSeconds = maxOf(5, code.optInt("interval", 5))
                while (SystemClock.elapsedRealtime() < waitUntil) {
                    delay(pollSeconds * 1_000L)
                    try {
                        // A null result means the code is not yet approved; a token is stored,
                        // closes the dialog and ends the effect.
                        withContext(Dispatchers.IO) { TrackingAccounts.poll(service, code) }?.let { token ->
                            TrackingAccounts.connect(context, service, token); login = null; return@LaunchedEffect
                        }
                    } catch (error: TrackingAccounts.ApiException) {
                        // A 429 response lengthens every later wait by 5 seconds (5 becomes 10,
                        // then 15); any other API error falls through to the outer catch.
                        if (error.status != 429) throw error
                        pollSeconds += 5
                    }
                }
                // Reached only when the deadline passes without a token.
                message = "This code expired. Close this window and connect again."
            } catch (error: CancellationException) { throw error } catch (_: Exception) { message = "Could not connect. Close this window and try again." }
        }
        PhantomDialog({ login = null }, { Text("Connect ${if (service == "trakt") "Trakt" else "SIMKL"}") }, {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The code and link appear only after `begin()` has returned a code.
                if (activationCode.isNotEmpty()) {
                    SelectionContainer { Text("Code: $activationCode") }
                    CinemaAction("Copy activation code", { (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Activation code", activationCode)); Toast.makeText(context, "Activation code copied", Toast.LENGTH_SHORT).show() })
                    // If no activity can open the link, a toast asks the user to open it on
                    // another device instead.
                    CinemaAction(activationUrl, { try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activationUrl))) } catch (_: Exception) { Toast.makeText(context, "Open $activationUrl on your phone", Toast.LENGTH_LONG).show() } })
                }
                Text(message)
            }
        }, { CinemaAction("Close", { login = null }) })
    }
}
