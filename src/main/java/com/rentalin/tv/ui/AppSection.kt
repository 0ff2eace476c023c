/*
 * The fixed set of app sections, one enum constant per section.
 */
package com.rentalin.tv.ui

enum class AppSection { Home, Movies, Tv, Genres, Favorites, Board, Continue, History, Profile, Settings, Addons }
