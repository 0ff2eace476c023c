/*
 * Derives a seeder count and a size in decimal gigabytes for a torrent source. Numbers supplied by
 * the provider win, and the free-text description is scraped with two regular expressions only as
 * a fallback. Both values are fixed in the constructor, a negative field means nothing usable was
 * found, and summary() joins them into one display line.
 */
package com.rentalin.tv.torrent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses seed and size hints from a torrent source's description. */
public final class TorrentSourceMetadata {
    private static final Pattern SEEDS = Pattern.compile("(?:👤|👥|seeders?\\s*[:=]?)\\s*([0-9][0-9,]*(?:\\.[0-9]+)?\\s*[kKmM]?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SIZE = Pattern.compile("(?:💾\\s*)?([0-9]+(?:[.,][0-9]+)?)\\s*(TB|GB|MB|KB|TiB|GiB|MiB|KiB)\\b", Pattern.CASE_INSENSITIVE);

    public final long seeders;
    public final double gigabytes;

    public TorrentSourceMetadata(String source, long providerSeeders, long providerBytes) {
        String text = source == null ? "" : source;
        long seeds = providerSeeders;
        // A negative provider count means unknown, so only then is the text scanned. For example
        // "👥 1.2k" becomes "1.2K", the K selects 1,000 and is stripped, and 1.2 × 1,000 rounds to
        // 1200. A failed parse leaves the count negative.
        if (seeds < 0) {
            Matcher matcher = SEEDS.matcher(text);
            if (matcher.find()) {
                try {
                    String value = matcher.group(1).replace(",", "").replace(" ", "").toUpperCase(Locale.ROOT);
                    double multiplier = value.endsWith("K") ? 1_000d : value.endsWith("M") ? 1_000_000d : 1d;
                    if (multiplier != 1d) value = value.substring(0, value.length() - 1);
                    seeds = Math.round(Double.parseDouble(value) * multiplier);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Zero or negative provider bytes also count as unknown. Units containing "I" are binary,
        // so "1,5 GiB" becomes 1.5 × 1024³ / 10⁹ ≈ 1.61.
        double gb = providerBytes > 0 ? providerBytes / 1_000_000_000d : -1d;
        if (gb < 0) {
            // The search starts at the disk emoji when one is present, so a number earlier in the
            // text is not taken as the size.
            int size = text.indexOf("💾");
            Matcher matcher = SIZE.matcher(size >= 0 ? text.substring(size) : text);
            if (matcher.find()) {
                double value = Double.parseDouble(matcher.group(1).replace(',', '.'));
                String unit = matcher.group(2).toUpperCase(Locale.ROOT);
                double base = unit.contains("I") ? 1024d : 1_000d;
                double exponent = unit.startsWith("T") ? 4 : unit.startsWith("G") ? 3 : unit.startsWith("M") ? 2 : 1;
                gb = value * Math.pow(base, exponent) / 1_000_000_000d;
            }
        }
        seeders = seeds;
        gigabytes = gb;
    }

    public String summary() {
        // Locale.US fixes comma grouping and a dot decimal, giving for example "1,200 seeders ·
        // 1.61 GB".
        return (seeders < 0 ? "Seeders unknown" : String.format(Locale.US, "%,d seeders", seeders))
                + " · " + (gigabytes < 0 ? "Size unknown" : String.format(Locale.US, "%.2f GB", gigabytes));
    }
}
