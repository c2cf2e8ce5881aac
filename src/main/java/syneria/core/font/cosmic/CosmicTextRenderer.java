/*
 * Serves text through three layers. render looks in the render cache, then in the map of finished
 * async layouts, then either lays out at once (for a template plan or when there are no workers)
 * or queues the text and returns a FallbackResult. Every layout gets glyphs through glyph(), which
 * scales atlas glyphs per size. On an atlas miss the atlas calls maskField, which reads the field
 * or builds it through sdfFromMask and CosmicSdfGenerator. Measuring takes a separate path over
 * raw glyph masks. Worker threads and the render thread share the caches, atlas, ready map and
 * pending set, and close stops the workers before freeing native resources.
 */
package syneria.core.font.cosmic;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import syneria.SyneRia;
import syneria.api.text.TextVisualBounds;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.awt.AwtAsyncFallbackGlyphRenderer;
import syneria.core.font.awt.FontSet;
import syneria.core.font.awt.providers.AwtTtfGlyphProvider;
import syneria.core.font.backend.TextRenderResult;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * The cosmic engine's text path. Each glyph's distance field is made from the engine's glyph mask,
 * kept in a disk-backed field cache and packed into the SDF atlas; a string is laid out as a row
 * of atlas glyphs. Laid-out text, measures and per-character glyphs and widths are cached. A
 * string whose layout misses is laid out by worker threads and drawn meanwhile by the AWT
 * fallback, squeezed to its measured width.
 */
public final class CosmicTextRenderer implements AutoCloseable {
    /**
     * Loaded after the configured font files, so it is last in the engine's font list.
     */
    private static final ResourceLocation BUNDLED_FONT =
            new ResourceLocation("syneria", "fonts/noto_sans_sc-regular.otf");
    /** Glyph fields are made at this font size and raster scale, and scaled to the drawn size. */
    private static final float FIELD_SIZE = 16.0F;
    /**
     * Passed, together with FIELD_SIZE, FIELD_RANGE and the font identity, to every field-cache
     * read and write. softness divides by it to turn field pixels into screen pixels.
     */
    private static final float FIELD_SCALE = 2.0F;
    /**
     * This much padding is added on each side of a glyph mask, and the field reaches 0 or 255 at
     * this distance. A 10 by 12 mask becomes an 18 by 20 field.
     */
    private static final int FIELD_RANGE = 4;
    /**
     * Bounds both the worker queue and the ready map, and is reported as the async capacity.
     */
    private static final int ASYNC_CAPACITY = 64;
    private static final String BENCHMARK_TEXT = "状态 12345 中 文 / XYZ αβγ";

