/*
 * Caches encoded glyph distance-field payloads under a SHA-256 key built from the glyph
 * parameters, first in an access-ordered in-memory map and then on disk. `read` checks memory,
 * then the pack index, then a standalone `.bin` file, and keeps what it loads in memory. `write`
 * stores in memory at once and queues a disk commit on the single writer thread, which appends to
 * the current pack shard or falls back to a `.bin` file. The static `DISK_LOCK` guards all shared
 * state, and the static `generation` counter makes every instance drop its memory and reload its
 * index after `clearDisk`.
 */
package syneria.core.font.cosmic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A disk cache for SDF/MSDF field payloads, backed by a byte-bounded in-memory LRU.
 *
 * <p>Entries are appended to shared pack shards, falling back to per-key files when
 * appending fails. A global generation counter invalidates memory and discards reads
 * and pending writes that started before a disk clear. Disk writes run on a daemon
 * writer with a bounded queue; stores submitted while it is full are dropped.</p>
 */
final class CosmicFieldCache implements AutoCloseable {
    private static final int MAGIC = 0x4E464646;
    private static final int VERSION = 3;
    private static final int MAX_PAYLOAD = 8 * 1024 * 1024;
    private static final int PACK_MAGIC = 0x4E465043; // NFPC
    private static final int PACK_VERSION = 1;
    /**
     * Shards roll over once a record would take them past this size, so one shard never spans more
     * than one maximum payload plus headers unless a single record already exceeds it.
     */
    private static final long PACK_LIMIT = MAX_PAYLOAD;
    private static final long MEMORY_LIMIT = 16L * 1024L * 1024L;
    /**
     * Static, so it serializes disk access and the generation counter across all cache instances,
     * not just within one.
     */
    private static final Object DISK_LOCK = new Object();
    /**
     * Bumped by `clearDisk`; each instance compares it with `seenGeneration` to tell when its
     * memory and pack index are stale.
     */
    private static long generation;

    private final CosmicGlyphAtlas.CacheMode mode;
    private final Path directory;
    /**
     * Access order (the `true` argument) makes `get` move an entry to the tail, so iteration in
     * `remember` starts from the least recently used entry.
     */
    private final Map<String, byte[]> memory =
            new LinkedHashMap<>(64, 0.75F, true);
    private final ThreadPoolExecutor writer;
    /**
     * Maps a key to where its payload sits inside a pack shard; rebuilt from disk by
     * `loadPackedIndex`.
     */
    private final Map<String, PackedRef> packed = new HashMap<>();
    /**
     * Number of the shard `commit` appends to, with `packedBytes` its current length; zero bytes
     * means no shard is open yet.
     */
    private int packedShard;
    private long packedBytes;
    private long memoryBytes;
    private long seenGeneration;
    private boolean closed;

    CosmicFieldCache(CosmicGlyphAtlas.CacheMode mode, boolean enabled) {
        // When disabled the directory is null, so no writer is created and the cache holds entries
        // in memory only.
        this(mode, enabled ? CosmicGlyphAtlas.defaultDiskCacheDirectory(mode) : null);
    }

