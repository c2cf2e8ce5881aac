/*
 * Creates a native glyph engine on first demand and decodes the rasters it returns into Glyph
 * records. The render methods return empty maps or null while no engine handle exists, so
 * isAvailable must succeed first. A failed creation sets a flag, and later isAvailable calls then
 * return false without retrying. close destroys the handle, and a later isAvailable call creates a
 * new engine unless the failure flag was ever set.
 */
package syneria.core.font.cosmic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import syneria.SyneRia;

import net.minecraft.client.resources.IResourceManager;

public final class CosmicColorGlyphs {
	/**
	 * Every glyph blob must start with this int, or decode rejects the blob.
	 */
	private static final int HEADER_MAGIC = 0x434F534D;
	/**
	 * Once set, this flag stays set for the life of the class.
	 */
	private static boolean failed;
	/**
	 * Native engine handle; 0 means no engine exists.
	 */
	private static long engine;

	private CosmicColorGlyphs() {
	}

	public static int abiVersion() {
		return 17;
	}

	public static synchronized boolean isAvailable(IResourceManager resourceManager) {
		if (engine != 0L)
			return true;
		if (failed)
			return false;
		try {
			if (!CosmicRuntimeSupport.ensureLoaded().isSupported()) {
				failed = true;
				return false;
			}
			engine = CosmicTextRenderer.createConfiguredEngine(resourceManager);
			if (engine != 0L)
				return true;
			failed = true;
			SyneRia.LOGGER.warn("Compat: cosmic glyph engine could not be created");
			return false;
		} catch (Throwable error) {
			failed = true;
			SyneRia.LOGGER.warn("Compat: cosmic glyph provider unavailable", error);
			return false;
		}
	}

	/**
	 * The reply is a count followed by entries of index, length and blob, where index points into
	 * codePoints. For example, an entry with index 1 and length 40 yields codePoints[1] mapped to
	 * a 40-byte blob.
	 */
	public static Map<Integer, Glyph> renderPage(int[] codePoints, float fontSize, float rasterScale) {
		Map<Integer, Glyph> result = new HashMap<>(codePoints.length * 2);
		if (engine == 0L || codePoints.length == 0)
			return result;
		byte[] encoded;
		try {
			encoded = CosmicNative.renderGlyphPage(engine, codePoints, -1, 0, fontSize, rasterScale);
		} catch (Throwable error) {
			SyneRia.LOGGER.warn("Compat: cosmic glyph page failed", error);
			return result;
		}
		if (encoded == null || encoded.length < Integer.BYTES)
			return result;
		ByteBuffer data = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
		int count = data.getInt();
		for (int entry = 0; entry < count && data.remaining() >= Integer.BYTES * 2; entry++) {
			int index = data.getInt();
			int length = data.getInt();
			// The first malformed entry ends parsing, and the glyphs already decoded are kept.
			if (index < 0 || index >= codePoints.length || length < 0 || data.remaining() < length)
				break;
			byte[] blob = new byte[length];
			data.get(blob);
			Glyph glyph = decode(blob);
			// Blobs that fail to decode are left out, so callers must allow for missing keys.
			if (glyph != null)
				result.put(codePoints[index], glyph);
		}
		return result;
	}

	/**
	 * Entries here carry no index: the i-th entry belongs to codePoints[i]. Parsing stops at
	 * whichever runs out first: the count, the array or the data.
	 */
	public static Map<Integer, Glyph> renderBatch(int[] codePoints, float fontSize, float rasterScale) {
		Map<Integer, Glyph> result = new HashMap<>(codePoints.length * 2);
		if (engine == 0L || codePoints.length == 0)
			return result;
		byte[] encoded;
		try {
			encoded = CosmicNative.renderGlyphBatch(engine, codePoints, -1, 0, fontSize, rasterScale);
		} catch (Throwable error) {
			SyneRia.LOGGER.warn("Compat: cosmic glyph batch failed", error);
			return result;
		}
		if (encoded == null || encoded.length < Integer.BYTES)
			return result;
		ByteBuffer data = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
		int count = data.getInt();
		for (int index = 0; index < count && index < codePoints.length && data.remaining() >= Integer.BYTES; index++) {
			int length = data.getInt();
			if (length < 0 || data.remaining() < length)
				break;
			byte[] blob = new byte[length];
			data.get(blob);
			Glyph glyph = decode(blob);
			if (glyph != null)
				result.put(codePoints[index], glyph);
		}
		return result;
	}

