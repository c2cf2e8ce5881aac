/*
 * Stores each page's side×side one-byte mask as a grayscale PNG in
 * gameDir/syneria/cache/compat-pages/<fingerprint>, with the format version in each file name.
 * Writing, pruning of other fingerprint directories, and trimming to the byte budget all run on
 * one daemon thread in the order they were queued. read runs on the caller's thread and returns
 * null for a missing, wrongly sized or unreadable file, so the caller can regenerate that page.
 * New PNGs are written to a .tmp name and then moved over the target. close stops the writer from
 * accepting further tasks.
 */
package syneria.core.font.compat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import syneria.SyneRia;

/** Versioned, source-bound PNG mirror of generated mono-page pixels. */
final class CompatDiskCache implements AutoCloseable {
    /**
     * Part of every file name, so files written under another value never match pageFile.
     */
    private static final int PAGE_MAGIC_VERSION = 3;

    private final File root;
    private final File directory;
    private final int side;
    private final long maxBytes;
    private final ExecutorService writer;

    CompatDiskCache(File gameDir, String fingerprint, int side, long maxBytes) {
        this.root = new File(gameDir, "syneria" + File.separator + "cache"
                + File.separator + "compat-pages");
        this.directory = new File(root, fingerprint);
        this.side = side;
        // A negative budget becomes 0, and 0 turns trimming off.
        this.maxBytes = Math.max(0L, maxBytes);
        // A single worker thread runs tasks one at a time in submission order. It is a daemon
        // thread, so it does not keep the JVM running.
        this.writer = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "NFR-CompatPageCache");
            thread.setDaemon(true);
            return thread;
        });
        if (!directory.isDirectory() && !directory.mkdirs()) {
            SyneRia.LOGGER.warn("Failed to create compat page cache '{}'", directory);
        }
        // Cleanup is queued in the constructor, before any write can be queued, so it runs first.
        writer.execute(this::cleanup);
    }

    File directory() {
        return directory;
    }

    byte[] read(int pageIndex) {
        File file = pageFile(pageIndex);
        if (!file.isFile()) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null || image.getWidth() != side || image.getHeight() != side) {
                return null;
            }
            byte[] mask = new byte[side * side];
            if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
                // Grayscale pages can be copied straight from the raster.
                image.getRaster().getDataElements(0, 0, side, side, mask);
            } else {
                // Other formats: take the low (blue) byte of each pixel.
                for (int y = 0; y < side; y++) {
                    for (int x = 0; x < side; x++) {
                        // For a gray image decoded as RGB, all three channels are equal;
                        // 0xFF808080 yields 0x80.
                        mask[y * side + x] = (byte) (image.getRGB(x, y) & 0xff);
                    }
                }
            }
            return mask;
        } catch (Throwable error) {
            SyneRia.LOGGER.warn("Failed to read compat page {}; regenerating", pageIndex, error);
            return null;
        }
    }

    void write(int pageIndex, byte[] mask) {
        // A mask of the wrong length is dropped without notice. The array is read only when the
        // task runs, so the caller must not change it before then.
        if (mask.length != side * side) {
            return;
        }
        writer.execute(() -> {
            File target = pageFile(pageIndex);
            File temporary = new File(directory, target.getName() + ".tmp");
            try {
                BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_GRAY);
                image.getRaster().setDataElements(0, 0, side, side, mask);
                ImageIO.write(image, "png", temporary);
                Path from = temporary.toPath();
                Path to = target.toPath();
                try {
                    // An atomic replace is tried first; if the file system refuses it, a plain
                    // replacing move is used instead.
                    Files.move(from, to,
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException atomicFailure) {
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Throwable error) {
                SyneRia.LOGGER.warn("Failed to write compat page {}", pageIndex, error);
                // A leftover temporary file is deleted, or scheduled for deletion at JVM exit if
                // deleting fails.
                if (temporary.isFile() && !temporary.delete()) {
                    temporary.deleteOnExit();
                }
            }
            // Trimming runs after every write attempt, whether it succeeded or failed.
            trimToBudget();
        });
    }

    /**
     * Only the low byte of the index is used: page 5 maps to page_05_v3.png, and both 0x1A5 and
     * 0xA5 map to page_a5_v3.png.
     */
    private File pageFile(int pageIndex) {
        return new File(directory, String.format("page_%02x_v%d.png",
                pageIndex & 0xff, PAGE_MAGIC_VERSION));
    }

    private void cleanup() {
        try {
            // Every directory under root other than the current one belongs to another
            // fingerprint.
            File[] entries = root.listFiles(File::isDirectory);
            if (entries != null && entries.length > 1) {
                List<File> stale = new ArrayList<>();
                for (File entry : entries) {
                    if (!entry.equals(directory)) {
                        stale.add(entry);
                    }
                }
                // Newest first, so deleting from index 3 onward removes the oldest ones.
                stale.sort(Comparator.comparingLong(File::lastModified).reversed());
                // Keep the three most recently modified other fingerprints.
                for (int i = 3; i < stale.size(); i++) {
                    deleteRecursively(stale.get(i));
                }
            }
            trimToBudget();
        } catch (Throwable error) {
            SyneRia.LOGGER.debug("Compat page cache cleanup failed", error);
        }
    }

    /**
     * Deletes PNGs from the oldest modification time onward until the total is within budget. A
     * failed delete does not lower the total, so the loop moves on to the next file. Example: with
     * a budget of 100 and files of 40, 40 and 40, the total is 120; deleting the oldest file
     * leaves 80.
     */
    private void trimToBudget() {
        if (maxBytes <= 0L) {
            return;
        }
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".png"));
        if (files == null || files.length == 0) {
            return;
        }
        long total = 0L;
        for (File file : files) {
            total += file.length();
        }
        if (total <= maxBytes) {
            return;
        }
        List<File> ordered = new ArrayList<>();
        for (File file : files) {
            ordered.add(file);
        }
        ordered.sort(Comparator.comparingLong(File::lastModified));
        for (File file : ordered) {
            if (total <= maxBytes) {
                break;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
            }
        }
    }

    /**
     * Children are deleted before their parent, because a directory can only be deleted once it is
     * empty.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Returns the first 8 bytes of the SHA-256 digest as 16 hex characters. If hashing throws, it
     * falls back to the hex form of String.hashCode, which is at most 8 characters.
     */
    static String fingerprint(String material) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(16);
            for (int index = 0; index < 8; index++) {
                builder.append(String.format("%02x", hash[index] & 0xff));
            }
            return builder.toString();
        } catch (Throwable error) {
            return Integer.toHexString(material.hashCode());
        }
    }

    @Override
    public void close() {
        // Tasks already queued still run, but a write after close throws
        // RejectedExecutionException.
        writer.shutdown();
    }
}
