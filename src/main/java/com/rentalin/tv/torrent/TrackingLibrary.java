/*
 * Builds and reads a per-provider media library (lists, watchlist, favorites, history, continue,
 * watching, upnext) from Trakt or Simkl data. pull fetches each category through a Remote
 * callback, resolves every title to a TMDB id with metadata (cached in a separate preferences
 * store), stamps rows with provider, status and latest timestamp, and falls back to the previously
 * stored "<provider>_library" JSON when a request fails. rows, status, member, saved and
 * mergedHistory only read that stored JSON, so they see whatever pull's output was last saved as.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingLibrary {
    /**
     * pull casts every result to JSONArray; any exception falls back to stored rows, except an
     * ApiException with status 401, which propagates out of pull.
     */
    public interface Remote { Object get(String path) throws Exception; }

    /**
     * Shared client with a 12-second limit on the whole call; only metadata uses it.
     */
    private static final OkHttpClient http = new OkHttpClient.Builder().callTimeout(12,TimeUnit.SECONDS).build();

    private TrackingLibrary() {}

    /**
     * Tries the pattern with milliseconds first, then without; XXX accepts both "Z" and numeric
     * offsets. Any parse failure, including an empty or null input, yields 0, which callers treat
     * as "no time".
     */
    public static long timestamp(String iso) {
        String[] patterns = new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX","yyyy-MM-dd'T'HH:mm:ssXXX"};
        for(String pattern:patterns) try {
            SimpleDateFormat format=new SimpleDateFormat(pattern,Locale.US); format.setLenient(false); return format.parse(iso).getTime();
        } catch(Exception ignored){ }
        return 0;
    }

    /**
     * Malformed or null input gives an empty array instead of an exception, so callers can read
     * stored preferences without parse checks.
     */
    public static JSONArray array(String raw) { try { return new JSONArray(raw); } catch(Exception e) { return new JSONArray(); } }

    public static JSONObject object(String raw) { try { return new JSONObject(raw); } catch(Exception e) { return new JSONObject(); } }

    /**
     * Cross-provider identity of a title, e.g. "movie:123"; rows with neither field give ":" and
     * so collide with each other.
     */
    public static String key(JSONObject item) { return item.optString("mediaType")+":"+item.optString("tmdbId"); }

    /**
     * Merges one named list across every provider that has a stored token, newest updatedAt first.
     * A duplicate key keeps the newer row; on equal timestamps the Trakt row, read first, stays.
     */
    public static List<JSONObject> rows(Context context, String name) {
        LinkedHashMap<String,JSONObject> merged = new LinkedHashMap<>();
        SharedPreferences prefs = TrackingAccounts.prefs(context);
        for(String provider:new String[]{"trakt","simkl"}) {
            if(!prefs.contains(provider+"_token")) continue;
            JSONArray source = object(prefs.getString(provider+"_library","{}")).optJSONArray(name);
            if(source == null) continue;
            for(int index=0; index<source.length(); index++) {
                JSONObject item = source.optJSONObject(index); if(item == null) continue;
                // History and continue rows are per episode, so they use their own "key" (such as
                // "tv_5_s1_e2"); other lists deduplicate per title.
                String itemKey = (name.equals("history") || name.equals("continue")) ? item.optString("key") : key(item);
                JSONObject current = merged.get(itemKey);
                if(current == null || item.optLong("updatedAt") > current.optLong("updatedAt")) merged.put(itemKey,item);
            }
        }
        List<JSONObject> result = new ArrayList<>(merged.values());
        // The sort is stable, so rows with equal updatedAt keep provider insertion order.
        result.sort((a,b)->Long.compare(b.optLong("updatedAt"),a.optLong("updatedAt")));
        return result;
    }

    /**
     * Returns the status of the first "lists" row matching the type and either the TMDB or IMDb
     * id, or "" when there is no match or no stored library.
     */
    public static String status(Context context, String provider, String type, String id) {
        JSONArray lists = object(TrackingAccounts.prefs(context).getString(provider+"_library","{}")).optJSONArray("lists");
        if(lists == null) return "";
        for(int index=0; index<lists.length(); index++) {
            JSONObject item = lists.optJSONObject(index);
            if(item != null && type.equals(item.optString("mediaType")) && (id.equals(item.optString("tmdbId")) || id.equals(item.optString("imdbId")))) return item.optString("status");
        }
        return "";
    }

    /**
     * Only connected providers count. For Simkl any non-empty list status (for example "watching")
     * means saved; for both providers watchlist or favorites membership does.
     */
    public static boolean saved(Context context, String type, String id) {
        for(String provider:new String[]{"trakt","simkl"}) {
            if(!TrackingAccounts.connected(context,provider)) continue;
            if(provider.equals("simkl") && !status(context,provider,type,id).isEmpty()) return true;
            if(member(context,provider,"watchlist",type,id) || member(context,provider,"favorites",type,id)) return true;
        }
        return false;
    }

    /**
     * Same id matching as status: the given id may be either a TMDB or an IMDb id.
     */
    public static boolean member(Context context, String provider, String name, String type, String id) {
        JSONArray rows = object(TrackingAccounts.prefs(context).getString(provider+"_library","{}")).optJSONArray(name);
        if(rows == null) return false;
        for(int index=0; index<rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if(row != null && type.equals(row.optString("mediaType")) && (id.equals(row.optString("tmdbId")) || id.equals(row.optString("imdbId")))) return true;
        }
        return false;
    }

    /**
     * Responses are cached per path in "tracking_metadata_v1" with a cachedAt stamp. An entry
     * counts as valid only if it holds one of the known keys, so an empty or error body is never
     * served from cache.
     */
    public static JSONObject metadata(Context context, String path) throws Exception {
        SharedPreferences store = context.getSharedPreferences("tracking_metadata_v1",Context.MODE_PRIVATE);
        JSONObject cached = object(store.getString(path,"{}"));
        boolean looksLikeMetadata = cached.has("id") || cached.has("results") || cached.has("tv_results") || cached.has("movie_results") || cached.has("imdb_id");
        // Cached responses are reused for six hours
        if(looksLikeMetadata && System.currentTimeMillis()-cached.optLong("cachedAt") < 21600000L) return cached;
        // On any network or parse failure a valid cached entry is returned even if older than six
        // hours; without one the exception reaches the caller.
        try {
            try(Response response=http.newCall(new Request.Builder().url("https://titles.example/api/v1/tmdb/"+path).build()).execute()) {
                if(!response.isSuccessful() || response.body()==null) throw new IOException("Title information unavailable");
                // apply writes asynchronously; the returned object already carries cachedAt.
                JSONObject fresh = new JSONObject(response.body().string()); fresh.put("cachedAt",System.currentTimeMillis()); store.edit().putString(path,fresh.toString()).apply(); return fresh;
            }
        } catch(Exception e) { if(looksLikeMetadata) return cached; throw e; }
    }

    /**
     * Returns null when no positive-integer TMDB id can be found. An IMDb id such as "tt123" is
     * resolved through the find endpoint, taking the first tv or movie result.
     */
    private static JSONObject normalize(Context context, JSONObject media, String type) throws Exception {
        JSONObject ids = media.optJSONObject("ids"); if(ids == null) return null; String tmdb = ids.optString("tmdb",""), imdb = ids.optString("imdb","");
        if(!tmdb.matches("[1-9][0-9]*") && imdb.matches("tt[0-9]+")) { JSONObject found=metadata(context,"find/"+imdb+"?external_source=imdb_id"); JSONArray results=found.optJSONArray(type.equals("tv")?"tv_results":"movie_results"); if(results!=null&&results.length()>0) tmdb=results.getJSONObject(0).optString("id"); }
        if(!tmdb.matches("[1-9][0-9]*")) return null;
        // Reads cached details straight from the store without a network call; if none are cached,
        // title and runtime come from the provider's media object and the other fields are empty.
        JSONObject info = object(context.getSharedPreferences("tracking_metadata_v1",Context.MODE_PRIVATE).getString(type+"/"+tmdb,"{}"));
        return new JSONObject().put("mediaType",type).put("tmdbId",tmdb).put("imdbId",imdb).put("title",info.optString(type.equals("tv")?"name":"title",media.optString("title"))).put("posterPath",info.optString("poster_path","")).put("backdropPath",info.optString("backdrop_path","")).put("overview",info.optString("overview")).put("releaseDate",info.optString(type.equals("tv")?"first_air_date":"release_date")).put("runtime",info.optInt("runtime",media.optInt("runtime")));
    }

    /**
     * Copies base through a string round trip so every list gets an independent object. updatedAt
     * is the latest of the five provider timestamps, or 0 if none parse.
     */
    private static JSONObject dated(JSONObject base, JSONObject source, String provider, String status) throws Exception {
        JSONObject copy=new JSONObject(base.toString()); long updated=0; for(String field:new String[]{"last_watched_at","watched_at","paused_at","listed_at","added_to_watchlist_at"}) updated=Math.max(updated,timestamp(source.optString(field))); return copy.put("provider",provider).put("status",status).put("updatedAt",updated);
    }

    /**
     * Episode key format: show 77, season 2, episode 5 gives "tv_77_s2_e5", the key rows and
     * mergedHistory deduplicate on.
     */
    private static JSONObject episode(JSONObject show, int season, int number, String title, long updated) throws Exception {
        return new JSONObject(show.toString()).put("season",season).put("episode",number).put("episodeTitle",title).put("updatedAt",updated).put("key","tv_"+show.getString("tmdbId")+"_s"+season+"_e"+number);
    }

    static JSONObject pull(Context context, String provider, Remote remote, SharedPreferences prefs) throws Exception {
        // All seven arrays exist in the output even when empty; upnext is never filled here.
        JSONObject output = new JSONObject(); for(String name:new String[]{"lists","watchlist","favorites","history","continue","watching","upnext"}) output.put(name,new JSONArray()); int unmatched=0;
        for(String kind:new String[]{"movies","shows","anime"}) {
            // Trakt has no anime endpoint, and only watched shows ask for progress, which carries
            // the per-season episode lists.
            if(provider.equals("trakt") && kind.equals("anime")) continue; JSONArray raw=new JSONArray();
            if(provider.equals("trakt")) for(String category:new String[]{"watchlist","favorites","watched"}) { JSONArray categoryRows; try { categoryRows=(JSONArray)remote.get("/sync/"+category+"/"+kind+"?extended="+(category.equals("watched")&&kind.equals("shows")?"full,progress":"full")+"&limit=25"); } catch(Exception failure) {
                if(failure instanceof TrackingAccounts.ApiException && ((TrackingAccounts.ApiException)failure).status==401) throw failure;
                // Fall back to the previously stored rows of this category
                String fallback = category.equals("watched")?"history":category; JSONArray cachedRows=object(prefs.getString(provider+"_library","{}")).optJSONArray(fallback);
                // Trakt "watched" is stored as "history"; only rows of this kind's media type are
                // copied so other kinds are not duplicated.
                if(cachedRows!=null) for(int row=0;row<cachedRows.length();row++) { JSONObject cached=cachedRows.getJSONObject(row); if(cached.optString("mediaType").equals(kind.equals("movies")?"movie":"tv")) output.getJSONArray(fallback).put(cached); }
                // partial makes the end of pull append stored rows missing from this result.
                output.put("partial",true); continue;
            }
            // _category later becomes the Trakt row's status.
            for(int row=0;row<categoryRows.length();row++) raw.put(new JSONObject(categoryRows.getJSONObject(row).toString()).put("_category",category)); }
            else { JSONObject simkl=object(prefs.getString("simkl_items","{}")); for(Iterator<String> keys=simkl.keys(); keys.hasNext();) { String simklKey=keys.next(); if(simklKey.startsWith(kind+":")) raw.put(simkl.getJSONObject(simklKey)); } }
            for(int index=0; index<raw.length(); index++) {
                JSONObject item=raw.getJSONObject(index); JSONObject media=item.optJSONObject(kind.equals("movies")?"movie":"show"); if(media==null) continue;
                // Anime counts as a movie only when anime_type is "movie". A metadata failure also
                // marks the result partial; an id that cannot be resolved only counts as
                // unmatched.
                String type=kind.equals("movies")?"movie":(kind.equals("anime")?(item.optString("anime_type").equals("movie")?"movie":"tv"):"tv"); JSONObject base; try { base=normalize(context,media,type); } catch(Exception failure) { output.put("partial",true); unmatched++; continue; } if(base==null) { unmatched++; continue; }
                String status=item.optString(provider.equals("trakt")?"_category":"status"); JSONObject dated=dated(base,item,provider,status); output.getJSONArray("lists").put(dated);
                // Trakt statuses are category names; Simkl statuses such as "plantowatch" and
                // "completed" map to the same lists.
                if(status.equals("watchlist")||status.equals("plantowatch")) output.getJSONArray("watchlist").put(dated); if(status.equals("favorites")) output.getJSONArray("favorites").put(dated);
                // A watched or completed movie enters history as one row keyed "movie_<tmdbId>"
                // with progress 1.
                if(type.equals("tv")&&(status.equals("watching")||status.equals("watched"))) output.getJSONArray("watching").put(dated); if(type.equals("movie")&&(status.equals("watched")||status.equals("completed"))) output.getJSONArray("history").put(new JSONObject(dated.toString()).put("key","movie_"+dated.getString("tmdbId")).put("completed",true).put("progress",1));
                // Trakt episodes use last_watched_at and are kept even when it is 0; Simkl
                // episodes without a parseable watched_at are skipped.
                JSONArray seasons=item.optJSONArray("seasons"); if(type.equals("tv")&&seasons!=null) for(int s=0;s<seasons.length();s++){JSONObject season=seasons.getJSONObject(s); JSONArray episodes=season.optJSONArray("episodes"); if(episodes!=null) for(int row=0;row<episodes.length();row++){JSONObject watched=episodes.getJSONObject(row); long at=timestamp(watched.optString(provider.equals("trakt")?"last_watched_at":"watched_at")); if(at!=0||!provider.equals("simkl")) output.getJSONArray("history").put(episode(dated,season.optInt("number"),watched.optInt("number"),"",at).put("completed",true).put("progress",1));}}
            }
        }
        // Each playback path fails on its own: its stored continue rows are reused, and for Trakt
        // only those of the matching media type, so a failed movie request does not also copy
        // episode rows. Progress is a percentage, e.g. 45 becomes 0.45; with a 50-minute runtime
        // that gives durationMs 3000000 and positionMs 1350000. Rows without a runtime after the
        // metadata lookup are dropped.
        JSONArray playback=new JSONArray(); try {
            for(String path:provider.equals("trakt")?new String[]{"/sync/playback/movies?extended=full&limit=100","/sync/playback/episodes?extended=full&limit=100"}:new String[]{"/sync/playback"}) try { JSONArray items=(JSONArray)remote.get(path); for(int index=0;index<items.length();index++) playback.put(items.getJSONObject(index)); } catch(Exception failure) { output.put("playbackUnavailable",true); JSONArray fallback=object(prefs.getString(provider+"_library","{}")).optJSONArray("continue"); if(fallback!=null) for(int row=0;row<fallback.length();row++){JSONObject item=fallback.getJSONObject(row); if(!provider.equals("trakt")||item.optString("mediaType").equals(path.contains("episodes")?"tv":"movie")) output.getJSONArray("continue").put(item);} }
            // Only partially watched items (progress strictly between 0% and 90%) are kept
            for(int index=0;index<playback.length();index++){ try { JSONObject item=playback.getJSONObject(index); boolean episode=item.has("episode"); JSONObject media=item.optJSONObject(episode?"show":"movie"); if(media==null) continue; double fraction=item.optDouble("progress",0)/100.0; if(fraction<=0 || fraction>=0.9) continue; JSONObject base=normalize(context,media,episode?"tv":"movie"); if(base==null) continue; JSONObject dated=dated(base,item,provider,""); long runtime=dated.optLong("runtime"); if(episode){JSONObject watched=item.getJSONObject("episode"); int season=watched.optInt("season",watched.optInt("tvdb_season")),number=watched.optInt("number",watched.optInt("episode",watched.optInt("tvdb_number")));if(number<1)continue;runtime=watched.optLong("runtime",runtime);String title=watched.optString("title");if(runtime<=0){JSONObject meta=metadata(context,"tv/"+dated.getString("tmdbId")+"/season/"+season+"/episode/"+number);runtime=meta.optLong("runtime");title=meta.optString("name",title);}dated=episode(dated,season,number,title,dated.optLong("updatedAt"));} else {dated.put("key","movie_"+dated.getString("tmdbId"));if(runtime<=0)runtime=metadata(context,"movie/"+dated.getString("tmdbId")).optLong("runtime");}if(runtime<=0)continue;long duration=runtime*60000L;dated.put("durationMs",duration).put("positionMs",(long)(duration*fraction)).put("progress",fraction);output.getJSONArray("continue").put(dated); } catch(Exception failure) { output.put("playbackUnavailable",true); } }
        } catch(Exception failure) { output.put("continue",object(prefs.getString(provider+"_library","{}")).optJSONArray("continue")); output.put("playbackUnavailable",true); }
        // Only on partial results: for five lists, excluding continue, stored rows whose key is
        // absent from the fresh result are appended after it, with history keyed by "key" and the
        // others by key(item).
        if(output.optBoolean("partial")) { JSONObject old=object(prefs.getString(provider+"_library","{}")); for(String name:new String[]{"history","watchlist","favorites","watching","lists"}){JSONArray previous=old.optJSONArray(name),incoming=output.getJSONArray(name);Set<String> seen=new HashSet<>();for(int row=0;row<incoming.length();row++){JSONObject item=incoming.getJSONObject(row);seen.add(name.equals("history")?item.optString("key"):key(item));}if(previous!=null)for(int row=0;row<previous.length();row++){JSONObject item=previous.getJSONObject(row);if(seen.add(name.equals("history")?item.optString("key"):key(item)))incoming.put(item);}} }
        // Number of items that could not be tied to a TMDB id.
        output.put("unmatched",unmatched); return output;
    }

    /**
     * Remote history and continue rows merge by key with the newer row winning; a local row then
     * wins when it is at least as new, so ties favour the device.
     */
    public static JSONArray mergedHistory(Context context, JSONArray local) {
        LinkedHashMap<String,JSONObject> merged=new LinkedHashMap<>(); for(String list:new String[]{"history","continue"}) for(JSONObject item:rows(context,list)){String itemKey=item.optString("key"); JSONObject old=merged.get(itemKey); if(old==null||item.optLong("updatedAt")>old.optLong("updatedAt"))merged.put(itemKey,item);}
        for(int index=0; index<local.length(); index++) { JSONObject item=local.optJSONObject(index); if(item!=null){ String itemKey=item.optString("key"); JSONObject exist=merged.get(itemKey); if(exist==null||item.optLong("updatedAt")>=exist.optLong("updatedAt"))merged.put(itemKey,item);} }
        // Rows flagged deleted are dropped only after merging, so a local deletion at least as new
        // as the remote row hides it; the output keeps the order in which keys were first seen.
        JSONArray sorted=new JSONArray(); for(JSONObject item:merged.values()) if(!item.optBoolean("deleted"))sorted.put(item); return sorted;
    }
}