    CosmicFieldCache(CosmicGlyphAtlas.CacheMode mode, Path directory) {
        this.mode = mode;
        this.directory = directory;
        synchronized (DISK_LOCK) {
            this.seenGeneration = generation;
            // Indexing under the shared lock keeps it from interleaving with another instance's
            // commit or a concurrent disk clear.
            loadPackedIndex();
        }
        // Single daemon writer with a small bounded queue; stores that don't fit are discarded.
        this.writer = directory == null ? null : new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8),
                runnable -> {
                    Thread thread = new Thread(runnable,
                            "NFR-FieldCache-" + mode.directory);
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Returns the cached array itself, not a copy, or null on a miss, a closed cache or any read
     * or validation failure.
     */
    byte[] read(String text, int signature, float size, float msdfScale,
                int sdfPadding, String fontIdentity) {
        String key = key(text, signature, size, msdfScale, sdfPadding,
                fontIdentity);
        byte[] payload;
        PackedRef record;
        Path file;
        long observedGeneration;
        synchronized (DISK_LOCK) {
            checkGeneration();
            if (closed) {
                return null;
            }
            payload = memory.get(key);
            if (payload != null) {
                return payload;
            }
            if (directory == null) {
                return null;
            }
            record = packed.get(key);
            file = directory.resolve(key + ".bin");
            // Disk I/O below runs outside the lock; the generation captured here lets the second
            // locked block reject a result read before a disk clear.
            observedGeneration = generation;
        }
        try {
            if (record != null) {
                payload = readPacked(record);
            } else {
                long length = Files.size(file);
                // A standalone file is a 12-byte header (magic, version, length) plus a payload of
                // at least 36 bytes, so anything outside 48 to 12 + MAX_PAYLOAD bytes is rejected
                // before reading.
                if (length < 12L + 36L || length > 12L + MAX_PAYLOAD) {
                    return null;
                }
                try (DataInputStream input = new DataInputStream(
                        new BufferedInputStream(Files.newInputStream(file)))) {
                    if (input.readInt() != MAGIC || input.readInt() != VERSION) {
                        return null;
                    }
                    int length32 = input.readInt();
                    // The stored length must match the file exactly; a 4,144-byte file must
                    // declare 4,132.
                    if (length32 != length - 12L) {
                        return null;
                    }
                    payload = new byte[length32];
                    input.readFully(payload);
                    if (!valid(payload)) {
                        return null;
                    }
                }
            }
            if (payload == null || !valid(payload)) {
                return null;
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
        synchronized (DISK_LOCK) {
            checkGeneration();
            if (closed || observedGeneration != generation) {
                return null;
            }
            byte[] current = memory.get(key);
            // Another thread may have stored this key while the lock was released, so its entry
            // takes precedence over the one just read.
            if (current != null) {
                return current;
            }
            remember(key, payload);
            return payload;
        }
    }

    /**
     * Entries that fail the format check or exceed MAX_PAYLOAD are silently ignored.
     */
    void write(String text, int signature, float size, float msdfScale,
               int sdfPadding, String fontIdentity, byte[] payload) {
        if (!valid(payload) || payload.length > MAX_PAYLOAD) {
            return;
        }
        String key = key(text, signature, size, msdfScale, sdfPadding, fontIdentity);
        // The clone is shared by the memory entry and the queued disk task, so the caller may
        // reuse its array afterwards.
        byte[] copy = payload.clone();
        synchronized (DISK_LOCK) {
            checkGeneration();
            if (closed) {
                return;
            }
            remember(key, copy);
            long writeGeneration = generation;
            if (writer != null) {
                // With eight tasks already queued, DiscardPolicy drops this commit, and the entry
                // stays only in memory.
                writer.execute(() -> {
                    synchronized (DISK_LOCK) {
                        // A write queued before a disk clear is dropped so stale data does not
                        // reappear in the emptied directory.
                        if (writeGeneration == generation) {
                            commit(key, copy);
                        }
                    }
                });
            }
        }
    }

    /**
     * Waits until every commit queued before the call has run, up to 30 seconds.
     */
    void flush() throws InterruptedException {
        if (writer == null) {
            return;
        }
        CountDownLatch barrier = new CountDownLatch(1);
        // `put` goes straight into the queue, blocking while it is full rather than being
        // discarded, and the FIFO single worker runs the barrier only after earlier tasks.
        writer.getQueue().put(barrier::countDown);
        // Tasks placed directly into the queue do not start a worker, so this makes sure one
        // exists to drain it.
        writer.prestartCoreThread();
        if (!barrier.await(30L, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Cache write timed out");
        }
    }

    /**
     * Runs on the writer thread while holding DISK_LOCK, so the shard fields and the `packed` map
     * are only changed under the lock.
     */
    private void commit(String key, byte[] payload) {
        if (directory == null) {
            return;
        }
        try {
            Files.createDirectories(directory);
            int keyLength = key.getBytes(StandardCharsets.US_ASCII).length;
            // Each pack record is keyLength int, payload-length int, ASCII key, then payload; with
            // a 70-character key and a 4,132-byte payload that is 4,210 bytes.
            long recordLength = 8L + keyLength + payload.length;
            // A zero byte count occurs when no shard was found at load, so the first commit opens
            // `fields-0001.pack`; otherwise a record that would cross PACK_LIMIT starts the next
            // shard.
            if (packedBytes == 0L || packedBytes + recordLength > PACK_LIMIT) {
                packedShard++;
                packedBytes = 0L;
            }
            Path pack = directory.resolve(String.format(Locale.ROOT,
                    "fields-%04d.pack", packedShard));
            boolean create = !Files.exists(pack) || Files.size(pack) == 0L;
            // A new shard gets a 12-byte header (magic, version, shard number), so its first
            // record starts at offset 12.
            long offset = create ? 12L : Files.size(pack);
            Path temp = null;
            try {
                // The record is first written whole to a temp file so the pack only receives a
                // single append of complete bytes.
                temp = Files.createTempFile(directory, "fields-", ".tmp");
                try (DataOutputStream output = new DataOutputStream(
                        new BufferedOutputStream(Files.newOutputStream(temp)))) {
                    if (create) {
                        output.writeInt(PACK_MAGIC);
                        output.writeInt(PACK_VERSION);
                        output.writeInt(packedShard);
                    }
                    output.writeInt(keyLength);
                    output.writeInt(payload.length);
                    output.write(key.getBytes(StandardCharsets.US_ASCII));
                    output.write(payload);
                }
                try (OutputStream append = Files.newOutputStream(pack,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    Files.copy(temp, append);
                } catch (IOException partial) {
                    // A record cut short is cut off, so later records follow the last whole one.
                    try (FileChannel channel = FileChannel.open(pack, StandardOpenOption.WRITE)) {
                        // For a new shard the truncation also removes the header, leaving an empty
                        // file that a later commit treats as new.
                        channel.truncate(create ? 0L : offset);
                    }
                    throw partial;
                }
            } finally {
                if (temp != null) {
                    try {
                        Files.deleteIfExists(temp);
                    } catch (IOException ignored) {
                    }
                }
            }
            // The payload starts after the 8-byte lengths and the key: a first record in a new
            // shard with a 70-byte key has its payload at 12 + 8 + 70 = 90.
            packed.put(key, new PackedRef(pack, offset + 8L + keyLength, payload.length));
            // Records in the index only after a successful append, so a failed one never gets a
            // reference.
            packedBytes = offset + recordLength;
        } catch (IOException exception) {
            // Appending to the pack failed: store the entry as a standalone file instead.
            Path fallback = null;
            try {
                Files.createDirectories(directory);
                // `read` checks `packed` first, so this file is used only while no pack record
                // exists for the key.
                Path target = directory.resolve(key + ".bin");
                fallback = Files.createTempFile(directory, key, ".tmp");
                try (DataOutputStream output = new DataOutputStream(
                        new BufferedOutputStream(Files.newOutputStream(fallback)))) {
                    output.writeInt(MAGIC);
                    output.writeInt(VERSION);
                    output.writeInt(payload.length);
                    output.write(payload);
                }
                try {
                    // Writing to a temp name and moving it over the target means readers see
                    // either the old file or the complete new one when the filesystem supports
                    // atomic moves.
                    Files.move(fallback, target, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException atomicUnsupported) {
                    Files.move(fallback, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignored) {
            } finally {
                if (fallback != null) {
                    try {
                        Files.deleteIfExists(fallback);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Reads exactly the indexed byte range; the caller still runs `valid` on the result.
     */
    private byte[] readPacked(PackedRef record) {
        try (RandomAccessFile input = new RandomAccessFile(record.path.toFile(), "r")) {
            input.seek(record.offset);
            byte[] payload = new byte[record.length];
            input.readFully(payload);
            return payload;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Resets the shard position before scanning, so the highest surviving shard is found again
     * from the files on disk.
     */
    private void loadPackedIndex() {
        packed.clear();
        packedShard = 0;
        packedBytes = 0L;
        if (directory == null) {
            return;
        }
        try {
            Files.createDirectories(directory);
            try (DirectoryStream<Path> paths = Files.newDirectoryStream(directory, "fields-*.pack")) {
                for (Path path : paths) {
                    scanPack(path);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Walks records from offset 12, indexing each complete one and stopping at the first whose
     * lengths are out of range or whose bytes run short.
     */
    private void scanPack(Path path) {
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(path)))) {
            if (input.readInt() != PACK_MAGIC || input.readInt() != PACK_VERSION) {
                return;
            }
            int shard = input.readInt();
            long offset = 12L;
            while (true) {
                int keyLength;
                try {
                    keyLength = input.readInt();
                } catch (EOFException end) {
                    break;
                }
                int payloadLength = input.readInt();
                // A key produced by `key` is 70 ASCII characters, so the 128 limit and the 36-byte
                // payload minimum catch corrupt length fields.
                if (keyLength <= 0 || keyLength > 128
                        || payloadLength < 36 || payloadLength > MAX_PAYLOAD) {
                    break;
                }
                byte[] keyBytes = input.readNBytes(keyLength);
                if (keyBytes.length != keyLength) {
                    break;
                }
                // `skipNBytes` throws EOFException on a truncated payload, which the outer catch
                // turns into keeping the records indexed so far.
                input.skipNBytes(payloadLength);
                if (input.available() < 0) {
                    break;
                }
                packed.put(new String(keyBytes, StandardCharsets.US_ASCII),
                        new PackedRef(path, offset + 8L + keyLength, payloadLength));
                // Offsets are tracked here because the stream exposes no position; each record
                // advances by 8 plus key and payload lengths.
                offset += 8L + keyLength + payloadLength;
            }
            long length = Files.size(path);
            // Commits resume on the shard with the highest number, and its file length becomes the
            // append offset; a tie on number keeps the longer file.
            if (shard > packedShard || (shard == packedShard && length > packedBytes)) {
                packedShard = shard;
                packedBytes = length;
            }
        } catch (IOException | RuntimeException ignored) {
            // Unreadable or truncated shards are skipped; entries indexed so far are kept.
        }
    }

    private record PackedRef(Path path, long offset, int length) {}

    /**
     * Bumping the generation under the lock makes every instance, on its next call, clear memory
     * and reindex, and makes in-flight reads and queued writes discard their work.
     */
    static void clearDisk(Path root) {
        synchronized (DISK_LOCK) {
            generation++;
            CosmicGlyphAtlas.clearDiskCacheRoot(root);
        }
    }

    /**
     * Must be called holding DISK_LOCK, as every caller in this class does.
     */
    private void checkGeneration() {
        if (seenGeneration != generation) {
            memory.clear();
            memoryBytes = 0L;
            seenGeneration = generation;
            // The cleared shards' records are gone too; new ones reuse their names and offsets.
            loadPackedIndex();
        }
    }

    /**
     * After inserting, evicts from the least recently used end until the total is back under
     * MEMORY_LIMIT; since a payload is at most 8 MiB, the new tail entry itself is not evicted.
     */
    private void remember(String key, byte[] payload) {
        byte[] previous = memory.put(key, payload);
        // Replacing an entry adjusts by the size difference, e.g. swapping 4,132 bytes for 12,324
        // adds 8,192.
        memoryBytes += payload.length - (previous == null ? 0 : previous.length);
        Iterator<Map.Entry<String, byte[]>> iterator = memory.entrySet().iterator();
        while (memoryBytes > MEMORY_LIMIT && iterator.hasNext()) {
            memoryBytes -= iterator.next().getValue().length;
            iterator.remove();
        }
    }

    /**
     * Checks the 36-byte little-endian header against the body size and this cache's mode, so an
     * SDF cache rejects MSDF payloads and the reverse.
     */
    private boolean valid(byte[] payload) {
        if (payload == null || payload.length < 36) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.getInt(0) != 0x434F534D) {
            return false;
        }
        int width = buffer.getInt(4);
        int height = buffer.getInt(8);
        float scale = buffer.getFloat(28);
        int geometry = buffer.getInt(32);
        // The geometry field must carry both the mode's type bit and its format bit: 16 and 64 for
        // MSDF, 8 and 32 otherwise.
        int expectedType = mode == CosmicGlyphAtlas.CacheMode.MSDF ? 16 : 8;
        int channels = mode == CosmicGlyphAtlas.CacheMode.MSDF ? 3 : 1;
        int expectedFormat = mode == CosmicGlyphAtlas.CacheMode.MSDF ? 64 : 32;
        // The pixel count is widened to long so the size check cannot overflow.
        return width >= 0 && height >= 0 && width <= 8192 && height <= 8192
                && 36L + (long) width * height * channels == payload.length
                && Float.isFinite(scale) && scale > 0.0F
                && (geometry & expectedType) != 0 && (geometry & expectedFormat) != 0;
    }

    /**
     * Each field is hashed with a 4-byte length prefix so adjacent fields cannot run together into
     * the same byte stream; the key is "field-" plus 64 hex digits.
     */
    private String key(String text, int signature, float size,
                       float msdfScale, int sdfPadding, String fontIdentity) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String[] fields = new String[] {
                    Integer.toString(VERSION),
                    Integer.toString(CosmicColorGlyphs.abiVersion()),
                    mode.directory, fontIdentity == null ? "" : fontIdentity,
                    text, Integer.toString(signature),
                    Integer.toString(Float.floatToIntBits(size)),
                    Integer.toString(Float.floatToIntBits(msdfScale)),
                    Integer.toString(sdfPadding)
            };
            for (String field : fields) {
                byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
                digest.update(bytes);
            }
            return "field-" + HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public void close() {
        synchronized (DISK_LOCK) {
            closed = true;
            memory.clear();
            memoryBytes = 0L;
            if (writer != null) {
                // `shutdown` stops new submissions but lets tasks already queued run.
                writer.shutdown();
            }
        }
    }
}
