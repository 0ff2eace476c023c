// Stand-in for jlibtorrent 2.x (not served here): start parameters of a session (settings, saved state).
package com.frostwire.jlibtorrent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

public final class SessionParams {
    /** First line of a state written by SessionManager.saveState(); the settings follow as properties. */
    static final String STATE_HEADER = "# jlibtorrent stand-in session state 1\n";

    private SettingsPack settings;
    private boolean posixDiskIO;

    public SessionParams(SettingsPack settings) { this.settings = settings.copy(); }

    /** Reads bytes from SessionManager.saveState(); anything else throws IllegalArgumentException. */
    public SessionParams(byte[] state) {
        byte[] header = STATE_HEADER.getBytes(StandardCharsets.UTF_8);
        if (state == null || state.length < header.length
                || !Arrays.equals(Arrays.copyOf(state, header.length), header)) {
            throw new IllegalArgumentException("Not a saved session state.");
        }
        Properties saved = new Properties();
        try {
            // This stub reads the state as Java properties after a fixed text header; jlibtorrent
            // decodes the bencoded session state that libtorrent writes.
            saved.load(new ByteArrayInputStream(state, header.length, state.length - header.length));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Unreadable session state.", e);
        }
        settings = new SettingsPack();
        for (String name : saved.stringPropertyNames()) settings.values.put(name, saved.getProperty(name));
    }

    public SettingsPack getSettings() { return settings; }
    public void setSettings(SettingsPack settings) { this.settings = settings.copy(); }

    /** Held only: the stand-in always writes with plain file I/O. */
    public void setPosixDiskIO() { posixDiskIO = true; }

    static byte[] state(SettingsPack settings) {
        Properties saved = new Properties();
        saved.putAll(settings.values);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(STATE_HEADER.getBytes(StandardCharsets.UTF_8));
            saved.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
