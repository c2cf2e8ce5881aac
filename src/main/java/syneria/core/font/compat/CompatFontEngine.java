/*
 * Draws Basic Multilingual Plane characters with glyphs taken from AWT fonts, which are rasterized
 * into texture pages of 256 glyphs each. The constructor loads the configured font providers,
 * putting generic families after named ones and SansSerif last. It then derives one cell geometry
 * from their line metrics and only then marks the engine ready. ensureMetrics patches a
 * FontRenderer's width tables, snapshotting the originals the first time for each renderer, and
 * draw finds the character's page, binds it and emits one textured quad. Pages come from the disk
 * cache or CompatPageRasterizer and are kept in an access-ordered map capped at pageLimit. close
 * restores the snapshotted tables and releases the textures, providers and caches.
 */
package syneria.core.font.compat;

import java.awt.font.LineMetrics;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import syneria.SyneRia;
import syneria.Tags;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.awt.GlyphInfo;
import syneria.core.font.awt.providers.AwtTtfGlyphProvider;
import syneria.core.font.cosmic.CosmicColorGlyphs;
import syneria.core.font.support.FontEngineScope;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

public final class CompatFontEngine implements AutoCloseable
{
  /**
   * A page's index is codePoint >>> 8 and the glyph's slot is codePoint & 255, laid out on a 16 by
   * 16 grid of pitch-sized cells.
   */
  private static final int PAGE_GLYPHS = 256;
  private static final int GRID = 16;
  /**
   * One extra pixel above the ascent inside each cell, so ascentPixels = maxAscent + 1.
   */
  private static final int INNER_PAD = 1;
  /**
   * The constructor stays not ready when 16 × pitch exceeds this; for example, a pitch of 513
   * gives 8208.
   */
  private static final int MAX_PAGE_SIDE = 8192;

  private final IResourceManager resourceManager;
  private final CompatTextureManager glyphTextures;
  private final List<AwtTtfGlyphProvider> providers = new ArrayList<AwtTtfGlyphProvider>();

  /**
   * Raster pixels per GUI unit, clamped to [1, 8]; every pixel measure is divided by it to get GUI
   * units.
   */
  private final float rasterScale;
  private final int gutter;
  private final boolean linearFilter;
  private final CompatPageFormat pageFormat;
  private final float referenceBaseline;
  private final int pageLimit;
  private final int maxAscent;
  private final int maxDescent;
  private final int cell;
  private final int pitch;
  private final int pageSide;
  private final int ascentPixels;
  private final float ascentGui;
  private final float cellGui;

  // -2 marks a code point whose provider has not been looked up yet, -1 one that no provider covers
  private final short[] providerIndex = new short[65536];
  /**
   * Cached GUI advance for each BMP code point: NaN means not measured yet, -1 means no usable
   * advance.
   */
  private final float[] advances = new float[65536];
  /**
   * Keyed by identity, so each FontRenderer instance gets its own snapshot whatever its equals
   * does.
   */
  private final Map<FontRenderer, Snapshot> snapshots = new IdentityHashMap<FontRenderer, Snapshot>();
  /**
   * Access-ordered (the true argument), so iteration in trimPages starts at the least recently
   * used page.
   */
  private final LinkedHashMap<Integer, CompatPage> pages = new LinkedHashMap<Integer, CompatPage>(32, 0.75F, true);

  private static final boolean COSMIC_PROVIDER_ENABLED = false;
  private final CompatColorCache colorGlyphs;

  /**
   * Set by beginTextPass; color glyphs are skipped while it is true so they get no shadow copy.
   */
  private volatile boolean shadowPass;

