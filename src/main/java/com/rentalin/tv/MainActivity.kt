/*
 * Hosts the TV app's Compose UI and connects it to the Android lifecycle, Google sign-in and a
 * foreground player view. On creation it starts several shared account and sync singletons, hides
 * the system bars and builds a Google sign-in client. The client's result reaches the view model
 * as an ID token or as a message. Later lifecycle callbacks open the playback service when the
 * activity starts and stop it only when the activity is truly finishing. They also pause player
 * views on stop unless background playback is allowed, and refresh account data on every resume.
 * Up and down key presses are offered to a visible player view before normal dispatch.
 */
package com.rentalin.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.rentalin.tv.data.CloudAccountSync
import com.rentalin.tv.player.PhantomStreamPlayerView
import com.rentalin.tv.supporter.SupporterStore
import com.rentalin.tv.torrent.PlaybackPreferences
import com.rentalin.tv.torrent.TorrentPlaybackService
import com.rentalin.tv.torrent.TrackingAccounts
import com.rentalin.tv.torrent.TrackingAutoSync
import com.rentalin.tv.torrent.TrackingConnections
import com.rentalin.tv.ui.RentaLinTvApp
import com.rentalin.tv.ui.RentaLinTvViewModel
import com.rentalin.tv.ui.theme.PhantomTvTheme

class MainActivity : ComponentActivity() {
    private val viewModel: RentaLinTvViewModel by viewModels()
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches the started state. Reading the task's result throws when sign-in
     * failed or was cancelled, and runCatching turns that into an auth message.
     */
    private val googleSignInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        runCatching {
            GoogleSignIn.getSignedInAccountFromIntent(result.data).result
        }.onSuccess { account ->
            val token = account.idToken
            // An account without an ID token cannot be passed on, so a message is shown and no
            // sign-in call is made.
            if (token.isNullOrBlank()) {
                viewModel.showAuthMessage("Google sign in did not return an ID token.")
            } else {
                viewModel.signInWithGoogle(token)
            }
        }.onFailure { error ->
            viewModel.showAuthMessage(error.localizedMessage ?: "Google sign in failed.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SupporterStore.start(this)
        CloudAccountSync.start(this)
        TrackingConnections.start(this)
        TrackingAutoSync.install(application)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemUi()
        // Requesting the ID token against the web client ID is what lets the returned account
        // carry the token checked above.
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
        setContent {
            PhantomTvTheme {
                RentaLinTvApp(
                    viewModel = viewModel,
                    onGoogleLoginRequested = {
                        googleSignInClient.signOut().addOnCompleteListener {
                            googleSignInLauncher.launch(googleSignInClient.signInIntent)
                        }
                    }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        TorrentPlaybackService.open(this)
    }

    override fun onStop() {
        // Runs before super.onStop so players are paused while the view tree is still attached.
        if (!PlaybackPreferences.background(this)) {
            pauseViews(window.decorView)
        }
        super.onStop()
    }

    /**
     * Walks the whole view tree depth-first and pauses every player view it finds, including
     * hidden ones.
     */
    private fun pauseViews(view: View) {
        if (view is PhantomStreamPlayerView) view.pauseForBackground()
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) pauseViews(view.getChildAt(index))
        }
    }

    override fun onDestroy() {
        // isFinishing is false for configuration changes such as rotation, so the playback service
        // survives recreation and is stopped only when the activity really ends.
        if (isFinishing) {
            stopService(Intent(this, TorrentPlaybackService::class.java))
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from the sign-in screen, so account state is
        // pulled again each time.
        CloudAccountSync.refresh()
        TrackingAccounts.sync(this)
        viewModel.refreshAccountData()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can reappear after dialogs or other windows take focus, so they are hidden
        // again whenever focus returns.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    // Up/down keys go to a visible player first.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only DPAD_UP and DPAD_DOWN trigger the tree search. If a shown player returns true,
        // normal dispatch is skipped. If it returns false or no player is found, the event falls
        // through to super.
        val player = if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) findPlayer(window.decorView) else null
        return player?.dispatchKeyEvent(event) == true || super.dispatchKeyEvent(event)
    }

    private fun findPlayer(view: View): PhantomStreamPlayerView? {
        // isShown also requires every ancestor to be visible. The first match in depth-first order
        // wins, so only one player receives the key.
        if (view is PhantomStreamPlayerView && view.isShown) return view
        if (view !is ViewGroup) return null
        for (index in 0 until view.childCount) {
            findPlayer(view.getChildAt(index))?.let { return it }
        }
        return null
    }

    private fun hideSystemUi() {
        // Sets the legacy immersive-sticky flags and also hides the system bars through the insets
        // controller. With sticky mode, bars swiped into view hide again on their own.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        WindowInsetsControllerCompat(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
    }
}
