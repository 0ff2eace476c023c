// Stand-in for jlibtorrent 2.x (not served here): session settings, held as name/value pairs.
package com.frostwire.jlibtorrent;

import java.util.Map;
import java.util.TreeMap;

/** Holds the values; the stand-in reads only enable_dht (default true, as the DHT is on unless turned off). */
public final class SettingsPack {
    final Map<String, String> values = new TreeMap<>();

    public SettingsPack() {}

    SettingsPack(Map<String, String> values) { this.values.putAll(values); }

    /**
     * This stub keeps every value only as a string under its name; jlibtorrent stores typed values
     * in the native settings pack and applies them to the session.
     */
    private SettingsPack put(String name, Object value) {
        values.put(name, String.valueOf(value));
        return this;
    }

    public SettingsPack connectionsLimit(int value) { return put("connections_limit", value); }
    public SettingsPack activeDownloads(int value) { return put("active_downloads", value); }
    public SettingsPack activeSeeds(int value) { return put("active_seeds", value); }
    /** Bytes per second; 0 is unlimited. */
    public SettingsPack uploadRateLimit(int value) { return put("upload_rate_limit", value); }
    /** Seconds. */
    public SettingsPack stopTrackerTimeout(int value) { return put("stop_tracker_timeout", value); }
    public SettingsPack listenInterfaces(String value) { return put("listen_interfaces", value); }
    public void setEnableDht(boolean value) { put("enable_dht", value); }
    public void setMaxMetadataSize(int value) { put("max_metadata_size", value); }

    /** name is a settings_pack.bool_types swigValue(). */
    public void setBoolean(int name, boolean value) { put("bool_" + name, value); }

    boolean enableDht() { return !"false".equals(values.get("enable_dht")); }

    SettingsPack copy() { return new SettingsPack(values); }

    @Override public String toString() { return values.toString(); }
}
