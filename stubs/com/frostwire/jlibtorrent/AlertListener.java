// Stand-in for jlibtorrent 2.x (not served here): receiver of session alerts.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;

/** Registered with SessionManager.addListener; called on the session's thread. */
public interface AlertListener {
    /** The AlertType.swig() values wanted, or null for every alert. */
    int[] types();

    void alert(Alert<?> alert);
}
