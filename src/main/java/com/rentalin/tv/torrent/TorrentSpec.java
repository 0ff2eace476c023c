/*
 * Validates a magnet link and splits it into three parts: a lowercase v1 info hash, a file index,
 * and a cleaned magnet with the file-index parameter removed. Static helpers encode text for URLs,
 * spot video file names and map a byte range to a piece index.
 */
package com.rentalin.tv.torrent;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public final class TorrentSpec {
    public final String hash, magnet;
    public final int fileIndex;

    public TorrentSpec(String link) {
        if (link == null || !link.startsWith("magnet:?")) throw new IllegalArgumentException("Enter a magnet link.");
        StringBuilder clean = new StringBuilder("magnet:?");
        String hash = null;
        // -1 marks that the link had no x.file parameter.
        int index = -1;
        // Values are decoded only for inspection, and the cleaned magnet keeps each part's raw
        // text. Parts without '=' are dropped and x.file is left out. If x.file or a btih xt
        // repeats, the last one wins.
        for (String part : link.substring(8).split("&")) {
            String[] keyValue = part.split("=", 2);
            if (keyValue.length != 2) continue;
            String value;
            try { value = URLDecoder.decode(keyValue[1], "UTF-8"); }
            catch (Exception e) { throw new IllegalArgumentException("Invalid magnet link."); }
            if (keyValue[0].equals("x.file")) {
                try { index = Integer.parseInt(value); }
                catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid file index."); }
                if (index < 0) throw new IllegalArgumentException("Invalid file index.");
                continue;
            }
            if (keyValue[0].equals("xt") && value.startsWith("urn:btih:")) hash = value.substring(9);
            if (clean.length() > 8) clean.append('&');
            clean.append(part);
        }
        if (hash == null || !hash.matches("(?i)[0-9a-f]{40}")) throw new IllegalArgumentException("This beta supports 40-character BitTorrent v1 info hashes.");
        this.hash = hash.toLowerCase(Locale.ROOT);
        magnet = clean.toString();
        fileIndex = index;
    }

    public static boolean isTorrent(String source) { return source != null && source.startsWith("magnet:?"); }
    public static String encode(String source) {
        try { return URLEncoder.encode(source, "UTF-8"); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    public static boolean isVideo(String path) {
        return path.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mkv|webm|m4v|avi|mov|ts)$");
    }

    /**
     * Returns the piece that holds byte offset+length. For example, offset 100, length 50 and
     * piece length 64 give 150 / 64 = 2. The guard keeps the sum from overflowing, and toIntExact
     * throws if the index exceeds int range.
     */
    public static int pieceAt(long offset, long length, int pieceLength) {
        if (length < 0 || offset < 0 || pieceLength <= 0 || length > Long.MAX_VALUE - offset) {
            throw new IllegalArgumentException("Invalid byte range.");
        }
        return Math.toIntExact((offset + length) / pieceLength);
    }
}
