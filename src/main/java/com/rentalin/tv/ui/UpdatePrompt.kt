package com.rentalin.tv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.rentalin.tv.ui.theme.SupporterColors
import com.rentalin.tv.updates.ReleaseMarkdown
import com.rentalin.tv.updates.TvDownloadProgress
import com.rentalin.tv.updates.TvUpdateInfo
import kotlinx.coroutines.launch

/**
 * Offers a new version: its release notes (Markdown, rendered into a TextView), then Update now,
 * On next launch and Skip this version. While the download runs, the progress replaces the
 * choice and Back no longer closes the prompt.
 */
@Composable
fun UpdatePrompt(info: TvUpdateInfo, downloading: Boolean, progress: TvDownloadProgress?, onUpdateNow: () -> Unit, onNextLaunch: () -> Unit, onSkip: () -> Unit) {
    val notesScroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val updateFocus = remember { FocusRequester() }
    var notesFocused by remember { mutableStateOf(false) }
    // Every release newer than the installed one has its own notes; without them the top-level
    // notes are shown.
    val notes = remember(info) {
        if (info.releases.isEmpty()) info.notes
        else info.releases.joinToString("\n\n") { "### ${it.versionName}${if (it.date.isBlank()) "" else " · ${it.date}"}\n\n${it.notes}" }
    }
    PhantomDialog(
        onDismissRequest = { if (!downloading) onNextLaunch() },
        title = { Text("Update available · ${info.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                if (info.date.isNotBlank()) SubtitleText("Released ${info.date}")
                // The notes take focus so the remote can scroll them: up and down scroll until an
                // end is reached, then let focus move on.
                Box(
                    Modifier.fillMaxWidth().heightIn(max = 220.dp)
                        .border(if (notesFocused) 2.dp else 1.dp, if (notesFocused) SupporterColors.focus else Color(0xFF424550), RoundedCornerShape(12.dp))
                        .onFocusChanged { notesFocused = it.isFocused }
                        .onPreviewKeyEvent { event ->
                            when {
                                event.key == Key.DirectionDown && notesScroll.value < notesScroll.maxValue -> { if (event.type == KeyEventType.KeyDown) scope.launch { scrollNotesDown(notesScroll) }; true }
                                event.key == Key.DirectionUp && notesScroll.value > 0 -> { if (event.type == KeyEventType.KeyDown) scope.launch { scrollNotesUp(notesScroll) }; true }
                                else -> false
                            }
                        }
                        .focusable()
                        .verticalScroll(notesScroll)
                        .padding(14.dp),
                ) {
                    AndroidView(
                        factory = { context -> createPromptTextView(context) },
                        modifier = Modifier.fillMaxWidth(),
                        update = { view -> ReleaseMarkdown.render(view, notes) },
                    )
                }
                if (downloading || progress != null) {
                    val percent = progress?.percent ?: 0
                    // Until the first size is known the bar runs without a value.
                    if (progress == null || progress.totalBytes <= 0) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                    Text(if (downloading) "Downloading… $percent%" else "Downloaded $percent%", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        confirmButton = {
            CinemaAction(if (downloading) "Downloading…" else "Update now", onUpdateNow, Modifier.focusRequester(updateFocus), enabled = !downloading)
            // Inside the dialog, so the button is attached when focus is requested.
            LaunchedEffect(Unit) { updateFocus.requestFocusSafely() }
        },
        dismissButton = {
            CinemaAction("Skip this version", onSkip, enabled = !downloading)
            CinemaAction("On next launch", onNextLaunch)
        },
    )
}
