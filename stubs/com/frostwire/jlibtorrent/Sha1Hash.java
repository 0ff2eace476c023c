// Stand-in for jlibtorrent 2.x (not served here): a 20-byte SHA-1 (info hash).
package com.frostwire.jlibtorrent;

import java.util.Locale;

public final class Sha1Hash {
    private final String hex;

    /** Takes 40 hex digits, in either case. */
    public Sha1Hash(String hex) {
        if (hex == null || !hex.matches("(?i)[0-9a-f]{40}")) {
            throw new IllegalArgumentException("Not a SHA-1 hex string: " + hex);
        }
        this.hex = hex.toLowerCase(Locale.ROOT);
    }

    static Sha1Hash of(byte[] digest) {
        StringBuilder text = new StringBuilder(40);
        for (byte b : digest) text.append(String.format("%02x", b & 0xff));
        return new Sha1Hash(text.toString());
    }

    public String toHex() { return hex; }

    @Override public boolean equals(Object o) { return o instanceof Sha1Hash && ((Sha1Hash) o).hex.equals(hex); }
    @Override public int hashCode() { return hex.hashCode(); }
    @Override public String toString() { return hex; }
}
