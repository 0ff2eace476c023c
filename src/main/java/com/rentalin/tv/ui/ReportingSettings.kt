/*
 * Shows a one-time notice about crash and bug reports, plus a settings section for reports, with
 * both built on Reports. The notice's visibility is read from Reports once, and the notice is
 * dismissed only through its button. The settings section keeps local Compose state that mirrors
 * Reports. The crash switch writes through to setEnabled, and the bug form sends its category and
 * description with sendBug, then updates the UI from the callback. FocusRequesters connect the
 * category button, the text field and the send button so a TV remote can move between them.
 */
package com.rentalin.tv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.rentalin.tv.reporting.Reports

// A one-time reporting notice, shown while Reports says it is still
// needed. Its single button grabs TV focus the moment the dialog opens,
// so the remote's OK/D-pad select always has something to act on.
@Composable
fun ReportingNotice() {
    val context = LocalContext.current
    // The remember block calls Reports.get only on first composition and keeps that instance
    // across recompositions.
    val reports = remember { Reports.get(context) }
    // The visibility flag is seeded once from noticeNeeded(). Later changes inside Reports are not
    // observed, and only the button sets show to false.
    var show by remember { mutableStateOf(reports.noticeNeeded()) }
    val btn = remember { FocusRequester() }

    if (show) {
        // The dismiss callback does nothing, so acknowledging with the button is the only way to
        // hide the notice.
        PhantomDialog(
            onDismissRequest = {},
            title = {},
            text = {
                Text(
                    "RentaLin has opt-out crash reports and, when you tap " +
                        "Report a problem, opt-in manual bug reports. They include " +
                        "app and Android/device details, not passwords or names. " +
                        "Reports work without an account.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            {
                // The click records the acknowledgement with Reports, then clears the local flag
                // so the dialog leaves composition.
                PhantomButton(
                    onClick = {
                        reports.acknowledgeNotice()
                        show = false
                    },
                    modifier = Modifier.focusRequester(btn),
                ) { Text("Got it") }
                // Unit as the key makes this effect run once when the button enters composition,
                // not on every recomposition.
                LaunchedEffect(Unit) { btn.requestFocus() }
            },
        )
    }
}

// Reporting section of Settings: a switch for automatic crash reports
// and a form for sending a manual bug report.
@Composable
fun ReportingSettings() {
    val context = LocalContext.current
    val reports = remember { Reports.get(context) }
    // The switch flips the local state first and then passes the new value to setEnabled, so the
    // label and the stored setting stay in step.
    var auto by remember { mutableStateOf(reports.enabled()) }
    // rememberSaveable so what the user typed in Settings
    // survives an activity recreate / config change / process
    // death before they press Send.
    var desc by rememberSaveable { mutableStateOf("") }
    // The category is stored as a lowercase key from the cats list. The default "playback" is that
    // list's first entry.
    var category by rememberSaveable { mutableStateOf("playback") }
    // These three flags use plain remember, so a recreate resets them to false, false and empty
    // while desc and category are kept.
    var choosing by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val catFocus = remember { FocusRequester() }
    val sendFocus = remember { FocusRequester() }

    Text(
        "Reports work with or without an account. They include app and Android/device details. Do not include passwords, email addresses or other private information.",
    )
    PhantomButton(
        onClick = { auto = !auto; reports.setEnabled(auto) },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Automatic crash reports: ${if (auto) "On" else "Off"}") }
    Text(
        "Turning this off also clears unsent automatic crash reports. Manual reports are sent only when you select Send report.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    PhantomButton(
        onClick = { choosing = true },
        modifier = Modifier.focusRequester(catFocus),
    ) {
        // Only the first letter is capitalized for display, so "playback" shows as "Playback".
        Text("Category: ${category.replaceFirstChar { it.uppercase() }}")
    }
    // The onValueChange handler cuts the text at 4000 characters, so anything longer is silently
    // truncated.
    OutlinedTextField(
        value = desc,
        onValueChange = { desc = it.take(4000) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 100.dp)
            .focusProperties { up = catFocus; down = sendFocus; next = sendFocus }
            // On a TV remote up/down do not reliably leave a text box.
            // This preview handler sees those keys before the field and
            // moves focus directly; all other keys reach the field and
            // the IME as usual.
            .onPreviewKeyEvent { e ->
                val target = when (e.key) {
                    Key.DirectionDown -> sendFocus
                    Key.DirectionUp -> catFocus
                    else -> null
                }
                if (target != null) {
                    // Both KeyDown and KeyUp are consumed so the field never sees either half of
                    // the press. Focus moves only on KeyDown, so one press moves focus once.
                    if (e.type == KeyEventType.KeyDown) {
                        target.requestFocus()
                    }
                    true
                } else false
            },
        label = { Text("Describe the problem") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            sendFocus.requestFocus()
        }),
        maxLines = 4,
        minLines = 2,
    )
    // The isBlank check treats whitespace-only text such as "   " as empty, so the user gets a
    // prompt and nothing is sent.
    PhantomButton(
        onClick = {
            if (desc.isBlank()) {
                msg = "Describe the problem first."
            } else {
                // This disables the button through enabled = !sending, which blocks duplicate
                // sends until the callback runs.
                sending = true
                reports.sendBug(category, desc) { ok, info ->
                    sending = false
                    msg = info
                    // The info text is always shown, but desc is cleared only on success, so a
                    // failed report keeps its text for a retry. The category is never reset.
                    if (ok) desc = ""
                }
            }
        },
        modifier = Modifier.focusRequester(sendFocus),
        enabled = !sending,
    ) { Text(if (sending) "Saving…" else "Send report") }
    // msg is never cleared, only overwritten by the next result or prompt.
    if (msg.isNotEmpty()) Text(msg)

    if (choosing) {
        val cats = listOf("playback", "casting", "sync", "interface", "addons", "other")
        // Because it is remembered inside the if block, a new requester is created each time the
        // dialog opens.
        val selectedFocus = remember { FocusRequester() }
        PhantomDialog(
            onDismissRequest = { choosing = false; catFocus.requestFocus() },
            title = {},
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // category only ever holds a value from this list, so exactly one choice
                    // attaches selectedFocus and the effect below always has a target.
                    cats.forEach { value ->
                        PhantomChoice(
                            label = value.replaceFirstChar { it.uppercase() },
                            selected = category == value,
                            onClick = {
                                category = value
                                choosing = false
                                catFocus.requestFocus()
                            },
                            modifier = if (category == value) Modifier.focusRequester(selectedFocus) else Modifier,
                        )
                    }
                }
                LaunchedEffect(Unit) { selectedFocus.requestFocus() }
            },
        )
    }
}
