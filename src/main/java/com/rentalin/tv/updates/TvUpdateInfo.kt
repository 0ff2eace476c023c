/*
 * Update record holding version, APK and Play URLs, notes, date and per-release notes.
 */
package com.rentalin.tv.updates

data class TvUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val playUrl: String,
    val notes: String,
    val date: String,
    val releases: List<TvReleaseNote>,
)
