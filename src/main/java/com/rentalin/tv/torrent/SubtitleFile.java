/*
 * Fetches one subtitle file over HTTP or HTTPS and saves it as text the player can load. load
 * first swaps a loopback proxy URL for the address in its from parameter, then follows redirects
 * by hand, reads the body under a 4 MiB cap, and passes it through unpack, normalizeText and
 * detect in that order. Only SRT text is rewritten by normalizeSrt; WebVTT and SSA bytes are saved
 * as they come. The saved temp file and its MIME type are returned together as an immutable pair.
 */
package com.rentalin.tv.torrent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Downloads provider subtitles and writes a player-compatible text file. */
public final class SubtitleFile {
    /**
     * Temp file written by load inside the directory passed to it.
     */
    public final File file;
    /**
     * One of text/vtt, text/x-ssa or application/x-subrip, as returned by detect.
     */
    public final String mime;

    private SubtitleFile(File file, String mime) {
        this.file = file;
        this.mime = mime;
    }

    /**
     * Every failure surfaces as IOException: a malformed URL, an unsupported scheme, an HTTP
     * error, too many redirects, an oversized body or an unrecognised format.
     */
    public static SubtitleFile load(String source, File directory) throws IOException {
        URL target = new URL(source);
        if (("127.0.0.1".equals(target.getHost()) || "localhost".equals(target.getHost()))
                && target.getPort() == 11470
                && "/subtitles.vtt".equals(target.getPath()) && target.getQuery() != null) {
            for (String item : target.getQuery().split("&")) {
                if (item.startsWith("from=")) {
                    target = new URL(URLDecoder.decode(item.substring(5), "UTF-8"));
                    break;
                }
            }
        }
        // Six passes allow the first request plus five redirects; a sixth redirect leaves the loop
        // and reaches the final throw.
        for (int redirect = 0; redirect < 6; redirect++) {
            // Checked on every pass, so a redirect to a non-HTTP scheme is rejected just like the
            // first URL.
            if (!"http".equals(target.getProtocol()) && !"https".equals(target.getProtocol())) throw new IOException("Unsupported subtitle URL");
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            try {
                connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
                // Redirects are followed manually so each hop goes through the scheme check and
                // the counter. Gzip is requested, but decoded detects it from the magic bytes, not
                // from the response header.
                connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent", "RentaLin/1.7");
                connection.setRequestProperty("Accept", "text/vtt, application/x-subrip, text/plain, application/octet-stream, */*");
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException("Invalid subtitle redirect");
                    // Location is resolved against the current URL so relative redirects work;
                    // continue still runs the finally block, which disconnects this connection.
                    target = new URL(target, next); continue;
                }
                // Any other status below 400 is read as the subtitle body.
                if (status >= 400) throw new IOException("Subtitle provider returned HTTP " + status);
                try (BufferedInputStream raw = new BufferedInputStream(connection.getInputStream());
                     InputStream input = decoded(raw);
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] data = new byte[8192]; int count;
                    while ((count = input.read(data)) != -1) {
                        // Checked per 8 KiB chunk so a cancelled loading thread stops promptly
                        // with InterruptedIOException.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // Counts decompressed bytes: with 4,190,000 already buffered, another
                        // 8,192 would exceed 4,194,304 and fail.
                        if (buffer.size() + count > 4 * 1024 * 1024) throw new IOException("Subtitle file is too large");
                        buffer.write(data, 0, count);
                    }
                    // Archives are unpacked before any charset work because they are binary, and
                    // detect needs the text already converted.
                    byte[] body = normalizeText(unpack(buffer.toByteArray()), connection.getContentType());
                    String mime = detect(body);
                    if ("application/x-subrip".equals(mime)) body = normalizeSrt(body);
                    if (!directory.exists() && !directory.mkdirs()) throw new IOException("Could not save subtitle");
                    String suffix = mime.equals("text/vtt") ? ".vtt" : mime.equals("text/x-ssa") ? ".ass" : ".srt";
                    // createTempFile gives each load a unique name, so loads into the same
                    // directory do not overwrite each other.
                    File saved = File.createTempFile("addon-subtitle-", suffix, directory);
                    try (FileOutputStream output = new FileOutputStream(saved)) { output.write(body); }
                    catch (IOException error) { saved.delete(); throw error; }
                    return new SubtitleFile(saved, mime);
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many subtitle redirects");
    }

    /**
     * Peeks two bytes with mark and reset, and wraps the stream in GZIPInputStream when they are
     * 1f 8b. An empty stream reads -1 twice and is returned unwrapped.
     */
    private static InputStream decoded(BufferedInputStream raw) throws IOException {
        raw.mark(2);
        int b0 = raw.read(), b1 = raw.read();
        raw.reset();
        return b0 == 0x1f && b1 == 0x8b ? new GZIPInputStream(raw) : raw;
    }

    /**
     * Same 4 MiB cap and interruption check as load, applied to data inflated from gzip or
     * extracted from a zip entry.
     */
    private static byte[] readBounded(InputStream source) throws IOException {
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192]; int count;
            while ((count = source.read(data)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (buffer.size() + count > 4 * 1024 * 1024) throw new IOException("Subtitle file is too large");
                buffer.write(data, 0, count);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Strips up to three layers of gzip or zip, returning as soon as the bytes start with neither
     * signature; after the third layer the body is returned whatever it holds. A gzip holding a
     * zip is inflated on the first pass, its entry extracted on the second, and returned on the
     * third.
     */
    private static byte[] unpack(byte[] body) throws IOException {
        for (int depth = 0; depth < 3; depth++) {
            if (body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = readBounded(input);
                }
                continue;
            }
            // PK followed by bytes 3 and 4 is the zip local file header signature.
            if (body.length < 4 || body[0] != 'P' || body[1] != 'K' || body[2] != 3 || body[3] != 4) return body;
            try (ZipInputStream archive = new ZipInputStream(new ByteArrayInputStream(body))) {
                ZipEntry entry; int entries = 0; byte[] best = null;
                while ((entry = archive.getNextEntry()) != null) {
                    // Every entry counts, directories and skipped files included, so a 33rd entry
                    // fails even if a subtitle would follow it.
                    if (++entries > 32) throw new IOException("Too many files in subtitle archive");
                    String name = entry.getName().toLowerCase(Locale.ROOT);
                    // Only the first entry whose lowercased name ends in .srt, .vtt, .ass or .ssa
                    // is taken; later entries are not read.
                    if (!entry.isDirectory() && (name.endsWith(".srt") || name.endsWith(".vtt") || name.endsWith(".ass") || name.endsWith(".ssa"))) {
                        best = readBounded(archive); break;
                    }
                    // Entries that do not match are read through the bounded reader and discarded.
                    readBounded(archive);
                }
                if (best == null) throw new IOException("No supported subtitle in archive");
                body = best;
            }
        }
        return body;
    }

    /**
     * Rebuilds SRT text: strips BOMs, turns CRLF and CR into LF, splits into blocks at blank lines
     * that may hold spaces or tabs, and keeps only blocks with a timing line. Cues are renumbered
     * from 1, lines above the timing line are dropped, and milliseconds get a comma and three
     * digits, so 0:00:01.5 --> 0:00:02.25 becomes 0:00:01,500 --> 0:00:02,250. Hours are not
     * padded, and text after the end time is kept.
     */
    private static byte[] normalizeSrt(byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8).replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
        Pattern timing = Pattern.compile("(?m)^\\s*(\\d{1,2}:\\d{2}:\\d{2})[,.](\\d{1,3})\\s*-->\\s*(\\d{1,2}:\\d{2}:\\d{2})[,.](\\d{1,3})([^\\r\\n]*)$");
        StringBuilder output = new StringBuilder();
        int cues = 0;
        for (String block : text.split("\\n[\\t ]*\\n")) {
            Matcher match = timing.matcher(block);
            if (!match.find()) continue;
            cues++;
            output.append(cues).append('\n')
                    .append(match.group(1)).append(',').append((match.group(2) + "00").substring(0, 3))
                    .append(" --> ")
                    .append(match.group(3)).append(',').append((match.group(4) + "00").substring(0, 3))
                    .append(match.group(5)).append(block.substring(match.end())).append("\n\n");
        }
        // A body detect accepted can still fail here, since this pattern needs the timing at the
        // start of a line while detect's may match anywhere.
        if (cues == 0) throw new IOException("No subtitle cues found");
        return output.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts to UTF-8 when the encoding is known. A UTF-16 BOM in either byte order is decoded
     * with UTF_16, which takes the order from the BOM and drops it. A UTF-8 BOM returns the bytes
     * unchanged. Otherwise a charset parameter such as text/plain; charset=windows-1252 decides.
     * Bytes with neither a BOM nor a charset are returned unchanged and read as UTF-8 later.
     */
    private static byte[] normalizeText(byte[] body, String contentType) throws IOException {
        if (body.length >= 2 && ((body[0] == (byte) 0xff && body[1] == (byte) 0xfe)
                || (body[0] == (byte) 0xfe && body[1] == (byte) 0xff))) {
            return new String(body, StandardCharsets.UTF_16).getBytes(StandardCharsets.UTF_8);
        }
        if (body.length >= 3 && body[0] == (byte) 0xef && body[1] == (byte) 0xbb
                && body[2] == (byte) 0xbf) return body;
        if (contentType != null) {
            Matcher declared = Pattern
                    .compile("(?i)(?:^|;)\\s*charset\\s*=\\s*[\"']?([^;\\s\"']+)")
                    .matcher(contentType);
            if (declared.find()) {
                try {
                    return new String(body, Charset.forName(declared.group(1)))
                            .getBytes(StandardCharsets.UTF_8);
                } catch (IllegalArgumentException error) {
                    throw new IOException("Unsupported subtitle character encoding", error);
                }
            }
        }
        return body;
    }

    /**
     * Classifies by content in a fixed order: WEBVTT at the start after removing BOMs and
     * surrounding whitespace; then an [events] section with [script info] or dialogue: in any
     * case; then any SRT-style timing arrow anywhere. Anything else throws.
     */
    public static String detect(byte[] bytes) throws IOException {
        String text = new String(bytes, StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
        if (text.startsWith("WEBVTT")) return "text/vtt";
        String styled = text.toLowerCase(Locale.ROOT);
        if (styled.contains("[events]") && (styled.contains("[script info]") || styled.contains("dialogue:")))
            return "text/x-ssa";
        if (text.matches("(?s).*\\d{1,2}:\\d{2}:\\d{2}[,.]\\d{1,3}\\s*-->\\s*\\d{1,2}:\\d{2}:\\d{2}[,.]\\d{1,3}.*"))
            return "application/x-subrip";
        throw new IOException("The provider did not return a supported SRT, WebVTT or SSA/ASS subtitle file");
    }
}
