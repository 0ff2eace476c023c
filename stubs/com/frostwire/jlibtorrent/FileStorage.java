// Stand-in for jlibtorrent 2.x (not served here): the file list of a torrent (names, sizes, offsets, flags).
package com.frostwire.jlibtorrent;

import java.io.File;

public final class FileStorage {
    /** A BitTorrent v1 padding file ("attr" p); the stand-in's own torrents have none. */
    public static final Flags FLAG_PAD_FILE = new Flags(1);
    /** A symbolic link ("attr" l, BEP 47): no content, "symlink path" names the target. */
    public static final Flags FLAG_SYMLINK = new Flags(2);

    /** File flags, tested with and_(...).nonZero(). */
    public static final class Flags {
        final int bits;

        Flags(int bits) { this.bits = bits; }

        public Flags and_(Flags other) { return new Flags(bits & other.bits); }
        public boolean nonZero() { return bits != 0; }
    }

    private final String[] paths;
    private final long[] sizes, offsets;
    private final Flags[] flags;

    /** paths are relative to the save path, already including the torrent name for multi-file torrents. */
    FileStorage(String[] paths, long[] sizes, Flags[] flags) {
        this.paths = paths;
        this.sizes = sizes;
        this.flags = flags;
        offsets = new long[sizes.length];
        for (int i = 1; i < sizes.length; i++) offsets[i] = offsets[i - 1] + sizes[i - 1];
    }

    public int numFiles() { return paths.length; }
    public String filePath(int index) { return paths[index]; }
    public String fileName(int index) { return new File(paths[index]).getName(); }
    public long fileSize(int index) { return sizes[index]; }
    /** Byte position of the file's first byte in the torrent's concatenated content. */
    public long fileOffset(int index) { return offsets[index]; }
    public Flags fileFlags(int index) { return flags[index]; }
    public boolean padFileAt(int index) { return flags[index].and_(FLAG_PAD_FILE).nonZero(); }
    public boolean fileAbsolutePath(int index) { return new File(paths[index]).isAbsolute(); }

    long totalSize() { return numFiles() == 0 ? 0 : offsets[numFiles() - 1] + sizes[numFiles() - 1]; }
}
