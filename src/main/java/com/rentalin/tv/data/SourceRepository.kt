/*
 * Builds ordered lists of player embed links for a movie or a TV episode from a TMDb id by filling
 * fixed URL templates with the id, and for TV also the season and episode. Each link's display
 * name is then replaced with BuiltinSourceNames.name(index), so a link's label depends only on its
 * position in the list and not on the name written in its template. TV links also get at most one
 * alternate URL in which the season and episode are zero-padded. The object keeps no state, and
 * every call builds new lists.
 */
package com.rentalin.tv.data

object SourceRepository {

    /** TMDb movie id -> embed URLs. */
    fun movieSources(tmdbId: String): List<SourceLink> {
        // A blank id returns an empty list, so callers never receive URLs with an empty id segment
        // such as a path ending in "/movie/".
        if (tmdbId.isBlank()) return emptyList()
        // Order is significant: mapIndexed relabels the entry at index 0 with name(0) and so on,
        // so inserting, removing or reordering templates changes the labels of every later link.
        // Repeated template names make no difference because all of them are overwritten.
        return listOf(
            source("VidLink", "https://vidlink.pro/movie/$tmdbId"),
            source("Vidzee", "https://player.vidzee.wtf/embed/movie/$tmdbId"),
            source("VidKing", "https://www.vidking.net/embed/movie/$tmdbId"),
            source("VidNest", "https://vidnest.fun/movie/$tmdbId"),
            source("VidRock", "https://vidrock.net/embed/movie/$tmdbId"),
            source("VidRock2", "https://vidrock.ru/movie/$tmdbId"),
            source("111Movies", "https://111movies.com/movie/$tmdbId"),
            source("MoviesClub", "https://moviesapi.to/movie/$tmdbId"),
            source("VidSrc13", "https://vidsrc.vip/embed/movie/$tmdbId"),
            source("GoDrivePlayer", "https://godriveplayer.com/player.php?tmdb=$tmdbId"),
            source("VidStorm", "https://vidstorm.ru/movie/$tmdbId"),
            source("vidlux", "https://vidlux.site/embed/movie/$tmdbId"),
            source("vidlux", "https://vidlux.top/embed/movie/$tmdbId"),
            source("vidlux", "https://vidlux.online/embed/movie/$tmdbId"),
            source("vidlux", "https://vidlux.xyz/embed/movie/$tmdbId"),
            source("vixsrc", "https://vixsrc.to/movie/$tmdbId"),
            source("vixsrc", "https://vixsrc.to/movie/$tmdbId?autoplay=true"),
            source("VidBinge", "https://vidbinge.to/movie/$tmdbId"),
            source("Videasy", "https://player.videasy.net/movie/$tmdbId"),
            source("MappleTv", "https://mappletv.uk/watch/movie/$tmdbId?watchParty=true&autoPlay=true"),
            source("Flicky", "https://www.flicky.host/embed/movie/?id=$tmdbId"),
            source("SmashyStream", "https://player.smashystream.com/movie/$tmdbId"),
            source("SmashyStream2", "https://embed.smashystream.com/playere.php?tmdb=$tmdbId"),
            source("VidFun", "https://vidfun.pro/movie/$tmdbId"),
        ).mapIndexed { index, link ->
            link.copy(name = BuiltinSourceNames.name(index))
        }
    }

