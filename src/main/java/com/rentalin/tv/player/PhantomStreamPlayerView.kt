/*
 * An ExoPlayer-based TV player view that plays a list of sources with automatic fallback. play()
 * starts at the first source. playSource bumps token, and resolveNextStartVariant either plays a
 * URL at once or sniffs it in a hidden WebView. stopVariant bumps generation, so late results from
 * worker threads or the WebView are dropped. Errors go through variantNext to the next variant,
 * and failAttempt moves on to the next source that has not failed. While the view is attached, a
 * half-second tick drives the loader, Skip Intro and progress reports; detaching releases
 * everything.
 */
package com.rentalin.tv.player

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.rentalin.tv.R
import com.rentalin.tv.data.SourceLink
import com.rentalin.tv.data.SubtitleUi
import com.rentalin.tv.torrent.AddonDataSource
import com.rentalin.tv.torrent.IntroDb
import com.rentalin.tv.torrent.PlaybackPreferences
import com.rentalin.tv.torrent.PlaybackTuning
import com.rentalin.tv.torrent.SubtitleFile
import com.rentalin.tv.torrent.TorrentPlaybackService
import com.rentalin.tv.torrent.TorrentSession
import com.rentalin.tv.torrent.TorrentSpec
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale
import org.json.JSONArray

/**
 * Plays the given sources in order, each attempt identified by a token: a source's URL and its
 * alternate URLs are tried in turn (StartVariant), and when all fail the next source that has not
 * failed is tried. Magnets stream through TorrentSession, direct links play with their headers, and
 * embed pages are loaded in a hidden WebView until a media request is seen.
 */
