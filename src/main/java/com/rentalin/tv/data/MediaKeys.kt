package com.rentalin.tv.data

/**
 * Function forms of [contentKey] and [libraryKey] (MediaModels.kt), as extension calls and as plain
 * calls. The plain forms carry their own JVM names, as both forms would otherwise compile to the
 * same static method.
 */
fun MediaItemUi.getContentKey(): String = contentKey

fun MediaDetailsUi.getContentKey(): String = contentKey

fun MediaItemUi.getLibraryKey(): String = libraryKey

fun MediaDetailsUi.getLibraryKey(): String = libraryKey

@JvmName("contentKeyOf")
fun getContentKey(item: MediaItemUi): String = item.contentKey

@JvmName("contentKeyOf")
fun getContentKey(item: MediaDetailsUi): String = item.contentKey

@JvmName("libraryKeyOf")
fun getLibraryKey(item: MediaItemUi): String = item.libraryKey

@JvmName("libraryKeyOf")
fun getLibraryKey(item: MediaDetailsUi): String = item.libraryKey