    /** TMDb tv id + season/episode -> embed URLs. */
    fun tvSources(
        tmdbId: String,
        season: String,
        episode: String,
    ): List<SourceLink> {
        // If any of the three parts is blank, the result is an empty list and no template is
        // filled.
        if (tmdbId.isBlank() || season.isBlank() || episode.isBlank()) return emptyList()
        // This order differs from the movie list, so the same index can label different hosts in
        // movies and TV. The relabelling runs before the padding map, so the names survive that
        // step.
        return listOf(
            source("VidLink", "https://vidlink.pro/tv/$tmdbId/$season/$episode"),
            source("Vidzee", "https://player.vidzee.wtf/embed/tv/$tmdbId/$season/$episode"),
            source("Videasy", "https://player.videasy.net/tv/$tmdbId/$season/$episode"),
            source("VidKing", "https://www.vidking.net/embed/tv/$tmdbId/$season/$episode"),
            source("VidNest", "https://vidnest.fun/embed/tv/$tmdbId/$season/$episode"),
            source("VidRock", "https://vidrock.net/embed/tv/$tmdbId/$season/$episode"),
            source("VidRock2", "https://vidrock.ru/tv/$tmdbId/$season/$episode"),
            source("111Movies", "https://111movies.com/tv/$tmdbId/$season/$episode"),
            source("MoviesClub", "https://moviesapi.to/tv/$tmdbId-$season-$episode"),
            source("VidSrc13", "https://vidsrc.vip/embed/tv/$tmdbId/$season/$episode"),
            source("GoDrivePlayer", "https://godriveplayer.com/player.php?tmdb=$tmdbId&season=$season&episode=$episode"),
            source("VidStorm", "https://vidstorm.ru/tv/$tmdbId/$season/$episode"),
            source("vidlux", "https://vidlux.site/embed/tv/$tmdbId/$season/$episode"),
            source("vidlux", "https://vidlux.xyz/embed/tv/$tmdbId/$season/$episode"),
            source("vidlux", "https://vidlux.top/embed/tv/$tmdbId/$season/$episode"),
            source("vidlux", "https://vidlux.online/embed/tv/$tmdbId/$season/$episode"),
            source("vixsrc", "https://vixsrc.to/tv/$tmdbId/$season/$episode"),
            source("VidBinge", "https://vidbinge.to/tv/$tmdbId/$season/$episode"),
            source("VidFun", "https://vidfun.pro/tv/$tmdbId/$season/$episode"),
            source("SmashyStream", "https://embed.smashystream.com/playere.php?tmdb=$tmdbId&season=$season&episode=$episode"),
            source("SmashyStream2", "https://player.smashystream.com/tv/$tmdbId?s=$season&e=$episode"),
            source("MappleTv", "https://mappletv.uk/watch/tv/$tmdbId-$season-$episode"),
        )
            .mapIndexed { index, link ->
                link.copy(name = BuiltinSourceNames.name(index))
            }
            .map { link ->
            val seasonZeroPadded =
                season.toIntOrNull()?.toString()?.padStart(2, '0') ?: season
            // Going through toIntOrNull and back to a string normalises numeric input before
            // padding: "3" becomes "03", "007" becomes "07" and "12" stays "12". Non-numeric text
            // such as "abc" is used as it is.
            val episodeZeroPadded =
                episode.toIntOrNull()?.toString()?.padStart(2, '0') ?: episode
            // One alternate URL with the season/episode zero-padded, if that changes anything.
            val alternates = listOf(
                link.url
                    .replace("/$tmdbId/$season/$episode", "/$tmdbId/$seasonZeroPadded/$episodeZeroPadded")
                    .replace("-$season-$episode", "-$seasonZeroPadded-$episodeZeroPadded")
                    .replace("season=$season&episode=$episode", "season=$seasonZeroPadded&episode=$episodeZeroPadded")
                    .replace("s=$season&e=$episode", "s=$seasonZeroPadded&e=$episodeZeroPadded"),
            ).filter { it != link.url }
            // Example: id 1399, season "1", episode "5" turns "/1399/1/5" into "/1399/01/05",
            // giving one alternate. For season "10" and episode "12" padding changes nothing, so
            // the filter leaves alternateUrls empty.
            link.copy(alternateUrls = alternates)
        }
    }

    /**
     * The same URL is passed as both the second and the third constructor argument of SourceLink.
     * The name is only provisional, because both public functions overwrite it.
     */
    private fun source(name: String, url: String) = SourceLink(name, url, url)
}