	public static Glyph render(int codePoint, float fontSize, float rasterScale) {
		// Rejects values outside Unicode and any surrogate code point, which cannot stand alone as
		// a character.
		if (codePoint < 0 || codePoint > 0x10FFFF || codePoint >= 0xD800 && codePoint <= 0xDFFF || engine == 0L)
			return null;
		byte[] encoded;
		try {
			encoded = CosmicNative.renderGlyphSized(engine, codePoint, -1, 0, fontSize, rasterScale);
		} catch (Throwable error) {
			SyneRia.LOGGER.warn("Compat: cosmic glyph raster failed for U+{}", Integer.toHexString(codePoint), error);
			return null;
		}
		return decode(encoded);
	}

	// 36-byte little-endian header followed by the pixel data
	private static Glyph decode(byte[] encoded) {
		if (encoded == null || encoded.length < 36)
			return null;
		ByteBuffer data = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
		if (data.getInt() != HEADER_MAGIC)
			return null;
		int width = data.getInt();
		int height = data.getInt();
		int offsetX = data.getInt();
		int offsetY = data.getInt();
		float advance = data.getFloat();
		float baseline = data.getFloat();
		float rasterScale = data.getFloat();
		int modelFlags = data.getInt();
		// Either flag bit 0x02 or bit 0x04 marks the glyph as color.
		boolean color = (modelFlags & 0x02) != 0 || (modelFlags & 0x04) != 0;
		int bytesPerPixel;
		if ((modelFlags & 0x20) != 0) {
			bytesPerPixel = 1;
		} else if ((modelFlags & 0x40) != 0) {
			bytesPerPixel = 3;
		} else {
			bytesPerPixel = 4;
		}
		// The product is computed as a long so that huge dimensions cannot wrap. For example,
		// 50000 × 50000 exceeds Integer.MAX_VALUE and is rejected.
		long pixelCount = (long) width * height;
		if (width < 0 || height < 0 || pixelCount > Integer.MAX_VALUE
				|| !Float.isFinite(rasterScale) || rasterScale <= 0.0F)
			return null;
		// The payload must match exactly. For example, a 10×12 glyph at 4 bytes per pixel needs
		// 480 bytes after the header.
		if (data.remaining() != pixelCount * bytesPerPixel)
			return null;
		int[] rgba = null;
		byte[] mask = null;
		// An empty raster still keeps its advance and offsets, so it can take up space without
		// pixels.
		if (pixelCount == 0L)
			return new Glyph(null, null, 0, 0, offsetX, offsetY, advance, baseline, rasterScale, color);
		if (bytesPerPixel == 4) {
			rgba = new int[(int) pixelCount];
			// The int view keeps little-endian order, and each pixel is read as one 4-byte int.
			data.asIntBuffer().get(rgba, 0, rgba.length);
		} else if (bytesPerPixel == 1) {
			mask = new byte[(int) pixelCount];
			data.get(mask);
		} else {
			return null;
		}
		return new Glyph(rgba, mask, width, height, offsetX, offsetY, advance, baseline, rasterScale, color);
	}

	/**
	 * Native errors are ignored and the handle is cleared in any case, so close can be called
	 * repeatedly.
	 */
	public synchronized static void close() {
		if (engine != 0L) {
			try {
				CosmicNative.destroyEngine(engine);
			} catch (Throwable ignored) {
			}
			engine = 0L;
		}
	}

	/**
	 * For an RGBA glyph only rgba is set; for a mask glyph only mask is set; for an empty glyph
	 * both are null.
	 */
	public record Glyph(int[] rgba, byte[] mask, int width, int height, float offsetX, float offsetY,
						float advance, float baseline, float scale, boolean color) {
	}
}