    private final IResourceManager resourceManager;
    /**
     * Native engine handle, 0 when no font could be loaded. It is destroyed in close.
     */
    private final long engine;
    /**
     * Empty when there is no engine. Otherwise it is the engine's primary family joined to the
     * configured family list, and it is passed with every field-cache read and write.
     */
    private final String fontIdentity;
    private final CosmicGlyphAtlas atlas = new CosmicGlyphAtlas();
    private final CosmicFieldCache fields;
    /**
     * Read once from the config. All four caches are built with it, and the overlay reports it.
     */
    private final boolean generational = SyneriaConfig.cosmicGenerationalCache();
    private final CosmicGenerationalCache<TextKey, TextRenderResult> renderCache;
    private final CosmicGenerationalCache<TextKey, Float> measureCache;
    private final CosmicGenerationalCache<GlyphKey, CosmicGlyphAtlas.Glyph> characterRenderCache;
    private final CosmicGenerationalCache<GlyphKey, Float> characterMeasureCache;
    private final CosmicAdaptiveTextTemplateCache adaptive = new CosmicAdaptiveTextTemplateCache();
    /**
     * Null when built with no workers. The queue is bounded, so a full queue makes execute throw
     * RejectedExecutionException, which queue counts as dropped.
     */
    private final ThreadPoolExecutor workers;
    /** Async layouts until a render asks for them; past ASYNC_CAPACITY the oldest are dropped. */
    private final Map<TextKey, TextRenderResult> ready = Collections.synchronizedMap(new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<TextKey, TextRenderResult> eldest) {
            return size() > ASYNC_CAPACITY;
        }
    });
    /**
     * Holds keys that are queued or running. queue refuses a key already here, so one text is laid
     * out at most once at a time.
     */
    private final Set<TextKey> pending = ConcurrentHashMap.newKeySet();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    /**
     * Counts field-cache hits in maskField, shown as glyph disk hits.
     */
    private final AtomicLong fieldHits = new AtomicLong();
    /**
     * The last atlas generation glyph() saw. It is volatile because worker layouts call glyph()
     * too.
     */
    private volatile int atlasGeneration;
    private final AwtAsyncFallbackGlyphRenderer fallback;
    /**
     * Volatile so workers see it once set, after which they stop publishing results and logging
     * failures.
     */
    private volatile boolean closed;

    public CosmicTextRenderer(IResourceManager resourceManager) {
        // Two workers and disk-backed fields.
        this(resourceManager, 2, true);
    }

    /** With 0 workers every layout runs on the calling thread; without disk, fields stay in memory. */
    CosmicTextRenderer(IResourceManager resourceManager, int workerCount, boolean disk) {
        this.resourceManager = resourceManager;
        // Created first because the font identity reads the engine's primary family.
        this.engine = createConfiguredEngine(resourceManager);
        this.fontIdentity = engine == 0L ? "" : CosmicNative.primaryFamily(engine) + "|" + SyneriaConfig.fontFamily();
        this.fields = new CosmicFieldCache(CosmicGlyphAtlas.CacheMode.SDF_MASK, disk);
        this.renderCache = new CosmicGenerationalCache<>(generational, 256, 1024);
        this.measureCache = new CosmicGenerationalCache<>(generational, 256, 1024);
        this.characterRenderCache = new CosmicGenerationalCache<>(generational, 1024, 4096);
        this.characterMeasureCache = new CosmicGenerationalCache<>(generational, 1024, 4096);
        // Core and maximum size are equal, so the pool keeps a fixed workerCount threads. They are
        // daemons, so they do not keep the JVM alive.
        this.workers = workerCount <= 0 ? null : new ThreadPoolExecutor(workerCount, workerCount, 0L,
                TimeUnit.SECONDS, new ArrayBlockingQueue<>(ASYNC_CAPACITY), runnable -> {
                    Thread thread = new Thread(runnable, "NFR-CosmicText");
                    thread.setDaemon(true);
                    return thread;
                });
        this.fallback = new AwtAsyncFallbackGlyphRenderer(new FontSet(fallbackProviders(resourceManager)), FIELD_SIZE);
        // Without an engine the caches, workers and fallback are still built, so close must still
        // be called. isReady stays false and render throws.
        if (engine == 0L) {
            SyneRia.LOGGER.warn("Cosmic: no font could be loaded; the cosmic renderer stays off");
        }
    }

    /**
     * The list keeps the font set's order: configured families, then the bundled file, then a null
     * family. A provider that fails to load is logged and skipped, and a null provider is skipped,
     * so the list may end up empty.
     */
    private static List<AwtTtfGlyphProvider> fallbackProviders(IResourceManager resourceManager) {
        // Copied so the adds below leave the configured list untouched.
        List<String> families = new ArrayList<>(SyneriaConfig.fontFamily());
        families.add("noto_sans_sc-regular.otf");
        families.add(null);
        List<AwtTtfGlyphProvider> providers = new ArrayList<>();
        for (String family : families) {
            try {
                AwtTtfGlyphProvider provider = AwtTtfGlyphProvider.load(resourceManager, family, FIELD_SIZE,
                        FIELD_SCALE, 0.0F, 0.0F, 0.0F, false, 0.0F, true, "gray", true, 0, 0.0F, true);
                if (provider != null) {
                    providers.add(provider);
                }
            } catch (IOException error) {
                SyneRia.LOGGER.warn("Cosmic: fallback font '{}' unavailable", family, error);
            }
        }
        return providers;
    }

    /**
     * An engine over the configured font files, then the bundled font; 0 when none loads.
     */
    public static long createConfiguredEngine(IResourceManager resourceManager) {
        // fonts and names stay index-aligned, since each accepted font adds one entry to both.
        List<byte[]> fonts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String family : SyneriaConfig.fontFamily()) {
            File file = SyneriaConfig.resolveFontFile(family);
            try {
                // Families without a regular file are skipped silently; only read errors are
                // logged.
                if (file.isFile()) {
                    fonts.add(Files.readAllBytes(file.toPath()));
                    names.add(family);
                }
            } catch (IOException error) {
                SyneRia.LOGGER.warn("Cosmic: failed to read font '{}'", file, error);
            }
        }
        // The resource is closed by try-with-resources. A missing bundled font is logged rather
        // than thrown, so configured fonts alone can still make an engine.
        try (IResource resource = resourceManager.func_110536_a(BUNDLED_FONT)) {
            fonts.add(resource.func_110527_b().readAllBytes());
            names.add(BUNDLED_FONT.toString());
        } catch (IOException error) {
            SyneRia.LOGGER.warn("Cosmic: bundled font {} is missing", BUNDLED_FONT, error);
        }
        if (fonts.isEmpty()) {
            return 0L;
        }
        // Font bytes and names go as arrays in the same order, with the configured font size and
        // the JVM default locale as a language tag.
        return CosmicNative.createEngine(fonts.toArray(new byte[0][]), names.toArray(new String[0]), "",
                new String[0], "", "", "", "", false, 0, SyneriaConfig.fontSize(),
                Locale.getDefault().toLanguageTag());
    }

    /** Opacity clamped to 0..1; NaN and infinities give 0. */
    public static float premultipliedOpacity(float alpha) {
        // Checked first because Math.max and Math.min return NaN for a NaN argument. For example,
        // 1.5 gives 1 and -0.2 gives 0.
        if (!Float.isFinite(alpha)) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, alpha));
    }

    public boolean isReady() {
        return engine != 0L && !closed;
    }

    /**
     * Text laid out at size (GUI units) in the colour's RGB. On a miss with workers, the layout is
     * queued and a fallback result is returned until a later call finds it ready. Text of a
     * compiled template is laid out at once from its plan's segments.
     */
    public TextRenderResult render(String text, float size, int argb) {
        // Callers check isReady first, because after close or without an engine this throws.
        if (!isReady()) {
            throw new IllegalStateException("cosmic renderer is not ready");
        }
        // observe runs before the cache lookup, so it sees every call, hits included, stamped with
        // the current time.
        CosmicAdaptiveTextTemplateCache.Plan plan =
                adaptive.observe(text, argb, 0, size, FIELD_SCALE, true, System.nanoTime());
        // The colour is part of the key because the result carries it, so the same text in two
        // colours makes two entries.
        TextKey key = new TextKey(text, size, argb);
        TextRenderResult result = renderCache.get(key);
        if (result == null) {
            // A finished async layout is taken out of ready here and moved into the render cache
            // below.
            result = ready.remove(key);
            // A compiled template is laid out here even when workers exist.
            if (result == null && plan != null) {
                result = layout(plan.segments(), size, argb);
            }
            if (result == null && workers == null) {
                result = layout(text, size, argb);
            }
            // Only reached when there are workers, since with none the layout above always returns
            // a result. The fallback is not cached, so later calls check ready again until the
            // worker's layout arrives.
            if (result == null) {
                queue(key);
                return new FallbackResult(text, size, argb, measure(text, size));
            }
            renderCache.put(key, result);
        }
        return result;
    }

    private void queue(TextKey key) {
        // The key is already queued or running, and that earlier job will fill ready.
        if (!pending.add(key)) {
            return;
        }
        try {
            workers.execute(() -> {
                try {
                    // After close the layout is skipped and nothing is published.
                    if (!closed) {
                        ready.put(key, layout(key.text, key.size, key.argb));
                        completed.incrementAndGet();
                    }
                } catch (RuntimeException error) {
                    // Failures are logged only while the renderer is open.
                    if (!closed) {
                        SyneRia.LOGGER.warn("Cosmic: async layout of '{}' failed", key.text, error);
                    }
                } finally {
                    // Removed even on failure, so a later render can queue the key again.
                    pending.remove(key);
                }
            });
        } catch (RejectedExecutionException full) {
            // No longer marked pending, so the next render of this text tries to queue it again.
            pending.remove(key);
            dropped.incrementAndGet();
        }
    }

    private TextRenderResult layout(String text, float size, int argb) {
        return layout(List.of(new CosmicAdaptiveTextTemplateCache.Segment(text, false)), size, argb);
    }

    /** The segments laid out one after another on one pen, with glyphs from the glyph cache. */
    private TextRenderResult layout(List<CosmicAdaptiveTextTemplateCache.Segment> segments, float size, int argb) {
        // Each glyph is placed at the current pen, and the pen then moves by its advance; code
        // points with no glyph add nothing. The bounds are the union of the ink boxes of glyphs
        // with positive width and height. For example, a first glyph with x 1, width 6 and advance
        // 8 gives left 1 and right 7, and the second glyph is placed at pen 8.
        List<CosmicAtlasTextResult.PlacedGlyph> placed = new ArrayList<>();
        float pen = 0.0F;
        // These start inverted so the first inked glyph sets all four. If no glyph has ink, as
        // with spaces only, right stays below left and the bounds become (0, 0, pen, 0).
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (CosmicAdaptiveTextTemplateCache.Segment segment : segments) {
            String text = segment.text();
            for (int index = 0; index < text.length(); ) {
                // Stepping by charCount keeps a surrogate pair together as one code point.
                int codePoint = text.codePointAt(index);
                index += Character.charCount(codePoint);
                CosmicGlyphAtlas.Glyph glyph = glyph(codePoint, size);
                if (glyph == null) {
                    continue;
                }
                placed.add(new CosmicAtlasTextResult.PlacedGlyph(glyph, pen));
                if (glyph.width > 0.0F && glyph.height > 0.0F) {
                    left = Math.min(left, pen + glyph.x);
                    top = Math.min(top, glyph.y);
                    right = Math.max(right, pen + glyph.x + glyph.width);
                    bottom = Math.max(bottom, glyph.y + glyph.height);
                }
                pen += glyph.advance;
            }
        }
        TextVisualBounds bounds = right < left ? new TextVisualBounds(0.0F, 0.0F, pen, 0.0F)
                : new TextVisualBounds(left, top, right - left, bottom - top);
        // Softness is computed now from the size and the current GUI scale and stored in the
        // result, so a cached result keeps the value from when it was laid out.
        return new CosmicAtlasTextResult(atlas, placed, pen, argb, softness(size / FIELD_SIZE), bounds);
    }

    /** The atlas glyph of a code point scaled to size; null when the engine has none. */
    private CosmicGlyphAtlas.Glyph glyph(int codePoint, float size) {
        // Fields are made once per code point at FIELD_SIZE, and each size gets its own scaled
        // copy. For example, size 8 scales by 0.5.
        GlyphKey key = new GlyphKey(codePoint, size);
        CosmicGlyphAtlas.Glyph glyph = characterRenderCache.get(key);
        if (glyph == null) {
            // This may call maskField for a code point not yet packed. The generation is compared
            // after the call because that call itself may restart the atlas.
            CosmicGlyphAtlas.Glyph field = atlas.glyph(codePoint, this::maskField);
            if (atlas.generation() != atlasGeneration) {
                // The atlas started over: laid-out text and glyphs from before point at old places.
                atlasGeneration = atlas.generation();
                // Only the two caches holding atlas places are cleared; widths do not depend on
                // the atlas, so they stay.
                renderCache.clear();
                characterRenderCache.clear();
            }
            // A missing glyph is not cached, so the atlas is asked for it again next time.
            if (field == null) {
                return null;
            }
            glyph = field.scaled(size / FIELD_SIZE);
            characterRenderCache.put(key, glyph);
        }
        return glyph;
    }

    /** The width of the text at size: the sum of its characters' cached advances. */
    public float measure(String text, float size) {
        // Colour 0 is used in the key because widths do not depend on colour, and this cache is
        // separate from the render cache. For example, "ab" at 8 is characterWidth('a', 8) +
        // characterWidth('b', 8). An empty string measures 0, and that is cached too.
        TextKey key = new TextKey(text, size, 0);
        Float width = measureCache.get(key);
        if (width == null) {
            float sum = 0.0F;
            for (int index = 0; index < text.length(); ) {
                int codePoint = text.codePointAt(index);
                index += Character.charCount(codePoint);
                sum += characterWidth(codePoint, size);
            }
            width = sum;
            measureCache.put(key, width);
        }
        return width;
    }

    /** A character's advance from its glyph mask, without making its distance field. */
    private float characterWidth(int codePoint, float size) {
        GlyphKey key = new GlyphKey(codePoint, size);
        Float width = characterMeasureCache.get(key);
        if (width == null) {
            // Renders the same mask maskField uses, at FIELD_SIZE, but never builds a field. A
            // missing mask counts as width 0, and that is cached.
            byte[] mask = CosmicNative.renderGlyphSized(engine, codePoint, -1, 0, FIELD_SIZE, FIELD_SCALE);
            // The float at byte 20 is scaled from FIELD_SIZE to size: 10 at 16 becomes 5 at size
            // 8.
            width = mask == null ? 0.0F : header(mask).getFloat(20) * size / FIELD_SIZE;
            characterMeasureCache.put(key, width);
        }
        return width;
    }

    /** The SDF of a code point's glyph mask, from the field cache or made and stored there. */
    private byte[] maskField(int codePoint) {
        String text = new String(Character.toChars(codePoint));
        // Looked up by the code point as a string plus the field constants and font identity.
        byte[] cached = fields.read(text, 0, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE, fontIdentity);
        if (cached != null) {
            fieldHits.incrementAndGet();
            return cached;
        }
        byte[] mask = CosmicNative.renderGlyphSized(engine, codePoint, -1, 0, FIELD_SIZE, FIELD_SCALE);
        // No mask means no field. Nothing is written, so the engine is asked again on a later
        // miss.
        if (mask == null) {
            return null;
        }
        byte[] field = sdfFromMask(mask, FIELD_RANGE);
        fields.write(text, 0, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE, fontIdentity, field);
        return field;
    }

    /** A one-channel glyph mask grown by range on each side and turned into a distance field. */
    private static byte[] sdfFromMask(byte[] mask, int range) {
        // The mask is read little-endian: width at byte 4, height at byte 8, then one coverage
        // byte per pixel, row by row, from byte 36.
        ByteBuffer source = header(mask);
        int width = source.getInt(4);
        int height = source.getInt(8);
        // An empty mask stays 0 by 0 instead of becoming a grid of padding. Otherwise 10 by 12
        // with range 4 becomes 18 by 20.
        int paddedWidth = width == 0 ? 0 : width + range * 2;
        int paddedHeight = height == 0 ? 0 : height + range * 2;
        int[] coverage = new int[paddedWidth * paddedHeight];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Coverage goes into the alpha bits because generate reads only bits 24 to 31. The
                // border of range pixels stays 0 and counts as outside.
                coverage[(y + range) * paddedWidth + x + range] = (mask[36 + y * width + x] & 255) << 24;
            }
        }
        byte[] distances = CosmicSdfGenerator.generate(coverage, paddedWidth, paddedHeight, range);
        ByteBuffer field = ByteBuffer.allocate(36 + distances.length).order(ByteOrder.LITTLE_ENDIAN);
        // In the output header, the int at byte 0 is copied and the padded size follows. The ints
        // at 12 and 16 are lowered by range, the amount the mask moved right and down. The floats
        // at 20, 24 and 28 are copied, then comes a fixed flag word, and the distances follow from
        // byte 36.
        field.putInt(source.getInt(0)).putInt(paddedWidth).putInt(paddedHeight)
                .putInt(source.getInt(12) - range).putInt(source.getInt(16) - range)
                .putFloat(source.getFloat(20)).putFloat(source.getFloat(24)).putFloat(source.getFloat(28))
                .putInt(0x08 | 0x20).put(distances);
        return field.array();
    }

    private static ByteBuffer header(byte[] raster) {
        // Wraps without copying, so reads see the raster's own bytes.
        return ByteBuffer.wrap(raster).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Half a screen pixel of the field's value ramp, which spans 2 * FIELD_RANGE field pixels, at
     * the drawn size and the current GUI scale.
     */
    private static float softness(float factor) {
        // Size 16 (factor 1) at GUI scale 2 gives 1 screen pixel per field pixel and 0.25 / 4 =
        // 0.0625. Size 8 at scale 1 gives 0.25 and 0.25 / 1 = 0.25. The result is held between
        // 0.01 and 0.5.
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no game instance, a GUI scale of 1 is assumed.
        int guiScale = minecraft == null ? 1 : new ScaledResolution(minecraft).func_78325_e();
        float screenPixelsPerFieldPixel = factor * guiScale / FIELD_SCALE;
        return Math.max(0.01F, Math.min(0.5F, 0.25F / (FIELD_RANGE * screenPixelsPerFieldPixel)));
    }

    /** Packs the glyphs of every code point of the text into the atlas. */
    public void prewarmGlyphAtlas(String text) {
        // Goes to the atlas directly, not through glyph(), so it neither checks the atlas
        // generation nor fills the per-size glyph cache.
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            atlas.glyph(codePoint, this::maskField);
        }
    }

    /** Empties every cache and the atlas; with disk, the field caches' folders too. */
    public void clearCaches(boolean disk) {
        renderCache.clear();
        measureCache.clear();
        characterRenderCache.clear();
        characterMeasureCache.clear();
        // The pending set and running workers are left alone, so a layout already running may
        // still put into ready after this.
        ready.clear();
        adaptive.clear();
        atlas.clear();
        if (disk) {
            // Gets the parent of the SDF mask folder, the same root the management panel shows.
            CosmicFieldCache.clearDisk(cacheRoot());
        }
    }

    private static Path cacheRoot() {
        return CosmicGlyphAtlas.defaultDiskCacheDirectory(CosmicGlyphAtlas.CacheMode.SDF_MASK).getParent();
    }

    /** A renderer with its own engine and caches, kept in memory, for benchmarks. */
    public CosmicTextRenderer createBenchmarkRenderer() {
        if (!isReady()) {
            throw new IllegalStateException("cosmic renderer is closed");
        }
        // Two workers and memory-only fields. The caller must close the returned renderer.
        CosmicTextRenderer benchmark = new CosmicTextRenderer(resourceManager, 2, false);
        if (!benchmark.isReady()) {
            // Closed before throwing so its workers, field cache and fallback are released.
            benchmark.close();
            throw new IllegalStateException("cosmic-text returned a null engine");
        }
        return benchmark;
    }

    /**
     * The engine's RGBA raster of the benchmark text; that raster through CosmicSdfGenerator; the
     * engine's outline SDF and MSDF fields stored in a field cache, then read back and decoded.
     */
    public SdfBenchmarkResult benchmarkSdfRaster(int iterations, BenchmarkListener listener) {
        // Both throwaway field caches are closed by try-with-resources. The phases run in order,
        // and each cached-read phase relies on the write phase before it; a missing entry makes
        // decode throw.
        try (CosmicFieldCache outline = new CosmicFieldCache(CosmicGlyphAtlas.CacheMode.SDF_OUTLINE, null);
             CosmicFieldCache msdf = new CosmicFieldCache(CosmicGlyphAtlas.CacheMode.MSDF, null)) {
            long rgba = time("RGBA preparation", iterations, listener, i -> rgba());
            long legacy = time("Legacy SDF preparation", iterations, listener, i -> {
                ByteBuffer raster = header(rgba());
                int[] pixels = new int[raster.getInt(4) * raster.getInt(8)];
                for (int pixel = 0; pixel < pixels.length; pixel++) {
                    // Each pixel's int is read little-endian, so its fourth byte lands in bits 24
                    // to 31. Those are the only bits generate looks at, and the mask drops the
                    // rest.
                    pixels[pixel] = raster.getInt(36 + pixel * 4) & 0xFF000000;
                }
                CosmicSdfGenerator.generate(pixels, raster.getInt(4), raster.getInt(8), FIELD_RANGE);
            });
            long sdf = time("SDF preparation", iterations, listener, i -> outline.write(BENCHMARK_TEXT, 0,
                    FIELD_SIZE, FIELD_SCALE, FIELD_RANGE, fontIdentity, CosmicNative.renderOutlineSdfSized(engine,
                            BENCHMARK_TEXT, -1, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE)));
            long sdfCached = time("SDF memory hit + decode", iterations, listener, i -> decode(outline.read(
                    BENCHMARK_TEXT, 0, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE, fontIdentity), 1));
            long msdfTime = time("MSDF preparation", iterations, listener, i -> msdf.write(BENCHMARK_TEXT, 0,
                    FIELD_SIZE, FIELD_SCALE, FIELD_RANGE, fontIdentity, CosmicNative.renderMsdfSized(engine,
                            BENCHMARK_TEXT, -1, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE)));
            long msdfCached = time("MSDF memory hit + decode", iterations, listener, i -> decode(msdf.read(
                    BENCHMARK_TEXT, 0, FIELD_SIZE, FIELD_SCALE, FIELD_RANGE, fontIdentity), 3));
            return new SdfBenchmarkResult(rgba, legacy, sdf, sdfCached, msdfTime, msdfCached);
        }
    }

    private byte[] rgba() {
        return CosmicNative.renderSized(engine, BENCHMARK_TEXT, -1, 0xFFFFFFFF, FIELD_SIZE, FIELD_SCALE);
    }

    /** Splits a cached field into its header values and channel planes, as a draw would. */
    private static void decode(byte[] field, int channels) {
        if (field == null) {
            throw new IllegalStateException("benchmark field missing from the cache");
        }
        // Channels are interleaved from byte 36: 1 for the outline SDF, 3 for MSDF. The planes are
        // thrown away, because the copy itself is the cost being timed.
        ByteBuffer data = header(field);
        int count = data.getInt(4) * data.getInt(8);
        byte[][] planes = new byte[channels][count];
        for (int pixel = 0; pixel < count; pixel++) {
            for (int channel = 0; channel < channels; channel++) {
                planes[channel][pixel] = field[36 + pixel * channels + channel];
            }
        }
    }

    /** The engine's exact line width of the benchmark text against the sum of cached character widths. */
    public CharacterBenchmarkResult benchmarkCharacterCache(int iterations, BenchmarkListener listener) {
        long exact = time("Character exact width", iterations, listener, i -> header(rgba()).getFloat(20));
        // The first run fills characterMeasureCache at FIELD_SIZE, so later runs mostly time cache
        // hits. The summed width is discarded.
        long character = time("Character cache width", iterations, listener, i -> {
            float width = 0.0F;
            for (int index = 0; index < BENCHMARK_TEXT.length(); ) {
                int codePoint = BENCHMARK_TEXT.codePointAt(index);
                index += Character.charCount(codePoint);
                width += characterWidth(codePoint, FIELD_SIZE);
            }
        });
        return new CharacterBenchmarkResult(exact, character);
    }

    /** Packing and uploading the benchmark text's glyphs into an empty atlas, then finding them there; client thread. */
    public AtlasBenchmarkResult benchmarkGlyphAtlas(int iterations, BenchmarkListener listener) {
        // Run once so every field is already in the field cache, letting the cold runs time
        // clearing, packing and uploading without making fields. This clears this renderer's own
        // atlas.
        time("Atlas complete-string fields", 1, listener, i -> prewarmGlyphAtlas(BENCHMARK_TEXT));
        long cold = time("Atlas cold", iterations, listener, i -> {
            atlas.clear();
            prewarmGlyphAtlas(BENCHMARK_TEXT);
            atlas.flushUploads();
        });
        long hit = time("Atlas hit", iterations, listener, i -> {
            prewarmGlyphAtlas(BENCHMARK_TEXT);
            atlas.flushUploads();
        });
        return new AtlasBenchmarkResult(cold, hit);
    }

    /** Laying out a batch of strings on this thread, then on the given number of worker threads. */
    public AsyncBenchmarkResult benchmarkAsyncRendering(int iterations, int workerCount, BenchmarkListener listener)
            throws InterruptedException {
        String[] batch = new String[iterations];
        for (int i = 0; i < iterations; i++) {
            // Each string gets its index appended so all of them are distinct.
            batch[i] = BENCHMARK_TEXT + " " + i;
        }
        // Packs the digits as well, so neither phase builds fields. The synchronous phase also
        // fills the per-size glyph cache, which the worker phase then reads.
        time("Warmup fields", 1, listener, i -> prewarmGlyphAtlas(BENCHMARK_TEXT + " 0123456789"));
        time("Async sync", iterations, listener, i -> layout(batch[i], FIELD_SIZE, -1));
        String phase = "Async " + workerCount + " workers";
        // A pool of its own, separate from the render workers. newFixedThreadPool throws for a
        // workerCount below 1.
        ExecutorService pool = Executors.newFixedThreadPool(workerCount);
        CountDownLatch done = new CountDownLatch(iterations);
        AtomicInteger laidOut = new AtomicInteger();
        long start = System.nanoTime();
        for (String text : batch) {
            pool.execute(() -> {
                layout(text, FIELD_SIZE, -1);
                // progress is called from pool threads here, so the listener must accept calls
                // from other threads.
                listener.progress(phase, laidOut.incrementAndGet(), iterations);
                done.countDown();
            });
        }
        boolean finished = done.await(5L, TimeUnit.MINUTES);
        // Wall time over the whole batch divided by its size, at least 1 ns: 1000 strings in 50 ms
        // give 50,000 ns each. With 0 iterations the latch already stands at 0, so await returns
        // at once.
        long elapsed = Math.max(1L, (System.nanoTime() - start) / Math.max(1, iterations));
        // Shut down before the check, so a timed-out batch's threads are interrupted before the
        // exception is thrown.
        pool.shutdownNow();
        if (!finished) {
            throw new IllegalStateException(phase + " did not finish");
        }
        listener.result(phase, elapsed / 1_000_000.0);
        return new AsyncBenchmarkResult(elapsed);
    }

    /** Runs the body the given number of times and returns the mean nanos per run, at least 1. */
    private static long time(String phase, int iterations, BenchmarkListener listener,
                             IntConsumer body) {
        // Runs of 2, 3 and 4 ms give 3 ms; 0 iterations gives 1 ns.
        listener.log(phase + ": " + iterations + " runs");
        long total = 0L;
        for (int i = 0; i < iterations; i++) {
            long start = System.nanoTime();
            body.accept(i);
            total += System.nanoTime() - start;
            listener.progress(phase, i + 1, iterations);
        }
        return Math.max(1L, total / Math.max(1, iterations));
    }

    public CacheVisualState cacheVisualState() {
        return new CacheVisualState(this);
    }

    public CacheManagementState cacheManagementState() {
        return new CacheManagementState(this);
    }

    @Override
    public void close() {
        // A second call returns at once.
        if (closed) {
            return;
        }
        // Set first so workers still running stop publishing results and logging failures.
        closed = true;
        if (workers != null) {
            // shutdownNow interrupts running layouts and drops queued ones. The wait is capped at
            // 2 seconds.
            workers.shutdownNow();
            try {
                workers.awaitTermination(2L, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        atlas.close();
        fields.close();
        fallback.close();
        if (engine != 0L) {
            // The engine is destroyed last, after the wait for the workers.
            CosmicNative.destroyEngine(engine);
        }
    }

    /**
     * Record equality compares the float size with Float.compare, so 0.0 and -0.0 are different
     * keys and NaN equals NaN; GlyphKey follows the same rule.
     */
    private record TextKey(String text, float size, int argb) {
    }

    /** Receives a benchmark's progress, log lines and measured results. */
    public interface BenchmarkListener {
        /**
         * Called after every run, and in the async benchmark from pool threads.
         */
        void progress(String phase, int completed, int total);

        void log(String message);

        /**
         * Of the benchmarks shown, only the async one reports through this.
         */
        void result(String label, double millis);
    }

    /** Mean nanoseconds per run of each SDF path. */
    public static final class SdfBenchmarkResult {
        /**
         * rgba, sdf and msdf are read through the millis methods; the other three are public, in
         * nanoseconds.
         */
        private final long rgbaNanos;
        public final long legacySdfNanos;
        private final long sdfNanos;
        public final long sdfCachedNanos;
        private final long msdfNanos;
        public final long msdfCachedNanos;

        private SdfBenchmarkResult(long rgbaNanos, long legacySdfNanos, long sdfNanos, long sdfCachedNanos,
                                   long msdfNanos, long msdfCachedNanos) {
            this.rgbaNanos = rgbaNanos;
            this.legacySdfNanos = legacySdfNanos;
            this.sdfNanos = sdfNanos;
            this.sdfCachedNanos = sdfCachedNanos;
            this.msdfNanos = msdfNanos;
            this.msdfCachedNanos = msdfCachedNanos;
        }

        public double rgbaMillis() { return rgbaNanos / 1_000_000.0; }
        public double sdfMillis() { return sdfNanos / 1_000_000.0; }
        public double msdfMillis() { return msdfNanos / 1_000_000.0; }
    }

    /** Mean milliseconds per measure of the benchmark text. */
    public record CharacterBenchmarkResult(long exactNanos, long characterNanos) {
        public double exactMillis() { return exactNanos / 1_000_000.0; }
        public double characterMillis() { return characterNanos / 1_000_000.0; }
    }

    /** Mean milliseconds per atlas pass. */
    public record AtlasBenchmarkResult(long coldNanos, long hitNanos) {
        public double atlasColdMillis() { return coldNanos / 1_000_000.0; }
        public double atlasHitMillis() { return hitNanos / 1_000_000.0; }
    }

    /** Mean milliseconds per string laid out by the workers. */
    public record AsyncBenchmarkResult(long asynchronousNanos) {
        public double asynchronousMillis() { return asynchronousNanos / 1_000_000.0; }
    }

    private record GlyphKey(int codePoint, float size) {
    }

    /** Drawn while a layout is queued: the AWT fallback squeezed to the measured width. */
    private final class FallbackResult implements TextRenderResult {
        private final String text;
        private final float size;
        private final int argb;
        /**
         * The measured width, used as the advance, as the bounds width and as the width the AWT
         * text is drawn into.
         */
        private final float width;

        private FallbackResult(String text, float size, int argb, float width) {
            this.text = text;
            this.size = size;
            this.argb = argb;
            this.width = width;
        }

        @Override
        public float advance() {
            return width;
        }

        @Override
        public TextVisualBounds visualBounds() {
            // Height is the size and top is 0, with no ink measurement.
            return new TextVisualBounds(0.0F, 0.0F, width, size);
        }

        @Override
        public void draw(float x, float y, float alpha) {
            fallback.draw(text, x, y, size, width, argb, alpha, false, false, false, false);
        }
    }

    /** One cache's young and old sizes with their capacities. */
    public static final class CacheGeneration {
        public final int young;
        public final int old;
        public final int youngMax;
        public final int oldMax;

        public CacheGeneration(int young, int old, int youngMax, int oldMax) {
            this.young = young;
            this.old = old;
            this.youngMax = youngMax;
            this.oldMax = oldMax;
        }
    }

    /** What the cache overlay plots. */
    public static final class CacheVisualState {
        public final boolean generational;
        public final CacheGeneration render;
        public final CacheGeneration measure;
        public final CacheGeneration characterRender;
        public final CacheGeneration characterMeasure;
        public final long renderHits;
        public final long renderMisses;
        public final long measureHits;
        public final long measureMisses;
        public final long characterHits;
        public final long characterMisses;
        public final AsyncState async;
        public final int adaptiveEntries;
        public final int adaptiveCompiledEntries;
        public final long adaptiveCompiled;
        public final long adaptiveHits;
        public final long adaptiveRejected;

        /**
         * Each value is read once here, one after another, while workers may still be running, so
         * the numbers can come from slightly different moments.
         */
        private CacheVisualState(CosmicTextRenderer renderer) {
            this.generational = renderer.generational;
            this.render = renderer.renderCache.generation();
            this.measure = renderer.measureCache.generation();
            this.characterRender = renderer.characterRenderCache.generation();
            this.characterMeasure = renderer.characterMeasureCache.generation();
            this.renderHits = renderer.renderCache.hits();
            this.renderMisses = renderer.renderCache.misses();
            this.measureHits = renderer.measureCache.hits();
            this.measureMisses = renderer.measureCache.misses();
            // Character hits and misses combine the per-size glyph cache and the width cache.
            this.characterHits = renderer.characterRenderCache.hits() + renderer.characterMeasureCache.hits();
            this.characterMisses = renderer.characterRenderCache.misses() + renderer.characterMeasureCache.misses();
            this.async = new AsyncState(renderer);
            CosmicAdaptiveTextTemplateCache.Stats stats = renderer.adaptive.stats();
            this.adaptiveEntries = stats.entries;
            this.adaptiveCompiledEntries = stats.compiledEntries;
            this.adaptiveCompiled = stats.compiled;
            this.adaptiveHits = stats.hits;
            this.adaptiveRejected = stats.rejected;
        }

        /** The async workers' jobs: waiting, running, done and not yet drawn, and totals. */
        public static final class AsyncState {
            public final int queued;
            public final int running;
            public final int ready;
            public final long completed;
            public final long dropped;
            public final int capacity;

            private AsyncState(CosmicTextRenderer renderer) {
                ThreadPoolExecutor workers = renderer.workers;
                this.queued = workers == null ? 0 : workers.getQueue().size();
                this.running = workers == null ? 0 : workers.getActiveCount();
                this.ready = renderer.ready.size();
                this.completed = renderer.completed.get();
                this.dropped = renderer.dropped.get();
                // Capacity is reported as 0 when there are no workers.
                this.capacity = workers == null ? 0 : ASYNC_CAPACITY;
            }
        }
    }

    /** What the cache management panel shows. */
    public static final class CacheManagementState {
        public final boolean available;
        public final int renderEntries;
        public final int measureEntries;
        public final int characterEntries;
        public final int glyphEntries;
        public final long glyphHits;
        public final long glyphMisses;
        public final long glyphDiskHits;
        public final long diskEntries;
        public final long diskBytes;
        public final long sdfOutlineDiskEntries;
        public final long sdfOutlineDiskBytes;
        public final long msdfDiskEntries;
        public final long msdfDiskBytes;
        public final String directory;

        private CacheManagementState(CosmicTextRenderer renderer) {
            this.available = renderer.isReady();
            this.renderEntries = renderer.renderCache.size();
            this.measureEntries = renderer.measureCache.size();
            this.characterEntries = renderer.characterRenderCache.size() + renderer.characterMeasureCache.size();
            this.glyphEntries = renderer.atlas.size();
            this.glyphHits = renderer.atlas.hits();
            this.glyphMisses = renderer.atlas.misses();
            this.glyphDiskHits = renderer.fieldHits.get();
            // Lists three cache folders on disk every time this state is built.
            long[] mask = disk(CosmicGlyphAtlas.CacheMode.SDF_MASK);
            long[] outline = disk(CosmicGlyphAtlas.CacheMode.SDF_OUTLINE);
            long[] msdf = disk(CosmicGlyphAtlas.CacheMode.MSDF);
            this.diskEntries = mask[0];
            this.diskBytes = mask[1];
            this.sdfOutlineDiskEntries = outline[0];
            this.sdfOutlineDiskBytes = outline[1];
            this.msdfDiskEntries = msdf[0];
            this.msdfDiskBytes = msdf[1];
            this.directory = cacheRoot().toAbsolutePath().normalize().toString();
        }

        /** The file count and byte total of one field cache's folder. */
        private static long[] disk(CosmicGlyphAtlas.CacheMode mode) {
            // A missing folder gives 0 and 0. Only regular files directly in the folder are
            // counted, not subfolders. An IOException while listing keeps whatever was counted so
            // far.
            long[] totals = new long[2];
            Path directory = CosmicGlyphAtlas.defaultDiskCacheDirectory(mode);
            if (!Files.isDirectory(directory)) {
                return totals;
            }
            try (Stream<Path> files = Files.list(directory)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    totals[0]++;
                    totals[1] += file.toFile().length();
                });
            } catch (IOException ignored) {
            }
            return totals;
        }

        /** The SDF mask folder's size in binary units, e.g. "1.5 KiB". */
        public String diskSize() {
            // For example, 1023 gives "1023 B" and 5242880 gives "5.0 MiB"; Locale.ROOT keeps the
            // decimal point a dot.
            if (diskBytes < 1024L) {
                return diskBytes + " B";
            }
            if (diskBytes < 1024L * 1024L) {
                return String.format(Locale.ROOT, "%.1f KiB", diskBytes / 1024.0);
            }
            return String.format(Locale.ROOT, "%.1f MiB", diskBytes / (1024.0 * 1024.0));
        }
    }
}