@OptIn(UnstableApi::class)
class PhantomStreamPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /** Shown on the controls. The torrent notification service is handed it, but shows its own fixed text. */
    var title: String = ""
        set(value) { field = value; findViewWithTag<TextView>("title")?.text = value }
    /** Position and duration in ms, every 15 s while playing and when playback pauses or stops. */
    var onProgress: (Long, Long) -> Unit = { _, _ -> }
    /** The media played to its end; whether the next episode follows is the caller's choice. */
    var onEnded: () -> Unit = {}
    /** The torrent notification's stop button ended playback. */
    var onClose: () -> Unit = {}

    /**
     * newPlayer creates it on the first media, and it is kept across variants and sources; only
     * release sets it back to null.
     */
    var player: ExoPlayer? = null
        private set
    /**
     * The pending 25 s sniff timeout. It is removed when media is found or the variant stops.
     */
    internal var variantTimeout: Runnable? = null

    private val playerView: PlayerView
    private val loader: View
    private val loaderProgress: ProgressBar
    private val loaderText: TextView
    private val skipIntro: Button
    private var sources: List<SourceLink> = emptyList()
    /**
     * Index into sources of the current attempt. It is -1 before play and after release, which the
     * tick and the track listener treat as idle.
     */
    private var index = -1
    /** Read from the WebView's threads by isCurrentWebView. */
    @Volatile private var token = 0
    @Volatile private var webView: WebView? = null
    /** Bumped whenever a variant stops, so late results of a stopped one are dropped. */
    private var generation = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Moves on from the current variant. resolveNextStartVariant sets it for each variant and
     * stopVariant clears it, so errors that arrive after a stop do nothing.
     */
    private var variantNext: (() -> Unit)? = null
    /**
     * Open only while a magnet variant is current; stopVariant ends the notification service and
     * closes it.
     */
    private var session: TorrentSession? = null
    /** Starts the current media with the given subtitles; null until media is found. */
    private var media: ((List<MediaItem.SubtitleConfiguration>) -> Unit)? = null
    /**
     * Recreated for each source. It receives the data source's transfers and gives the loader bar
     * its fraction.
     */
    private var startup = StartupProgress()
    /**
     * Resolve stage passed to the loader: 0 while resolving, 0.25 once a sniffed media URL is
     * found, 0.5 once media starts.
     */
    private var resolver = 0f
    /**
     * Position the next media starts at: the play() argument at first, then the last ready
     * position the tick saw, so a fallback source or a subtitle reload resumes where playback was.
     */
    private var resumeAt = 0L
    /**
     * elapsedRealtime of the last onProgress call, used to space periodic reports 15 s apart.
     */
    private var lastReport = 0L
    /**
     * Set once every source has failed. It hides the progress bar and keeps the loader shown with
     * the failure text.
     */
    private var exhausted = false
    /**
     * Indexes of sources that failed. A source leaves this set when it is chosen again.
     */
    private val failed = mutableSetOf<Int>()
    /**
     * Sources that were left before they failed, for example after a manual switch; the Sources
     * list shows them as tried.
     */
    private val tried = mutableSetOf<Int>()
    /**
     * Track summary per source index, written once that source's tracks are known.
     */
    private val details = mutableMapOf<Int, String>()
    /**
     * Read on load's worker thread after prepare.
     */
    @Volatile private var addonSubtitles: List<SubtitleUi> = emptyList()
    private var introRange: LongArray? = null

    /**
     * Ad hosts answered with an empty response while sniffing. The list is read from an optional
     * asset; none ships, so nothing is blocked unless one is added.
     */
    private val blockedHosts: Set<String> by lazy {
        // A missing asset or a read error gives an empty set. Lines are normalized and filtered
        // before they are stored, so isBlockedRequest passes hosts through the same normalizer.
        runCatching { context.assets.open("blocked_hosts.txt").bufferedReader().use { it.readLines() } }
            .getOrDefault(emptyList()).map(BlockedHostNormalizer).filter(BlockedHostFilter).toSet()
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Reports before onEnded, so the final position reaches onProgress first.
            if (state == Player.STATE_ENDED) { report(); onEnded() }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Pausing, buffering or stopping each report the position once.
            if (!isPlaying) report()
        }

        // A failing media moves on to the next variant, then to the next source.
        override fun onPlayerError(error: PlaybackException) {
            variantNext?.invoke()
        }

        override fun onTracksChanged(tracks: Tracks) {
            // The summary is stored per source, so the Sources dialog can show what each source
            // offered.
            if (index >= 0 && !tracks.isEmpty) details[index] = describe(tracks)
        }
    }

    /** Loader, Skip Intro and progress reports, twice a second. */
    private val tick = object : Runnable {
        override fun run() {
            val exo = player
            val ready = exo?.playbackState == Player.STATE_READY
            val waiting = !ready && exo?.playbackState != Player.STATE_ENDED
            // The loader shows while a source is current and the player is neither ready nor ended
            // (which includes having no player yet). Once all sources have failed, it stays shown.
            loader.visibility = if (index >= 0 && (waiting || exhausted)) VISIBLE else GONE
            loaderProgress.visibility = if (exhausted) GONE else VISIBLE
            if (exo != null && !exhausted) {
                // Buffered milliseconds over 2500; for example, 1250 ms buffered gives 0.5 to
                // StartupProgress.
                val buffered = exo.totalBufferedDuration / 2500f
                loaderProgress.progress = (startup.fraction(buffered, resolver, ready) * 100).toInt()
            }
            val showSkip = exo != null && ready && IntroDb.active(introRange, exo.currentPosition, exo.duration)
            // Visibility changes only when the answer flips, so focus is requested once when the
            // button appears, not on every tick, and only while the controls are hidden.
            if (showSkip != (skipIntro.visibility == VISIBLE)) {
                skipIntro.visibility = if (showSkip) VISIBLE else GONE
                if (showSkip && !playerView.isControllerFullyVisible) skipIntro.requestFocus()
            }
            if (exo != null && ready) {
                // A later source or a subtitle reload starts at this position.
                resumeAt = exo.currentPosition
                if (exo.isPlaying && SystemClock.elapsedRealtime() - lastReport >= 15_000) report()
            }
            // Reposts itself every 500 ms until onDetachedFromWindow removes it.
            postDelayed(this, 500)
        }
    }

    /**
     * Views are found by tag in the inflated layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.phantom_tv_player, this, true)
        playerView = findViewWithTag("player")
        loader = findViewWithTag("loader")
        loaderProgress = findViewWithTag("loader_progress")
        loaderText = findViewWithTag("loader_text")
        skipIntro = findViewWithTag("skip_intro")
        PlaybackTuning.subtitles(context, playerView.subtitleView)
        val step = PlaybackPreferences.seekSeconds(context) * 1000L
        // The time bar may be absent from the layout. When it is present, each D-pad step seeks by
        // the same configured seconds as the player's seek increments.
        findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.setKeyTimeIncrement(step)
        findViewById<View>(R.id.phantom_sources)!!.setOnClickListener { showSources() }
        findViewWithTag<View>("audio").setOnClickListener { chooseTrack(C.TRACK_TYPE_AUDIO, "Audio") }
        findViewWithTag<View>("subtitles").setOnClickListener { chooseTrack(C.TRACK_TYPE_TEXT, "Subtitles") }
        findViewWithTag<View>("settings").setOnClickListener {
            // Settings opens a two-item menu with nothing checked; 0 is Speed and anything else is
            // Quality.
            choose("Playback", listOf("Speed", "Quality"), -1) { if (it == 0) chooseSpeed() else chooseQuality() }
        }
        // Seeks to the intro's end, the second element of {start, end}.
        skipIntro.setOnClickListener { introRange?.let { player?.seekTo(it[1]) } }
    }

    /** Starts with the first source, at startPositionMs. */
    fun play(sources: List<SourceLink>, startPositionMs: Long = 0L) {
        this.sources = sources
        resumeAt = startPositionMs
        failed.clear(); tried.clear(); details.clear()
        // An empty list starts nothing.
        if (sources.isNotEmpty()) playSource(0)
    }

    /** The intro window from IntroRangeLoader ({start, end} ms), or null; ignored while IntroDB is off. */
    fun setIntroRange(range: LongArray?) {
        // The preference is read when the range is set, so turning IntroDB on later needs another
        // call.
        introRange = range?.takeIf { PlaybackPreferences.introDb(context) }
    }

    /**
     * Add-on subtitles offered with every source from now on. With reload, the playing media is
     * prepared again at its position so that they can be chosen at once. Each add-on's answer
     * brings the whole list so far, so an unchanged list changes nothing.
     */
    fun setAddonSubtitles(subtitles: List<SubtitleUi>, reload: Boolean) {
        if (subtitles == addonSubtitles) return
        addonSubtitles = subtitles
        // Before any media is found there is nothing to reload; the next load reads the new list
        // itself.
        val start = media ?: return
        if (!reload) return
        resumeAt = player?.currentPosition ?: resumeAt
        // The reload has an empty prepare, and it only starts if the same media is still current,
        // so a variant change during the download drops it.
        load(sources[index], {}) { subs -> if (media === start) start(subs) }
    }

    fun pauseForBackground() {
        player?.pause()
        // Reports after pausing, so the reported position is where playback stopped.
        report()
    }

    /** Stops every attempt and frees the player; play() starts again. */
    fun release() {
        report()
        // Bumping token turns every pending callback of the current attempt into a no-op.
        token++
        stopVariant()
        player?.release()
        player = null
        playerView.player = null
        index = -1
    }

    // Up/down with the controls hidden bring them up (focus on play/pause); once shown, they move
    // focus. Back hides shown controls before it closes the player.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val vertical = event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        val shown = playerView.isControllerFullyVisible
        if (vertical && !shown) {
            // Both the down and up halves are consumed; only the down half shows the controls.
            if (event.action == KeyEvent.ACTION_DOWN) playerView.showController()
            return true
        }
        // Both halves of Back are kept from the activity, so that it does not close the player.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && shown) {
            if (event.action == KeyEvent.ACTION_UP) playerView.hideController()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(tick)
        playerView.requestFocus()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        // Detaching frees the player, so a view that is attached again needs a new play().
        release()
        super.onDetachedFromWindow()
    }

    private fun playSource(i: Int) {
        // Leaving a source that has not failed marks it tried, for example when switching from 2
        // to 4 in the Sources dialog.
        if (index >= 0 && index != i && index !in failed) tried += index
        stopVariant()
        index = i
        val candidate = sources[i]
        // A new token invalidates the callbacks of the previous source's variants and its WebView.
        val t = ++token
        // Choosing a failed source again clears its mark, so it can be retried.
        failed -= i
        exhausted = false
        startup = StartupProgress()
        loaderText.text = "${candidate.name} · ${resources.getString(R.string.source_loading)}"
        // The main URL comes first, and duplicates are removed so a repeated alternate is not
        // tried twice.
        resolveNextStartVariant(t, (listOf(candidate.url) + candidate.alternateUrls).distinct(), candidate, 0)
    }

    internal fun resolveNextStartVariant(token: Int, variants: List<String>, candidate: SourceLink, index: Int) {
        // The call is stale when a newer source or release has bumped the token.
        if (token != this.token) return
        stopVariant()
        val url = variants[index]
        // Set before the variant starts, so its failures reach its own StartVariant.
        variantNext = StartVariant(index, variants, this, token, candidate)
        // Magnets, and direct links that are not external, play at once; every other URL is
        // treated as a page and sniffed.
        if (TorrentSpec.isTorrent(url) || (candidate.direct && !candidate.external)) {
            playUrl(token, candidate, url, candidate.headers)
        } else {
            sniff(token, candidate, url)
        }
    }

    internal fun failAttempt(token: Int) {
        if (token != this.token) return
        stopVariant()
        failed += index
        // Searches forward with wrap-around. For example, with 4 sources, current index 2 and
        // source 3 failed, it checks 3, 0 and 1 and picks 0.
        val next = (1 until sources.size).map { (index + it) % sources.size }.firstOrNull { it !in failed }
        if (next != null) {
            playSource(next)
        } else {
            // The loader stays visible with this text until a source is picked by hand.
            exhausted = true
            loaderText.text = "No source could be played. Choose one under Sources or press Back."
        }
    }

    private fun stopVariant() {
        // Bumping generation drops load results that are still on worker threads.
        generation++
        variantTimeout?.let(::removeCallbacks)
        variantTimeout = null
        variantNext = null
        // Clearing media makes a pending subtitle reload skip its start.
        media = null
        resolver = 0f
        stopWebView()
        session?.let {
            // The notification service is ended through the hosting activity; with no activity
            // found, only the session is closed.
            activity()?.let(TorrentPlaybackService::end)
            it.close()
        }
        session = null
        // The player is stopped but kept for the next variant to reuse.
        player?.stop()
    }

    /**
     * Plays a media URL: a magnet through a TorrentSession prepared on a worker thread, anything
     * else over HTTP with the headers (sent to the URL's host only).
     */
    private fun playUrl(token: Int, candidate: SourceLink, url: String, headers: Map<String, String>) {
        // media3-exoplayer-hls is not on the class path here, so an HLS playlist cannot play:
        // its variant fails and the next one (then the next source) is tried.
        if (Uri.parse(url).path.orEmpty().endsWith(".m3u8", ignoreCase = true)) {
            variantNext?.invoke()
            return
        }
        // Constructing a TorrentSession can throw IOException, which counts as a failed variant.
        val torrent = try {
            if (TorrentSpec.isTorrent(url)) TorrentSession(context) else null
        } catch (e: IOException) {
            variantNext?.invoke()
            return
        }
        // Stored before load, so stopVariant can close it even while prepare is still running.
        session = torrent
        load(candidate, {
            // Torrent prepare runs on load's worker thread. Its status labels are posted back and
            // shown only while the same token and session are current.
            torrent?.prepare(TorrentSpec(url), candidate.series) { label ->
                mainHandler.post { if (token == this.token && torrent === session) loaderText.text = label }
            }
        }) { subtitles ->
            variantTimeout?.let(::removeCallbacks)
            // Media found: the loader's resolve stage moves to half.
            resolver = 0.5f
            if (torrent != null) {
                // The notification's stop button releases the player and then tells the caller
                // through onClose.
                activity()?.let { TorrentPlaybackService.start(it, title, Runnable { release(); onClose() }) }
            }
            val progress = startup
            val sourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context) {
                // Each opened data source is an AddonDataSource given the session, URL and
                // headers, and it reports its transfers to this source's StartupProgress.
                AddonDataSource(torrent, url, headers).apply { addTransferListener(progress) }
            })
            // A torrent plays from its session's playbackUri; anything else plays from the URL
            // itself.
            val uri = torrent?.playbackUri() ?: url
            val start = { subs: List<MediaItem.SubtitleConfiguration> ->
                // Progressive media (DefaultMediaSourceFactory makes a ProgressiveMediaSource for
                // it) with the subtitle files as selectable text tracks.
                val item = MediaItem.Builder().setUri(uri).setSubtitleConfigurations(subs).build()
                val exo = player ?: newPlayer()
                exo.setMediaSource(sourceFactory.createMediaSource(item), resumeAt)
                exo.prepare()
            }
            // Kept so setAddonSubtitles can restart the same media with a new subtitle list.
            media = start
            start(subtitles)
        }
    }

    /**
     * Runs prepare and downloads the source's and the add-on subtitles on a worker thread, then
     * calls then on the main thread while the same variant is current; a failing prepare moves on
     * to the next variant. A subtitle that fails to load is left out.
     */
    private fun load(candidate: SourceLink, prepare: () -> Unit, then: (List<MediaItem.SubtitleConfiguration>) -> Unit) {
        // Captured before the thread starts; if the variant stops in between, the result is
        // dropped.
        val current = generation
        val directory = File(context.cacheDir, "subtitles")
        Thread {
            val result = runCatching {
                prepare()
                // Read after prepare, so add-on subtitles that arrived while it ran are included.
                (candidate.subtitles + addonSubtitles).mapNotNull { subtitle ->
                    runCatching {
                        val file = SubtitleFile.load(subtitle.url, directory)
                        MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(file.file)).setMimeType(file.mime)
                            .setLanguage(subtitle.language).setLabel(subtitle.label).build()
                    }.getOrNull()
                }
            }
            // The main looper's handler, not View.post: posted from here before the view is attached,
            // View.post's queue can be lost to the attach running at the same time.
            mainHandler.post {
                // A failure anywhere outside the per-subtitle runCatching, such as in prepare,
                // moves on through variantNext; a single failing subtitle does not.
                if (current == generation) result.fold(then) { variantNext?.invoke() }
            }
        }.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun sniff(token: Int, candidate: SourceLink, url: String) {
        val web = WebView(context)
        // JavaScript and DOM storage are enabled, and user-gesture playback is turned off, so
        // embedded players run and can start media without a tap.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        val next = variantNext ?: return
        // Posted: the WebView is destroyed when the variant moves on, not inside its own callback.
        web.webViewClient = SniffWebViewClient(this, candidate, token, web) { post { if (variantNext === next) next() } }
        // A 1×1 view placed behind the other children: it is in the hierarchy but out of sight.
        addView(web, 0, LayoutParams(1, 1))
        webView = web
        // A page that yields no media within 25 s moves on to the next variant.
        variantTimeout = Runnable(next).also { postDelayed(it, 25_000L) }
        // A Referer is sent only when one is set and it differs from the page itself.
        val referer = candidate.referer.takeIf { it.isNotEmpty() && it != url }
        web.loadUrl(url, referer?.let { mapOf("Referer" to it) }.orEmpty())
    }

    /** A media request seen on the current page: the page stops and the media plays. */
    internal fun sniffed(token: Int, candidate: SourceLink, webView: WebView, mediaUrl: String) {
        // Requests from a replaced page or an older token are ignored.
        if (!isCurrentWebView(this, token, webView)) return
        // The page's current URL becomes the Referer, falling back to the source URL.
        val page = webView.url ?: candidate.url
        stopWebView()
        // Quarter stage: a media URL has been found but is not playing yet.
        resolver = 0.25f
        playUrl(token, candidate, mediaUrl, candidate.headers + ("Referer" to page))
    }

    /**
     * Only http(s) URLs whose path ends in a media extension count. The query string is not part
     * of the path, so a query after the extension does not hide a match.
     */
    internal fun isMediaUrl(url: String): Boolean =
        (url.startsWith("http://") || url.startsWith("https://")) && MEDIA_PATH.containsMatchIn(Uri.parse(url).path.orEmpty())

    /**
     * Null once the token has moved on, so WebView callbacks of an old attempt see no current
     * view.
     */
    internal fun currentWebView(token: Int): WebView? = webView.takeIf { token == this.token }

    private fun stopWebView() {
        webView?.let { removeView(it); it.stopLoading(); it.destroy() }
        webView = null
    }

    internal fun isBlockedRequest(url: String): Boolean {
        // A host that cannot be parsed gives false. Example: for host a.b.c, the set is checked
        // for a.b.c, b.c and c.
        val host = Uri.parse(url).host?.let(BlockedHostNormalizer) ?: return false
        // A listed domain blocks its subdomains too.
        return generateSequence(host) { it.substringAfter('.', "").ifEmpty { null } }.any(blockedHosts::contains)
    }

    /**
     * An empty body for blocked requests, so the page gets no content from them.
     */
    internal fun dummyResponse(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

    /**
     * The first media link in the page's markup (a JSON string from evaluateJavascript): a full or
     * protocol-relative URL, or a quoted path, resolved against the page.
     */
    internal fun findHlsUrl(pageUrl: String, html: String): String? {
        // Scripts often write "https:\/\/host\/..." inside their own strings.
        val markup = runCatching { JSONArray("[$html]").optString(0) }.getOrDefault(html).replace("\\/", "/")
        // Only the first match in markup order is used.
        val link = MEDIA_LINK.find(markup)?.value ?: return null
        // Relative and protocol-relative links resolve against the page, so a link starting with
        // // on an https page becomes https; a malformed URL gives null.
        return runCatching { URL(URL(pageUrl), link).toString() }.getOrNull()
    }

    private fun newPlayer(): ExoPlayer {
        val step = PlaybackPreferences.seekSeconds(context) * 1000L
        // Renderers come from PlaybackTuning, and the seek increments use the same seconds setting
        // as the time bar.
        val exo = ExoPlayer.Builder(context, PlaybackTuning.renderers(context))
            .setSeekBackIncrementMs(step).setSeekForwardIncrementMs(step).build()
        // Preferred audio and subtitle languages come from the playback preferences, in their
        // given order.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguages(*PlaybackPreferences.languages(context, "audio"))
            .setPreferredTextLanguages(*PlaybackPreferences.languages(context, "subtitle"))
            .build()
        exo.addListener(listener)
        // Plays as soon as it is prepared; the start block in playUrl calls prepare.
        exo.playWhenReady = true
        playerView.player = exo
        player = exo
        return exo
    }

    private fun report() {
        val exo = player ?: return
        // Nothing is reported while the duration is unknown or the position is 0.
        if (exo.duration <= 0 || exo.currentPosition <= 0) return
        lastReport = SystemClock.elapsedRealtime()
        onProgress(exo.currentPosition, exo.duration)
    }

    private fun activity(): Activity? =
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? Activity }

    private fun showSources() {
        val labels = mutableListOf<TextView>()
        val rowDetails = mutableListOf<TextView>()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // One focusable row per source, showing name, state and details; the state and detail
        // TextViews are collected for SourcesRefresher.
        val rows = sources.map { source ->
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                isFocusable = true
                setBackgroundResource(R.drawable.tv_control_focus)
                setPadding(24, 12, 24, 12)
                addView(TextView(context).apply { text = source.name; textSize = 18f; setTextColor(-1) })
                addView(TextView(context).apply { setTextColor(-1) }.also(labels::add))
                addView(TextView(context).apply { setTextColor(0xB3FFFFFF.toInt()) }.also(rowDetails::add))
                list.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 8 })
            }
        }
        val dialog = AlertDialog.Builder(context).setTitle(R.string.source_selector_title)
            .setMessage(R.string.source_selector_hint).setView(ScrollView(context).apply { addView(list) }).create()
        // Picking a row dismisses the dialog and starts that source; picking the current one
        // restarts it.
        rows.forEachIndexed { i, row -> row.setOnClickListener { dialog.dismiss(); playSource(i) } }
        dialog.show()
        // Focus starts on the current source's row; with index -1, no row is focused.
        rows.getOrNull(index)?.requestFocus()
        // SourcesRefresher is handed the dialog, the rows and their text views to fill in each
        // row's state and details.
        SourcesRefresher(dialog, rows, this, labels, rowDetails).run()
    }

    /**
     * Checks run in order: failed first, then current, tried, backup and untried. Example: with
     * index 2, untried sources 3 and 4 show as backup, and untried 0 and 1 as untried.
     */
    internal fun sourceState(i: Int): Int {
        val exo = player
        return when {
            i in failed -> R.string.source_failed
            i == index && webView != null -> R.string.source_checking
            // Until media exists, the player's state is ignored and the row reads loading.
            i == index -> when (exo?.playbackState.takeIf { media != null }) {
                Player.STATE_BUFFERING -> R.string.source_buffering
                Player.STATE_READY -> if (exo?.isPlaying == true) R.string.source_playing else R.string.source_paused
                Player.STATE_ENDED -> R.string.source_finished
                else -> R.string.source_loading
            }
            i in tried -> R.string.source_tried
            // Untried sources after the current one are its fallbacks.
            i > index -> R.string.source_backup
            else -> R.string.source_untried
        }
    }

    /**
     * The track summary once it is known; before that, a note that the source has subtitles or
     * that its details are pending.
     */
    internal fun sourceDetails(i: Int): String = details[i]
        ?: resources.getString(if (sources[i].subtitles.isNotEmpty()) R.string.source_subtitles_available else R.string.source_details_pending)

    private fun describe(tracks: Tracks): String {
        // All formats of one track type across every group, for example every audio track of the
        // file.
        fun formats(type: Int) = tracks.groups.filter { it.type == type }.flatMap { g -> (0 until g.length).map(g::getTrackFormat) }
        // Highest video height, so 1080 gives "1080p"; zero or unknown heights leave quality out.
        val height = formats(C.TRACK_TYPE_VIDEO).maxOfOrNull { it.height }?.takeIf { it > 0 }
        val audio = formats(C.TRACK_TYPE_AUDIO).map(::label).distinct()
        val text = formats(C.TRACK_TYPE_TEXT).map(::label).distinct()
        // One line each for quality, audio (always present, marked unknown when empty) and
        // subtitles (only when there are any).
        return listOfNotNull(
            height?.let { resources.getString(R.string.source_quality, "${it}p") },
            if (audio.isEmpty()) resources.getString(R.string.source_audio_unknown) else resources.getString(R.string.source_audio, audio.joinToString()),
            text.takeIf { it.isNotEmpty() }?.let { resources.getString(R.string.source_subtitles, it.joinToString()) }
        ).joinToString("\n")
    }

    /**
     * Joins label, language name, height and channel count without blanks or repeats, for example
     * "English · 6ch" for a 6-channel English track with no label; an empty result falls back to
     * the MIME type, then to "Track".
     */
    private fun label(format: Format): String = listOfNotNull(
        format.label,
        format.language?.let { Locale.forLanguageTag(it).displayLanguage },
        format.height.takeIf { it > 0 }?.let { "${it}p" },
        format.channelCount.takeIf { it > 0 }?.let { "${it}ch" }
    ).filter(String::isNotBlank).distinct().joinToString(" · ").ifEmpty { format.sampleMimeType ?: "Track" }

    /**
     * A single-choice dialog that closes on a pick and passes the chosen index; checked -1 marks
     * nothing.
     */
    private fun choose(title: String, items: List<String>, checked: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(context).setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), checked) { dialog, which -> dialog.dismiss(); onPick(which) }
            .show()
    }

    /** Audio or subtitle tracks of the playing media; subtitles can also be turned off. */
    private fun chooseTrack(type: Int, title: String) {
        val exo = player ?: return
        // Only tracks the device supports are listed, each as a group paired with its index in
        // that group.
        val tracks = exo.currentTracks.groups.filter { it.type == type }
            .flatMap { g -> (0 until g.length).filter(g::isTrackSupported).map { g to it } }
        val off = if (type == C.TRACK_TYPE_TEXT) listOf("Off") else emptyList()
        val selected = tracks.indexOfFirst { (g, i) -> g.isTrackSelected(i) }
        // For subtitles the list is Off followed by the tracks, so track 2 sits at position 3.
        // With none selected, Off (0) is checked for subtitles, while for audio -1 checks nothing.
        choose(title, off + tracks.map { (g, i) -> label(g.getTrackFormat(i)) }, if (selected < 0) off.size - 1 else selected + off.size) { pick ->
            val builder = exo.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, pick < off.size)
            // Picking Off disables the text type; any other pick enables the type and overrides
            // its selection with that track.
            tracks.getOrNull(pick - off.size)?.let { (g, i) -> builder.setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, i)) }
            exo.trackSelectionParameters = builder.build()
        }
    }

    private fun chooseSpeed() {
        val exo = player ?: return
        // The current speed is checked only when it is one of these; otherwise indexOf gives -1
        // and nothing is checked.
        val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        choose("Speed", speeds.map { "${it}x" }, speeds.indexOf(exo.playbackParameters.speed), PlaybackSpeedSetter(this, exo, speeds))
    }

    /** Lists the video formats of the media; a progressive stream has one, so there is no switch. */
    private fun chooseQuality() {
        val formats = player?.currentTracks?.groups.orEmpty().filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { g -> (0 until g.length).map(g::getTrackFormat) }
        // Position 0 is always checked, and a pick goes to QualitySelected.
        choose("Quality", formats.map(::label), 0, QualitySelected)
    }

    private companion object {
        /**
         * Matches an absolute or protocol-relative URL, or a bare path right after a quote, = or
         * (, ending in m3u8, mp4, mkv or webm with an optional query. The lazy body stops at the
         * first such extension.
         */
        val MEDIA_LINK = Regex("""(?:(?:https?:)?//|(?<=["'=(]))[^\s"'<>\\()]+?\.(?:m3u8|mp4|mkv|webm)(?:\?[^\s"'<>\\()]*)?""", RegexOption.IGNORE_CASE)
        /**
         * A path counts as media when it ends in one of these extensions, ignoring case; m4v and
         * mov are accepted here but not by MEDIA_LINK.
         */
        val MEDIA_PATH = Regex("""\.(?:m3u8|mp4|mkv|webm|m4v|mov)$""", RegexOption.IGNORE_CASE)
    }
}

