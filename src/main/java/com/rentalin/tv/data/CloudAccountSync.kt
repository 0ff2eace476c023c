/*
 * Keeps a fixed set of playback settings in SharedPreferences in step with a per-user Firestore
 * settings document, and registers this install as a device document that can sign it out
 * remotely. Firebase auth changes drive bind, which drops the previous user's listeners and then
 * listens two ways. Local preference edits are queued as pending JSON and flushed to Firestore.
 * Remote snapshots are applied unless a local edit for that field is still pending. A document is
 * written only after a server-confirmed snapshot marks it ready, and a generation counter makes
 * callbacks from an earlier user do nothing.
 */
package com.rentalin.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.SetOptions
import org.json.JSONObject
import java.util.UUID

object CloudAccountSync {
  /**
   * Links a remote document and field name to a preferences file and key. The fallback is used
   * when the key is unset, and its type (Boolean, Int or String) decides how apply coerces
   * incoming values.
   */
  private data class Field(val doc: String, val name: String, val prefs: String, val key: String, val fallback: Any)
  private val fields = listOf(
    Field("tv", "auto_next", "playback_options", "auto_next", false),
    Field("tv", "background_torrent", "playback_options", "background_torrent", true),
    Field("tv", "hardware_decode", "playback_options", "hardware_decode", true),
    Field("tv", "intro_db", "playback_options", "intro_db", true),
    Field("tv", "torrent_profile", "playback_options", "torrent_profile", 1),
    Field("tv", "seek_seconds", "playback_options", "seek_seconds", 10),
    Field("tv", "subtitle_size", "playback_options", "subtitle_size", 100),
    Field("tv", "subtitle_offset", "playback_options", "subtitle_offset", 5),
    Field("tv", "subtitle_color", "playback_options", "subtitle_color", -1),
    Field("tv", "subtitle_outline", "playback_options", "subtitle_outline", -16777216),
    Field("tv", "subtitle_background", "playback_options", "subtitle_background", 0),
    Field("tv", "audio_language", "playback_options", "audio_language", "en"),
    Field("tv", "audio_secondary", "playback_options", "audio_secondary", ""),
    Field("tv", "subtitle_language", "playback_options", "subtitle_language", "en"),
    Field("tv", "subtitle_secondary", "playback_options", "subtitle_secondary", ""),
  )
  private lateinit var context: Context
  private val listeners = mutableListOf<ListenerRegistration>()
  private val prefListeners = mutableListOf<Pair<SharedPreferences, SharedPreferences.OnSharedPreferenceChangeListener>>()
  /**
   * Documents that have had a server-confirmed snapshot; flush skips any other document so queued
   * edits are not written before the remote state has been read.
   */
  private val ready = mutableSetOf<String>()
  /**
   * Documents with a write in flight, so each document has at most one set call outstanding.
   */
  private val busy = mutableSetOf<String>()
  private var started = false
  /**
   * Set while apply writes preferences, so the preference listener does not queue those writes as
   * local edits.
   */
  private var applying = false
  /**
   * Incremented by every bind; callbacks capture it and ignore themselves once it differs.
   */
  private var generation = 0
  private var uid: String? = null
  private var device: DocumentReference? = null
  private var deviceReady = false
  private var lastSeen = 0L
  /**
   * Last known value per "doc/name" key, so the listener queues only real changes.
   */
  private val baseline = mutableMapOf<String, Any?>()
  private fun preferences(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)
  private fun local(f: Field): Any? = (preferences(f.prefs).all[f.key] ?: f.fallback).let { value ->
    if (f.name == "theme") (if (value == true) "dark" else "light") else value
  }
  /**
   * Pending edits for a document are a JSON string in a per-user preferences file, defaulting to
   * an empty object.
   */
  private fun pending(doc: String): JSONObject = JSONObject(preferences("account_sync_$uid").getString(doc, "{}")!!)
  private fun savePending(doc: String, value: JSONObject) = preferences("account_sync_$uid").edit().putString(doc, value.toString()).apply()
  private fun ref(user: String, doc: String) = FirebaseFirestore.getInstance().collection("users").document(user).collection("settings").document(doc)
  @JvmStatic
  fun start(c: Context) {
    // Only the first call registers the auth listener and keeps its application context.
    if (started) return
    started = true
    context = c.applicationContext
    FirebaseAuth.getInstance().addAuthStateListener { bind(it.currentUser?.uid) }
  }
  private fun bind(user: String?) {
    // The auth listener can report the same user repeatedly; that is a no-op.
    if (uid == user) return
    // Flags the old device as signed out only if its registration write already happened.
    device?.takeIf { deviceReady }?.set(mapOf("signedOut" to true), SetOptions.merge())
    // Forgets the old user's device id, so a later sign-in creates a new device document.
    uid?.let { preferences("account_devices").edit().remove(it).apply() }
    generation += 1
    listeners.forEach { it.remove() }
    listeners.clear()
    prefListeners.forEach { it.first.unregisterOnSharedPreferenceChangeListener(it.second) }
    prefListeners.clear()
    ready.clear(); busy.clear(); baseline.clear(); device = null; deviceReady = false; lastSeen = 0L; uid = user
    if (user == null) return
    val gen = generation
    val identity = preferences("account_sync_identity")
    // When the account differs from the last one seen on this install, every field is reset to its
    // fallback so the previous account's settings do not carry over.
    identity.getString("uid", null)?.takeIf { it != user }?.let { fields.forEach { field -> apply(field, if (field.name == "theme") "light" else field.fallback) } }
    identity.edit().putString("uid", user).apply()
    // Queued edits are re-applied over the current preferences, then baseline is seeded from the
    // result.
    fields.forEach { field -> pending(field.doc).let { if (it.has(field.name)) apply(field, it.get(field.name)); baseline["${field.doc}/${field.name}"] = local(field) } }
    // One listener per preferences file. For example, changing seek_seconds from 10 to 30 differs
    // from baseline, so {"seek_seconds":30} is added to the pending "tv" document and flushed.
    fields.map { it.prefs }.distinct().forEach { prefs -> val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (!applying && generation == gen) fields.filter { it.prefs == prefs && it.key == key }.forEach { field -> val value = local(field); if (baseline["${field.doc}/${field.name}"] != value) { baseline["${field.doc}/${field.name}"] = value; savePending(field.doc, pending(field.doc).put(field.name, value)); flush(field.doc) } } }; preferences(prefs).registerOnSharedPreferenceChangeListener(listener); prefListeners += preferences(prefs) to listener }
    // Remote values only fill fields without a pending local edit. A server snapshot with no
    // pending writes marks the document ready; if it does not exist remotely, every current local
    // value is queued so the first flush creates it.
    fields.map { it.doc }.distinct().forEach { doc -> listeners += ref(user, doc).addSnapshotListener(MetadataChanges.INCLUDE) { snap, error -> if (error == null && snap != null && generation == gen) { val local = pending(doc); if (snap.exists()) fields.filter { it.doc == doc }.forEach { field -> if (!local.has(field.name)) snap.get(field.name)?.let { apply(field, it) } }; if (!snap.metadata.isFromCache && !snap.metadata.hasPendingWrites()) { if (!snap.exists()) fields.filter { it.doc == doc }.forEach { field -> if (!local.has(field.name)) local.put(field.name, local(field)) }; savePending(doc, local); ready += doc; flush(doc) } } } }
    val preferences = preferences("account_devices")
    // The device id is a random UUID stored per user, reused across restarts.
    val id = preferences.getString(user, null) ?: UUID.randomUUID().toString().also { preferences.edit().putString(user, it).apply() }
    val reference = ref(user, "device_$id")
    device = reference
    listeners += reference.addSnapshotListener { snap, error ->
      if (error == null && snap != null && generation == gen) {
        // Signing out here makes the auth listener call bind(null), which tears everything down.
        if (snap.getBoolean("revoked") == true || snap.getBoolean("signedOut") == true) { deviceReady = false; FirebaseAuth.getInstance().signOut(); return@addSnapshotListener }
        // Device details are written once per bind, after the first snapshot from the server.
        if (!snap.metadata.isFromCache && !deviceReady) {
          deviceReady = true
          reference.set(mapOf("kind" to "device", "platform" to "tv", "name" to "${Build.MANUFACTURER} ${Build.MODEL}".take(100), "version" to com.rentalin.tv.BuildConfig.VERSION_NAME, "lastSeen" to FieldValue.serverTimestamp()), SetOptions.merge())
          lastSeen = System.currentTimeMillis()
        }
      }
    }
  }
  private fun apply(f: Field, value: Any?) {
    // A value of the wrong type is dropped. Numbers are converted with toInt, so a Long such as 30
    // from Firestore becomes Int 30.
    val parsed = if (f.name == "theme") (value as? String)?.takeIf { it == "light" || it == "dark" }?.let { it == "dark" } ?: return else when (f.fallback) {
      is Boolean -> value as? Boolean ?: return
      is Int -> (value as? Number)?.toInt() ?: return
      else -> value as? String ?: return
    }
    applying = true
    baseline["${f.doc}/${f.name}"] = if (f.name == "theme") value else parsed
    preferences(f.prefs).edit().apply { when (parsed) { is Boolean -> putBoolean(f.key, parsed); is Int -> putInt(f.key, parsed); is String -> putString(f.key, parsed) } }.apply()
    applying = false
  }
  private fun flush(doc: String) {
    val user = uid ?: return
    // A busy document is retried by the completion callback's flush; a document that is not ready
    // is flushed once its snapshot arrives.
    if (doc !in ready || doc in busy) return
    val local = pending(doc)
    if (local.length() == 0) return
    val gen = generation
    // The written map is the pending keys plus updatedAt, taken from the client clock.
    val data = local.keys().asSequence().associateWith { local.get(it) } + ("updatedAt" to System.currentTimeMillis())
    busy += doc
    ref(user, doc).set(data, SetOptions.merge()).addOnCompleteListener {
      if (generation != gen) return@addOnCompleteListener
      busy -= doc
      // After a failure the pending edits stay, and a later refresh retries them.
      if (!it.isSuccessful) return@addOnCompleteListener
      val current = pending(doc)
      // A key is removed only if its pending value still equals what was sent. Edits made during
      // the write remain and go out in the next flush.
      data.forEach { entry -> if (entry.key != "updatedAt" && current.opt(entry.key) == entry.value) current.remove(entry.key) }
      savePending(doc, current)
      flush(doc)
    }
  }
  @JvmStatic
  fun refresh() {
    fields.map { it.doc }.distinct().forEach(::flush)
    // Renews the device's lastSeen at most once every 300,000 ms (five minutes).
    if (deviceReady && System.currentTimeMillis() - lastSeen > 300_000L) {
      lastSeen = System.currentTimeMillis()
      device?.set(mapOf("lastSeen" to FieldValue.serverTimestamp()), SetOptions.merge())
    }
    FirebaseAuth.getInstance().currentUser?.reload()
  }
}
