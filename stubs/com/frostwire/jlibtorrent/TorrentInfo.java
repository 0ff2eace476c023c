// Stand-in for jlibtorrent 2.x (not served here): torrent metadata, made from a seed in the local seed folder.
package com.frostwire.jlibtorrent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * BitTorrent v1 metadata of one seed (see SessionManager for the seed folder). The info hash is the
 * SHA-1 of the bencoded info dictionary: {length, name, piece length, pieces} for a file, {files:
 * [{length, path}], name, piece length, pieces} for a folder, whose files are listed in order of
 * their '/'-joined relative paths. A symbolic link in a folder becomes a BEP 47 entry {attr: "l",
 * length: 0, path, symlink path}. Every piece is PIECE_LENGTH bytes except the last.
 */
public final class TorrentInfo {
    static final int PIECE_LENGTH = 16 * 1024;
    /** Built torrents by seed path and the names, sizes and times of its files, so a seed is hashed once. */
    private static final Map<String, TorrentInfo> BUILT = new ConcurrentHashMap<>();

    final Sha1Hash hash;
    private final FileStorage files;
    private final byte[] pieces;
    /** The seed file behind each file of the torrent; null for a symbolic link. */
    final File[] sources;

    private TorrentInfo(Sha1Hash hash, FileStorage files, byte[] pieces, File[] sources) {
        this.hash = hash;
        this.files = files;
        this.pieces = pieces;
        this.sources = sources;
    }

    public FileStorage files() { return files; }
    /**
     * This stub always gives 16 KiB, because it builds every torrent itself; jlibtorrent returns
     * the piece length stored in the torrent's metadata.
     */
    public int pieceLength() { return PIECE_LENGTH; }
    public int numPieces() { return pieces.length / 20; }

    /** A file gives a single-file torrent named after it, a folder a multi-file torrent. */
    static TorrentInfo fromSeed(File seed) throws IOException {
        Path root = seed.toPath();
        boolean multi = Files.isDirectory(root);
        List<Path> entries = new ArrayList<>();
        if (multi) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(p -> !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).forEach(entries::add);
            }
            entries.sort(Comparator.comparing(p -> String.join("/", parts(root.relativize(p)))));
        } else {
            entries.add(root);
        }
        StringBuilder key = new StringBuilder(seed.getCanonicalPath());
        for (Path p : entries) {
            key.append('\n').append(root.relativize(p)).append(multi && Files.isSymbolicLink(p)
                    ? " -> " + Files.readSymbolicLink(p)
                    : " " + Files.size(p) + " " + Files.getLastModifiedTime(p).toMillis());
        }
        TorrentInfo built = BUILT.get(key.toString());
        if (built != null) return built;

        String name = seed.getName();
        int count = entries.size();
        String[] paths = new String[count];
        long[] sizes = new long[count];
        FileStorage.Flags[] flags = new FileStorage.Flags[count];
        File[] sources = new File[count];
        List<Object> fileList = new ArrayList<>();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        byte[] buffer = new byte[PIECE_LENGTH];
        int filled = 0;
        for (int i = 0; i < count; i++) {
            Path p = entries.get(i);
            List<String> path = multi ? parts(root.relativize(p)) : List.of();
            paths[i] = multi ? name + File.separator + String.join(File.separator, path) : name;
            Map<String, Object> entry = new TreeMap<>();
            entry.put("path", path);
            fileList.add(entry);
            if (multi && Files.isSymbolicLink(p)) {
                flags[i] = FileStorage.FLAG_SYMLINK;
                entry.put("attr", "l");
                entry.put("length", 0L);
                entry.put("symlink path", parts(Files.readSymbolicLink(p)));
                continue;
            }
            flags[i] = new FileStorage.Flags(0);
            sources[i] = p.toFile();
            try (InputStream in = Files.newInputStream(p)) {
                for (int read; (read = in.read(buffer, filled, PIECE_LENGTH - filled)) > 0; ) {
                    sizes[i] += read;
                    filled += read;
                    if (filled == PIECE_LENGTH) {
                        pieces.write(sha1(buffer, filled));
                        filled = 0;
                    }
                }
            }
            entry.put("length", sizes[i]);
        }
        if (filled > 0) pieces.write(sha1(buffer, filled));

        Map<String, Object> info = new TreeMap<>();
        if (multi) info.put("files", fileList);
        else info.put("length", sizes[0]);
        info.put("name", name);
        info.put("piece length", (long) PIECE_LENGTH);
        info.put("pieces", pieces.toByteArray());
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        bencode(info, encoded);
        built = new TorrentInfo(Sha1Hash.of(sha1(encoded.toByteArray(), encoded.size())),
                new FileStorage(paths, sizes, flags), pieces.toByteArray(), sources);
        BUILT.put(key.toString(), built);
        return built;
    }

    /** Bytes in the piece: PIECE_LENGTH, or less for the last one. */
    int pieceSize(int piece) {
        return (int) Math.min(PIECE_LENGTH, files.totalSize() - (long) piece * PIECE_LENGTH);
    }

    /** Reads a piece from from[i] for each file i it covers; a missing or short file throws. */
    byte[] readPiece(int piece, File[] from) throws IOException {
        long start = (long) piece * PIECE_LENGTH;
        byte[] data = new byte[pieceSize(piece)];
        for (int i = 0; i < files.numFiles(); i++) {
            long first = Math.max(start, files.fileOffset(i));
            long end = Math.min(start + data.length, files.fileOffset(i) + files.fileSize(i));
            if (first >= end) continue;
            try (RandomAccessFile in = new RandomAccessFile(from[i], "r")) {
                in.seek(first - files.fileOffset(i));
                in.readFully(data, (int) (first - start), (int) (end - first));
            }
        }
        return data;
    }

    /** Whether data matches the piece's SHA-1 in the metadata. */
    boolean verify(int piece, byte[] data) {
        return Arrays.equals(sha1(data, data.length), Arrays.copyOfRange(pieces, piece * 20, piece * 20 + 20));
    }

    private static List<String> parts(Path path) {
        List<String> parts = new ArrayList<>();
        for (Path part : path) parts.add(part.toString());
        return parts;
    }

    private static byte[] sha1(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data, 0, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bencodes Long, String (UTF-8), byte[], List and Map with ASCII keys (a TreeMap keeps them sorted). */
    private static void bencode(Object value, ByteArrayOutputStream out) {
        if (value instanceof Long) {
            out.writeBytes(("i" + value + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (value instanceof String) {
            bencode(((String) value).getBytes(StandardCharsets.UTF_8), out);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(bytes);
        } else if (value instanceof List) {
            out.write('l');
            for (Object item : (List<?>) value) bencode(item, out);
            out.write('e');
        } else {
            out.write('d');
            for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
                bencode(item.getKey(), out);
                bencode(item.getValue(), out);
            }
            out.write('e');
        }
    }
}