/**
 * True only for the WebView of the current attempt, so late callbacks of a destroyed page are
 * ignored.
 */
internal fun isCurrentWebView(view: PhantomStreamPlayerView, token: Int, webView: WebView): Boolean =
    view.currentWebView(token) === webView

/**
 * Runs onFailure only while this WebView still belongs to the current token.
 */
internal fun failIfCurrentWebView(view: PhantomStreamPlayerView, onFailure: () -> Unit, token: Int, webView: WebView) {
    if (isCurrentWebView(view, token, webView)) onFailure()
}

/** Called on WebView threads too (shouldInterceptRequest): the hand-over runs on the main thread. */
internal fun inspectRequest(view: PhantomStreamPlayerView, candidate: SourceLink, token: Int, webView: WebView, url: String) {
    // Posts to the view's queue, where sniffed checks again that this page is still current.
    if (view.isMediaUrl(url)) view.post { view.sniffed(token, candidate, webView, url) }
}

/**
 * Refreshes one row: its state text and details, and a dimmed row at 60% opacity for a failed
 * source.
 */
internal fun List<LinearLayout>.showSourcesUpdateRow(view: PhantomStreamPlayerView, labels: List<TextView>, details: List<TextView>, index: Int) {
    val state = view.sourceState(index)
    labels[index].setText(state)
    details[index].text = view.sourceDetails(index)
    this[index].alpha = if (state == R.string.source_failed) 0.6f else 1f
}
