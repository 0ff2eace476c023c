// Stand-in for jlibtorrent 2.x (not served here): file and piece download priorities.
package com.frostwire.jlibtorrent;

import java.util.Arrays;

public enum Priority {
    /** Not downloaded. */
    IGNORE(0),
    NORMAL(4),
    /** Highest. */
    SEVEN(7);

    final int level;

    Priority(int level) { this.level = level; }

    /** n copies of p. */
    public static Priority[] array(Priority p, int n) {
        Priority[] all = new Priority[n];
        Arrays.fill(all, p);
        return all;
    }
}