  private final boolean cosmicProvider;
  /**
   * Same conventions as advances: NaN means unknown, -1 means not covered.
   */
  private final float[] cosmicAdvances = new float[65536];
  // 0 = unknown, 1 = color glyph, 2 = not a color glyph
  private final byte[] cosmicColor = new byte[65536];
  /**
   * Access-ordered cache that drops its least recently used entry once it holds more than 2048
   * glyphs.
   */
  private final LinkedHashMap<Integer, CosmicColorGlyphs.Glyph> cosmicGlyphCache =
      new LinkedHashMap<Integer, CosmicColorGlyphs.Glyph>(256, 0.75F, true)
      {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, CosmicColorGlyphs.Glyph> eldest)
        {
          return size() > 2048;
        }
      };

  /**
   * Hex of nanoTime at construction; it prefixes texture locations so this engine's pages use
   * paths distinct from another instance's.
   */
  private final String revisionTag;
  private final CompatDiskCache diskCache;

  private volatile boolean ready;
  private volatile boolean closed;
  /**
   * lastScaleCheck and guiPixel cache the size of one screen pixel in GUI units, refreshed by
   * guiPixel at most once a second.
   */
  private long lastScaleCheck;
  private float guiPixel = 0.0F;

  public CompatFontEngine(IResourceManager resourceManager)
  {
    this.resourceManager = resourceManager;
    float requestedScale = SyneriaConfig.compatRasterScale();
    float oversample = SyneriaConfig.fontOversample();
    // An unset scale (zero or less) defaults to the oversample capped at 6, then the result is
    // capped by the oversample and clamped to [1, 8]; for example, requested 10 with oversample 12
    // gives 8.
    if (requestedScale <= 0.0F) requestedScale = Math.min(6.0F, oversample);
    this.rasterScale = Math.max(1.0F, Math.min(8.0F, Math.min(requestedScale, oversample)));
    this.gutter = Math.max(0, Math.min(8, SyneriaConfig.compatGutter()));
    // Any filter value other than "nearest", compared ignoring case, selects linear filtering.
    this.linearFilter = !"nearest".equalsIgnoreCase(SyneriaConfig.compatFilter());
    boolean opengl33 = CompatPageFormat.opengl33();
    String configuredFormat = SyneriaConfig.compatRasterFormat();
    this.pageFormat = CompatPageFormat.select(configuredFormat, opengl33);
    if ("swizzle".equalsIgnoreCase(configuredFormat) && !opengl33)
      SyneRia.LOGGER.warn("Compat: compat.rasterFormat=swizzle needs OpenGL 3.3; using GL_ALPHA pages");
    if ("alpha".equalsIgnoreCase(configuredFormat) && !opengl33)
      SyneRia.LOGGER.info("Compat: using legacy GL_ALPHA pages (compat.rasterFormat=alpha)");
    SyneRia.LOGGER.info("Compat: page format={} (OpenGL 3.3={}, configured={})", pageFormat,
        opengl33, configuredFormat);
    this.referenceBaseline = SyneriaConfig.fontReferenceBaseline();
    this.pageLimit = Math.max(1, Math.min(128, SyneriaConfig.compatPageCachePages()));
    this.revisionTag = Long.toHexString(System.nanoTime());
    this.glyphTextures = new CompatTextureManager("compat/" + this.revisionTag);
    this.colorGlyphs = new CompatColorCache(this::cosmicGlyph);
    this.cosmicProvider = COSMIC_PROVIDER_ENABLED;
    if (!this.cosmicProvider && !"awt".equalsIgnoreCase(SyneriaConfig.compatRasterBackend()))
      SyneRia.LOGGER.warn("compat.rasterBackend='{}' is unavailable (Cosmic ABI {}); using AWT",
          SyneriaConfig.compatRasterBackend(), CosmicColorGlyphs.abiVersion());

    // Fills in the sentinels before any lookup: providerFor treats -2 as not searched yet and the
    // advance caches treat NaN as not measured yet.
    for (int i = 0; i < this.providerIndex.length; ++i)
    {
      this.providerIndex[i] = -2;
      this.advances[i] = Float.NaN;
      this.cosmicAdvances[i] = Float.NaN;
    }

    boolean loaded = false;
    List<AwtTtfGlyphProvider> generic = new ArrayList<AwtTtfGlyphProvider>();
    // Families are tried in configured order, and unavailable or emoji families are skipped.
    // Generic families are held back and appended after the named ones, so a named font wins for a
    // code point both cover, because providerFor takes the first match.
    for (String family : SyneriaConfig.fontFamily())
    {
      AwtTtfGlyphProvider provider = this.loadProvider(family, false);
      if (provider == null)
      {
        SyneRia.LOGGER.warn("Compat: skipped unavailable font '{}'", family);
        continue;
      }
      if (isColorEmoji(provider))
      {
        // The emoji provider is not kept, so it is closed here.
        provider.close();
        SyneRia.LOGGER.info("Compat: skipped color emoji font '{}' (monochrome mode)", family);
        continue;
      }
      if (isGenericFamily(provider)) generic.add(provider); else this.providers.add(provider);
      loaded = true;
      SyneRia.LOGGER.info("Compat: loaded AWT font '{}' (size={}, raster={})", family,
          SyneriaConfig.fontSize(), this.rasterScale);
    }
    this.providers.addAll(generic);
    // Whether or not a configured font loaded, SansSerif is loaded through allowDefault; it is the
    // last fallback, or the only provider if nothing else loaded.
    if (loaded)
    {
      AwtTtfGlyphProvider system = this.loadProvider(null, true);
      if (system != null)
      {
        this.providers.add(system);
        SyneRia.LOGGER.info("Compat: loaded Java SansSerif as the final fallback");
      }
    }
    else
    {
      AwtTtfGlyphProvider system = this.loadProvider(null, true);
      if (system != null)
      {
        this.providers.add(system);
        loaded = true;
        SyneRia.LOGGER.warn("Compat: no configured font loaded; using SansSerif");
      }
    }
    if (!loaded)
    {
      SyneRia.LOGGER.error("Compat: no usable font; keeping vanilla rendering");
      // Final fields must be assigned on every path; with ready false, ensureMetrics and draw
      // return false and vanilla rendering stays.
      this.maxAscent = 0;
      this.maxDescent = 0;
      this.cell = 0;
      this.pitch = 0;
      this.pageSide = 0;
      this.ascentPixels = 0;
      this.ascentGui = 0.0F;
      this.cellGui = 0.0F;
      this.diskCache = null;
      this.ready = false;
      return;
    }

    // Ascent and descent are the largest rounded-up values from the "Ag" line metrics over all
    // providers; a provider that throws is skipped.
    int ascent = 0;
    int descent = 0;
    for (AwtTtfGlyphProvider provider : this.providers)
    {
      try
      {
        LineMetrics lm = provider.awtFont().getLineMetrics("Ag", provider.fontRenderContext());
        ascent = Math.max(ascent, (int) Math.ceil(lm.getAscent()));
        descent = Math.max(descent, (int) Math.ceil(lm.getDescent()));
      }
      catch (Throwable error)
      {
        SyneRia.LOGGER.warn("Compat: failed to read line metrics", error);
      }
    }
    // Caps the ascent at fontSize × rasterScale and the descent at max(2, ceil(fontSize ×
    // rasterScale × 0.35)), each at least 1; with font size 8 and scale 4 the caps are 32 and 12.
    this.maxAscent = Math.max(1, Math.min(ascent,
        (int) Math.ceil(SyneriaConfig.fontSize() * this.rasterScale)));
    this.maxDescent = Math.max(1, Math.min(descent,
        Math.max(2, (int) Math.ceil(SyneriaConfig.fontSize() * this.rasterScale * 0.35F))));
    // Example with ascent 30, descent 9 and gutter 1: cell 41, pitch 43, page side 688,
    // ascentPixels 31, ascentGui 7.75, cellGui 10.25.
    this.cell = this.maxAscent + this.maxDescent + 2;
    this.pitch = this.cell + this.gutter * 2;
    this.pageSide = GRID * this.pitch;
    this.ascentPixels = this.maxAscent + INNER_PAD;
    this.ascentGui = this.ascentPixels / this.rasterScale;
    this.cellGui = this.cell / this.rasterScale;

    if (this.pageSide > MAX_PAGE_SIDE)
    {
      SyneRia.LOGGER.error("Compat: page side {} exceeds the safe limit {}; lower compat.rasterScale",
          this.pageSide, MAX_PAGE_SIDE);
      this.diskCache = null;
      this.ready = false;
      return;
    }
    SyneRia.LOGGER.info("Compat geometry: cell={}px pitch={}px page={}px ascentGui={} cellGui={}",
        this.cell, this.pitch, this.pageSide,
        this.ascentGui, this.cellGui);

    // fingerprint reads cell, pitch and pageSide, so it must run after the geometry above; any
    // failure leaves the cache null and pages are rasterized each time.
    CompatDiskCache cache = null;
    if (SyneriaConfig.compatDiskCache())
    {
      try
      {
        File gameDir = Minecraft.func_71410_x().field_71412_D;
        if (gameDir != null)
          cache = new CompatDiskCache(gameDir, this.fingerprint(), this.pageSide,
              SyneriaConfig.compatDiskMaxBytes());
      }
      catch (Throwable error)
      {
        SyneRia.LOGGER.warn("Compat: disk cache disabled", error);
      }
    }
    this.diskCache = cache;
    // ready must be set before the prefetch, because pageFor returns null while not ready.
    this.ready = true;

    if (SyneriaConfig.compatPrefetchBasicLatin())
      try
      {
        // Code point 65 lies in page 0, so this rasterizes and uploads code points 0 to 255 up
        // front; a failure is logged and the engine stays ready.
        this.pageFor(65);
      }
      catch (Throwable error)
      {
        SyneRia.LOGGER.warn("Compat: Basic Latin prefetch failed", error);
      }
  }

  /**
   * Matches the Java logical family names on the lowercased family; any exception counts as not
   * generic.
   */
  private static boolean isGenericFamily(AwtTtfGlyphProvider p)
  {
    try
    {
      String family = p.awtFont().getFamily(Locale.ROOT);
      if (family == null) return false;
      family = family.toLowerCase(Locale.ROOT);
      return "serif".equals(family) || "sansserif".equals(family) || "monospaced".equals(family)
          || family.startsWith("dialog");
    }
    catch (Throwable t)
    {
      return false;
    }
  }

  /**
   * Any family whose lowercased name contains "emoji" counts as color emoji; an exception counts
   * as not emoji.
   */
  private static boolean isColorEmoji(AwtTtfGlyphProvider p)
  {
    try
    {
      String family = p.awtFont().getFamily(Locale.ROOT);
      if (family == null) return false;
      family = family.toLowerCase(Locale.ROOT);
      return family.contains("emoji");
    }
    catch (Throwable t)
    {
      return false;
    }
  }

  /**
   * A null family with allowDefault true loads the SansSerif fallback; any throwable is logged and
   * turned into null so the constructor skips that font.
   */
  private AwtTtfGlyphProvider loadProvider(String family, boolean allowDefault)
  {
    try
    {
      return AwtTtfGlyphProvider.load(this.resourceManager, family, SyneriaConfig.fontSize(),
          this.rasterScale, 0.0F, 0.0F, SyneriaConfig.fontBaselineShift(),
          SyneriaConfig.fontAutoBaseline(), SyneriaConfig.fontReferenceBaseline(),
          SyneriaConfig.fontAntialias(), SyneriaConfig.fontAntialiasMode(),
          SyneriaConfig.fontFractionalMetrics(), 0, SyneriaConfig.fontVariableWeight(), allowDefault);
    }
    catch (Throwable error)
    {
      SyneRia.LOGGER.warn("Compat: failed to load font '{}'", family, error);
      return null;
    }
  }

  /**
   * Joins every setting that changes the rasterized pixels or the layout, plus each font file's
   * length and modification time when it resolves to a file, then hashes it. Any change gives a
   * new key, so the disk cache does not hand back pages built with other settings.
   */
  private String fingerprint()
  {
    StringBuilder material = new StringBuilder(256);
    material.append(Tags.VERSION).append('|').append(3).append('|')
        .append(this.rasterScale).append('|').append(SyneriaConfig.fontSize()).append('|')
        .append(SyneriaConfig.fontAntialias()).append('|').append(SyneriaConfig.fontAntialiasMode()).append('|')
        .append(SyneriaConfig.fontBaselineShift()).append('|').append(SyneriaConfig.fontAutoBaseline()).append('|')
        .append(this.referenceBaseline).append('|').append(SyneriaConfig.fontVariableWeight()).append('|')
        .append(SyneriaConfig.fontFractionalMetrics()).append('|').append(this.cell).append('|')
        .append(this.pitch).append('|').append(this.pageSide).append('|').append(this.gutter).append('|')
        .append(this.linearFilter).append('|').append(SyneriaConfig.compatRasterBackend());
    for (String family : SyneriaConfig.fontFamily())
    {
      material.append('|').append(family);
      try
      {
        File file = SyneriaConfig.resolveFontFile(family);
        if (file.isFile()) material.append(':').append(file.length()).append(':').append(file.lastModified());
      }
      catch (Throwable ignored) { }
    }
    return CompatDiskCache.fingerprint(material.toString());
  }

  public boolean isReady()
  {
    return this.ready && !this.closed;
  }

  /**
   * Locks pages because pageFor and trimPages change the map from the drawing path.
   */
  public int pageCount()
  {
    synchronized (this.pages)
    {
      return this.pages.size();
    }
  }

  public int cellPixels()
  {
    return this.cell;
  }

  public int pitchPixels()
  {
    return this.pitch;
  }

  public int pageSidePixels()
  {
    return this.pageSide;
  }

  public int gutterPixels()
  {
    return this.gutter;
  }

  public int innerPadPixels()
  {
    return INNER_PAD;
  }

  public int ascentPixels()
  {
    return this.ascentPixels;
  }

  /**
   * Returns null for a code point that no provider covers.
   */
  AwtTtfGlyphProvider providerAt(int codePoint)
  {
    int index = this.providerFor(codePoint);
    return index >= 0 && index < this.providers.size() ? this.providers.get(index) : null;
  }

  boolean isCovered(int codePoint)
  {
    return this.providerFor(codePoint) >= 0;
  }

  public boolean cosmicProvider()
  {
    return this.cosmicProvider;
  }

  /**
   * Renders all 256 code points of the page in one call and caches them; for example, page 3
   * covers 768 to 1023.
   */
  Map<Integer, CosmicColorGlyphs.Glyph> cosmicPage(int pageIndex)
  {
    int[] points = new int[PAGE_GLYPHS];
    int base = pageIndex << 8;
    for (int i = 0; i < points.length; ++i)
      points[i] = base + i;
    return this.cosmicPageFor(points);
  }

  /**
   * On a cache miss the single glyph is rendered outside the lock, so two threads missing together
   * may both render it; the result is null if the render returns no glyph for it.
   */
  CosmicColorGlyphs.Glyph cosmicGlyph(int codePoint)
  {
    synchronized (this.cosmicGlyphCache)
    {
      CosmicColorGlyphs.Glyph cached = this.cosmicGlyphCache.get(codePoint);
      if (cached != null) return cached;
    }
    return this.cosmicPageFor(new int[] { codePoint }).get(codePoint);
  }

  private Map<Integer, CosmicColorGlyphs.Glyph> cosmicPageFor(int[] points)
  {
    float scale = Math.max(1.0F, Math.min(8.0F, this.rasterScale));
    Map<Integer, CosmicColorGlyphs.Glyph> glyphs = CosmicColorGlyphs.renderPage(points,
        SyneriaConfig.fontSize(), scale);
    synchronized (this.cosmicGlyphCache)
    {
      this.cosmicGlyphCache.putAll(glyphs);
    }
    return glyphs;
  }

  /**
   * Out-of-range code points are ignored, and a non-positive advance is stored as -1, meaning not
   * covered.
   */
  void recordCosmicAdvance(int codePoint, float advance)
  {
    if (codePoint < 0 || codePoint >= this.cosmicAdvances.length) return;
    this.cosmicAdvances[codePoint] = advance > 0.0F ? advance : -1.0F;
  }

  void recordCosmicColor(int codePoint, boolean color)
  {
    if (codePoint < 0 || codePoint >= this.cosmicColor.length) return;
    this.cosmicColor[codePoint] = (byte) (color ? 1 : 2);
  }

  /**
   * Memoizes colorGlyphs.covers in cosmicColor; callers pass char values, so the index is within
   * the array.
   */
  private boolean isCosmicColor(int codePoint)
  {
    byte known = this.cosmicColor[codePoint];
    if (known != 0) return known == 1;
    boolean color = this.colorGlyphs.covers(codePoint);
    this.cosmicColor[codePoint] = (byte) (color ? 1 : 2);
    return color;
  }

  /**
   * A NaN entry triggers one glyph lookup; its advance, or -1 when there is no glyph or the
   * advance is not positive, is stored for later calls.
   */
  private boolean cosmicCovered(int codePoint)
  {
    if (codePoint < 0 || codePoint >= this.cosmicAdvances.length) return false;
    float cached = this.cosmicAdvances[codePoint];
    if (Float.isNaN(cached))
    {
      CosmicColorGlyphs.Glyph glyph = this.cosmicGlyph(codePoint);
      cached = glyph == null ? -1.0F : glyph.advance();
      this.cosmicAdvances[codePoint] = cached > 0.0F ? cached : -1.0F;
    }
    return cached > 0.0F;
  }

  private float cosmicAdvance(int codePoint)
  {
    if (!this.cosmicCovered(codePoint)) return -1.0F;
    return this.cosmicAdvances[codePoint];
  }

  private boolean covered(int codePoint)
  {
    return this.cosmicProvider ? this.cosmicCovered(codePoint) : this.providerFor(codePoint) >= 0;
  }

  /**
   * Returns the index of the first provider whose canDisplay is true, or -1. The answer is
   * memoized, including -1, and ineligible code points are cached as -1 without asking any
   * provider. A provider that throws counts as not covering the code point.
   */
  private int providerFor(int codePoint)
  {
    if (codePoint < 0 || codePoint > 65535) return -1;
    short cached = this.providerIndex[codePoint];
    if (cached != -2) return cached;

    int found = -1;
    if (isEligible(codePoint))
    {
      for (int index = 0; index < this.providers.size(); ++index)
      {
        AwtTtfGlyphProvider provider = this.providers.get(index);
        try
        {
          if (provider.canDisplay(codePoint))
          {
            found = index;
            break;
          }
        }
        catch (Throwable ignored)
        {
        }
      }
    }
    this.providerIndex[codePoint] = (short) found;
    return found;
  }

  /**
   * Space, no-break space and 167 (§, the vanilla formatting-code prefix), together with controls,
   * surrogates and combining marks, are left to vanilla rendering.
   */
  private static boolean isEligible(int codePoint)
  {
    if (codePoint < 32 || codePoint > 65535) return false;
    if (codePoint == 32 || codePoint == 160 || codePoint == 167) return false;
    if (Character.isISOControl(codePoint) || Character.isSurrogate((char) codePoint)) return false;
    switch (Character.getType(codePoint))
    {
      case Character.NON_SPACING_MARK:
      case Character.ENCLOSING_MARK:
      case Character.COMBINING_SPACING_MARK:
        return false;

      default:
        return true;
    }
  }

  /**
   * Takes the GUI advance from the covering provider's GlyphInfo and caches it; a null glyph or an
   * exception is cached as -1.
   */
  private float advance(int codePoint)
  {
    if (this.cosmicProvider) return this.cosmicAdvance(codePoint);
    if (this.providerFor(codePoint) < 0) return -1.0F;
    float cached = this.advances[codePoint];
    if (!Float.isNaN(cached)) return cached;
    float value = -1.0F;
    try
    {
      GlyphInfo info = this.providerAt(codePoint).getGlyph(codePoint);
      if (info != null) value = info.getAdvance();
    }
    catch (Throwable ignored)
    {
    }
    this.advances[codePoint] = value;
    return value;
  }

  /**
   * Returns false and leaves the tables unchanged when the code point is uncovered or its advance
   * is not above 0.01, which also rejects NaN. Otherwise it snapshots the tables unless
   * FontEngineScope says to preserve them, then writes the encoded unicode width and, for a code
   * point with a slot in the ASCII sheet, the rounded advance clamped to 1..32.
   */
  public boolean ensureMetrics(FontRenderer font, int codePoint, int[] charWidth, byte[] glyphWidth)
  {
    if (!this.isReady() || font == null || charWidth == null || glyphWidth == null) return false;
    if (codePoint < 0 || codePoint > 65535) return false;
    if (!this.covered(codePoint)) return false;
    float value = this.advance(codePoint);
    if (!(value > 0.01F)) return false;

    int ascii = VanillaAsciiSheet.indexOf((char) codePoint);
    if (!FontEngineScope.preserveMetrics(charWidth, ascii, glyphWidth, codePoint))
      synchronized (this)
      {
        this.snapshot(font, charWidth, glyphWidth);
      }
    // Example: advance 6.0 encodes to round(2 × 5) − 1 = 9, and unicodeAdvance(9) gives (9 + 1 −
    // 0) / 2 + 1 = 6.0; an advance of 20 clamps to 15, which decodes to 9.0.
    int right = encodeGlyphWidth(value);
    glyphWidth[codePoint] = (byte) right;
    if (ascii >= 0 && ascii < charWidth.length)
    {
      int width = Math.round(value);
      charWidth[ascii] = Math.max(1, Math.min(32, width));
    }
    return true;
  }

  /**
   * When the scope is VANILLA, puts back the original widths for each character of the text that
   * the scope preserves, so vanilla measures them with its own values. It does nothing for a
   * renderer that was never snapshotted.
   */
  public synchronized void prepareVanillaMetrics(FontRenderer font, String text)
  {
    if (FontEngineScope.current() != FontEngineScope.Mode.VANILLA || text == null) return;
    Snapshot original = this.snapshots.get(font);
    if (original == null) return;
    for (int i = 0; i < text.length(); ++i)
    {
      char character = text.charAt(i);
      int ascii = VanillaAsciiSheet.indexOf(character);
      if (FontEngineScope.preserveMetrics(original.charWidth, ascii, original.glyphWidth, character))
      {
        original.glyphWidth[character] = original.glyphWidthCopy[character];
        if (ascii >= 0 && ascii < original.charWidth.length)
          original.charWidth[ascii] = original.charWidthCopy[ascii];
      }
    }
  }

  // Vanilla unicode width byte: high nibble is the left edge, low nibble the right edge, in half pixels
  public static float unicodeAdvance(byte encoded)
  {
    int value = encoded & 255;
    int left = value >>> 4;
    int right = value & 15;
    // Example: byte 0x29 gives left 2 and right 9, so (9 + 1 − 2) / 2 + 1 = 5.0.
    return (right + 1 - left) / 2.0F + 1.0F;
  }

  /**
   * Inverse of unicodeAdvance with left fixed at 0; the result is clamped to 1..15 so it fits the
   * low nibble.
   */
  private static int encodeGlyphWidth(float advanceGui)
  {
    int right = (int) Math.round(2.0D * (advanceGui - 1.0D)) - 1;
    return Math.max(1, Math.min(15, right));
  }

  /**
   * Only the first call for each renderer is recorded, so the copies keep the widths from before
   * any patch. The live arrays are kept by reference so restore writes back into them.
   */
  private void snapshot(FontRenderer font, int[] charWidth, byte[] glyphWidth)
  {
    if (this.snapshots.containsKey(font)) return;
    this.snapshots.put(font, new Snapshot(charWidth, charWidth.clone(), glyphWidth, glyphWidth.clone()));
  }

  public void beginTextPass(boolean shadow)
  {
    this.shadowPass = shadow;
  }

  /**
   * Returns true when the engine handled the character, including blank glyphs and color glyphs
   * skipped in the shadow pass; false tells the caller to draw it the vanilla way.
   */
  public boolean draw(FontRenderer font, char character, boolean italic)
  {
    if (!this.isReady() || font == null) return false;
    int codePoint = character;
    if (this.cosmicProvider && this.isCosmicColor(codePoint))
    {
      if (this.shadowPass) return true;
      return this.colorGlyphs.draw(codePoint, font.field_78295_j, font.field_78296_k + this.referenceBaseline, -1);
    }
    if (!this.cosmicProvider && this.providerFor(codePoint) < 0) return false;
    // The blend scope is closed on every return path below, early returns included.
    try (CompatBlendScope blend = new CompatBlendScope())
    {
      CompatPage page = this.pageFor(codePoint);
      if (page == null) return false;
      if (!this.glyphTextures.bind(page.location)) return false;

      // Each slot has four ints in inkBounds, minX, minY, maxX and maxY, in raster pixels relative
      // to the cell origin.
      int offset = (codePoint & 255) * 4;
      int minX = page.inkBounds[offset];
      int minY = page.inkBounds[offset + 1];
      int maxX = page.inkBounds[offset + 2];
      int maxY = page.inkBounds[offset + 3];
      // glyph without ink (e.g. blank): nothing to draw, but handled
      if (maxX <= minX || maxY <= minY) return true;

      // Texture coordinates are the cell origin plus the ink bounds over the page side; for
      // example, cell x 43 and minX 2 on a 688 page give u0 = 45 / 688.
      float u0 = (float) (page.cellX(codePoint) + minX) / page.side;
      float v0 = (float) (page.cellY(codePoint) + minY) / page.side;
      float u1 = (float) (page.cellX(codePoint) + maxX) / page.side;
      float v1 = (float) (page.cellY(codePoint) + maxY) / page.side;

      // Positions the cell's ascentPixels row on the reference baseline below the pen y; for
      // example, ascentPixels 31, minY 3, scale 4 and baseline 7 give y0 = y + 7 − 7 = y.
      float x0 = font.field_78295_j + minX / this.rasterScale;
      float y0 = font.field_78296_k + this.referenceBaseline - (page.ascentPixels - minY) / this.rasterScale;
      float x1 = font.field_78295_j + maxX / this.rasterScale;
      float y1 = font.field_78296_k + this.referenceBaseline + (maxY - page.ascentPixels) / this.rasterScale;

      // snap the quad origin to whole screen pixels to keep the glyph crisp
      float pixel = this.guiPixel();
      // Only the origin is rounded and the width and height are kept; with guiPixel 0.5, x0 10.3
      // becomes round(20.6) × 0.5 = 10.5.
      if (pixel > 0.0F)
      {
        float width = x1 - x0;
        float height = y1 - y0;
        x0 = Math.round(x0 / pixel) * pixel;
        y0 = Math.round(y0 / pixel) * pixel;
        x1 = x0 + width;
        y1 = y0 + height;
      }

      // Italic shifts the top vertices 1 GUI unit right and the bottom ones 1 left, a shear of 2
      // units over the quad height.
      float slant = italic ? 1.0F : 0.0F;
      // Strip order is top-left, bottom-left, top-right, bottom-right, which gives two triangles
      // covering the quad.
      GlStateManager.func_187447_r(GL11.GL_TRIANGLE_STRIP);
      GlStateManager.func_187426_b(u0, v0);
      GlStateManager.func_187435_e(x0 + slant, y0, 0.0F);
      GlStateManager.func_187426_b(u0, v1);
      GlStateManager.func_187435_e(x0 - slant, y1, 0.0F);
      GlStateManager.func_187426_b(u1, v0);
      GlStateManager.func_187435_e(x1 + slant, y0, 0.0F);
      GlStateManager.func_187426_b(u1, v1);
      GlStateManager.func_187435_e(x1 - slant, y1, 0.0F);
      GlStateManager.func_187437_J();
      return true;
    }
  }

  /**
   * Recomputes 1 / scale factor at most once a second; the first call always recomputes because
   * lastScaleCheck starts at zero, and a failure yields 0, which turns snapping off.
   */
  private float guiPixel()
  {
    long now = System.currentTimeMillis();
    if (now - this.lastScaleCheck > 1000L)
    {
      this.lastScaleCheck = now;
      try
      {
        ScaledResolution resolution = new ScaledResolution(Minecraft.func_71410_x());
        this.guiPixel = 1.0F / Math.max(1, resolution.func_78325_e());
      }
      catch (Throwable ignored)
      {
        this.guiPixel = 0.0F;
      }
    }
    return this.guiPixel;
  }

  /**
   * A hit updates lastUsed and the access order. A miss reads the disk cache or rasterizes,
   * storing the new mask, then uploads outside the lock. It returns null when closed or not ready,
   * or when rasterizing or uploading fails.
   */
  private CompatPage pageFor(int codePoint)
  {
    if (this.closed || !this.ready) return null;
    int pageIndex = codePoint >>> 8;

    synchronized (this.pages)
    {
      CompatPage cached = this.pages.get(pageIndex);
      if (cached != null)
      {
        cached.lastUsed = System.nanoTime();
        return cached;
      }
    }

    byte[] mask = this.diskCache != null ? this.diskCache.read(pageIndex) : null;
    if (mask == null)
    {
      mask = CompatPageRasterizer.raster(this, pageIndex);
      if (mask == null) return null;
      if (this.diskCache != null) this.diskCache.write(pageIndex, mask);
    }

    CompatPage created;
    try
    {
      created = this.createPage(pageIndex, mask);
    }
    catch (Throwable error)
    {
      SyneRia.LOGGER.warn("Compat: could not upload page {}", pageIndex, error);
      return null;
    }

    synchronized (this.pages)
    {
      // Another thread may have inserted this page during the upload; its page is kept and this
      // texture is released.
      CompatPage existing = this.pages.get(pageIndex);
      if (existing != null)
      {
        this.glyphTextures.release(created.texture);
        return existing;
      }
      this.pages.put(pageIndex, created);
      this.glyphTextures.put(created.location, created.texture);
      this.trimPages();
      return created;
    }
  }

  /**
   * Saves the current 2D texture binding and restores it in the finally block, so creating the
   * page texture leaves the caller's bound texture unchanged even on failure.
   */
  private CompatPage createPage(int pageIndex, byte[] mask)
  {
    int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    CompatPageTexture texture;
    try
    {
      texture = new CompatPageTexture(mask, this.pageSide, this.linearFilter, this.pageFormat);
    }
    finally
    {
      GlStateManager.func_179144_i(previousTexture);
    }
    ResourceLocation location = new ResourceLocation("syneria",
        "compat/" + this.revisionTag + "/page_" + pageIndex);
    return new CompatPage(pageIndex, this.pageSide, this.cell, this.pitch, this.gutter, this.ascentPixels,
        this.rasterScale, mask, location, texture);
  }

  /**
   * Runs under the pages lock and evicts from the least recently used end until the size fits,
   * releasing each texture; the page just inserted sits at the most recent end, so it is removed
   * last.
   */
  private void trimPages()
  {
    Iterator<CompatPage> iterator = this.pages.values().iterator();
    while (this.pages.size() > this.pageLimit && iterator.hasNext())
    {
      CompatPage page = iterator.next();
      iterator.remove();
      this.glyphTextures.release(page.location, page.texture);
    }
  }

  @Override
  public void close()
  {
    // Sets the flags first so isReady and pageFor refuse new work while resources are released.
    if (this.closed) return;
    this.closed = true;
    this.ready = false;
    synchronized (this)
    {
      // Copies the original widths back into every patched renderer so vanilla metrics return
      // after shutdown.
      for (Snapshot snapshot : this.snapshots.values())
        snapshot.restore();
      this.snapshots.clear();
    }
    synchronized (this.pages)
    {
      this.glyphTextures.clear();
      this.pages.clear();
    }
    for (AwtTtfGlyphProvider provider : this.providers)
      provider.close();
    this.colorGlyphs.close();
    if (this.diskCache != null) this.diskCache.close();
  }

  /**
   * Holds a renderer's live width arrays and the copies taken before the first patch; restore
   * copies back only up to the shorter length of each pair.
   */
  private static final class Snapshot
  {
    final int[] charWidth;
    final int[] charWidthCopy;
    final byte[] glyphWidth;
    final byte[] glyphWidthCopy;

    Snapshot(int[] charWidth, int[] charWidthCopy, byte[] glyphWidth, byte[] glyphWidthCopy)
    {
      this.charWidth = charWidth;
      this.charWidthCopy = charWidthCopy;
      this.glyphWidth = glyphWidth;
      this.glyphWidthCopy = glyphWidthCopy;
    }

    void restore()
    {
      System.arraycopy(charWidthCopy, 0, charWidth, 0, Math.min(charWidth.length, charWidthCopy.length));
      System.arraycopy(glyphWidthCopy, 0, glyphWidth, 0, Math.min(glyphWidth.length, glyphWidthCopy.length));
    }
  }

}
