// Stand-in for jlibtorrent 2.x (not served here): the boolean setting names of settings_pack.
package com.frostwire.jlibtorrent.swig;

public final class settings_pack {
    private settings_pack() {}

    /** Boolean settings; SettingsPack.setBoolean takes their swigValue(). */
    public enum bool_types {
        /**
         * These numbers are fixed here; jlibtorrent uses the native settings_pack indices.
         */
        announce_to_all_trackers(1), announce_to_all_tiers(2), close_redundant_connections(3);

        private final int value;

        bool_types(int value) { this.value = value; }

        public int swigValue() { return value; }
    }
}
