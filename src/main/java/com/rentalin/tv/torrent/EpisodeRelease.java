package com.rentalin.tv.torrent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Determines whether an episode air date lies in the future. */
public final class EpisodeRelease {
  /** Accepts either a plain date or a full timestamp. */
  public static boolean upcoming(String airDate) {
    if (airDate == null || airDate.length() < 10) return false;
    if (airDate.length() > 10) {
      // A timestamp that does not parse to a positive value falls back to the date prefix below.
      long timestamp = TrackingLibrary.timestamp(airDate);
      if (timestamp > 0) return timestamp > System.currentTimeMillis();
    }
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      // Strict parsing rejects dates like 2024-02-30 instead of rolling them over.
      format.setLenient(false);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      String day = airDate.substring(0, 10);
      format.parse(day);
      // Fixed-width yyyy-MM-dd strings compare correctly as text. A date equal to today in UTC is
      // not upcoming.
      return day.compareTo(format.format(new Date())) > 0;
    } catch (Exception ignored) {
      return false;
    }
  }
}
