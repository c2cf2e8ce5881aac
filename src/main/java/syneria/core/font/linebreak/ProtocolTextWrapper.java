/*
 * Splits formatted text into lines that fit a pixel width, with config switches for each usage
 * scope. wrap turns the source into LayoutText and works on its visible text, one '\n'-separated
 * paragraph at a time. For each line it binary-searches the farthest grapheme boundary whose
 * rendered prefix fits (fittingEnd), moves the break back to a space or a CJK-permitted point
 * (chooseBreak), and emits that range through formattedRange so that formatting state carries
 * across lines. Trailing empty lines are dropped, but the result always holds at least one line.
 */
package syneria.core.font.linebreak;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import syneria.core.config.SyneriaConfig;
import syneria.core.font.pipeline.LayoutText;
import syneria.text.layout.CjkLineBreakProvider;

import net.minecraft.client.gui.FontRenderer;

public final class ProtocolTextWrapper {
    public enum Scope {
        CHAT,
        TOOLTIP,
        SIGN,
        OTHER
    }

    private ProtocolTextWrapper() {
    }

    /**
     * The master switch overrides every scope; the default branch returns true for any constant
     * that has no case.
     */
    public static boolean enabled(Scope scope) {
        if (!SyneriaConfig.protocolWrapEnabled()) {
            return false;
        }
        switch (scope) {
            case CHAT:
                return SyneriaConfig.protocolWrapChat();
            case TOOLTIP:
                return SyneriaConfig.protocolWrapTooltip();
            case SIGN:
                return SyneriaConfig.protocolWrapSign();
            case OTHER:
                return SyneriaConfig.protocolWrapOther();
            default:
                return true;
        }
    }

    /**
     * Compares by reference, not equals: source counts as active only when prepare returns a
     * different String object from the one it was given.
     */
    public static boolean hasActiveProtocol(String source) {
        if (source == null || source.isEmpty()) {
            return false;
        }
        final String prepared = FormattedColorWrapping.prepare(source);
        return prepared != source;
    }

    public static List<String> wrap(FontRenderer font, String source,
                                    int maxWidth, boolean removeLeadingSpace) {
        final LayoutText text = LayoutText.process(source == null ? "" : source);
        final String visible = text.visibleText();
        final List<String> lines = new ArrayList<>();
        // Text with no visible characters yields a single empty line.
        if (visible.isEmpty()) {
            lines.add("");
            return lines;
        }

        final int width = Math.max(1, maxWidth);
        final int length = visible.length();
        int cursor = 0;
        // Using <= lets a trailing '\n' start one more empty paragraph, e.g. "a\n" reaches cursor
        // 2 == length and adds "", which the trailing trim later removes.
        while (cursor <= length) {
            final int newline = visible.indexOf('\n', cursor);
            final int limit = newline < 0 ? length : newline;
            // An empty paragraph, as between two consecutive newlines, becomes one blank line.
            if (cursor >= limit) {
                lines.add("");
                if (newline >= 0) {
                    cursor = limit + 1;
                    continue;
                }
                break;
            }

            int location = cursor;
            while (location < limit) {
                final int lineStart = location;
                final int fittingEnd = fittingEnd(font, text, location, limit, width);
                int lineEnd = fittingEnd >= limit
                        ? limit : chooseBreak(visible, location, fittingEnd);
                // chooseBreak returns start when the only space sits at start, so one grapheme is
                // forced onto the line to guarantee progress.
                if (lineEnd <= location) {
                    lineEnd = nextBoundary(visible, location, limit);
                }
                lines.add(renderLine(text, location, lineEnd));

                location = lineEnd;
                // Skips the single space that chooseBreak broke before; removeLeadingSpace also
                // drops any further spaces.
                if (location < limit && visible.charAt(location) == ' ') {
                    location++;
                }
                if (removeLeadingSpace) {
                    while (location < limit && visible.charAt(location) == ' ') {
                        location++;
                    }
                }
                // Guarantees the cursor moves forward, so the inner loop always terminates.
                if (location <= lineStart) {
                    location = nextBoundary(visible, lineStart, limit);
                }
            }
            if (newline < 0) {
                break;
            }
            cursor = limit + 1;
        }

        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * Binary search assumes the value returned by func_78256_a never falls as end grows: with
     * boundaries [1, 2, 3, 4] where only ends up to 3 fit, it returns 3. If nothing fits, the
     * first boundary is returned, so a line holds at least one grapheme.
     */
    private static int fittingEnd(FontRenderer font, LayoutText text, int start, int limit, int width) {
        final List<Integer> candidates = boundaries(text.visibleText(), start, limit);
        int low = 0;
        int high = candidates.size() - 1;
        int best = -1;
        while (low <= high) {
            final int middle = (low + high) >>> 1;
            final int end = candidates.get(middle);
            if (font.func_78256_a(renderLine(text, start, end)) <= width) {
                best = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return best >= 0 ? candidates.get(best) : candidates.get(0);
    }

    private static String renderLine(LayoutText text, int start, int end) {
        final String line = text.formattedRange(start, end);
        // When hasDrawState(start) is false, a leading §r is removed from the line.
        if (!text.hasDrawState(start) && line.startsWith("§r")) {
            return line.substring(2);
        }
        return line;
    }

    /**
     * Scans back from fitEnd; a space returns its own index so that the space is left off the
     * line. With the CJK fix on, it also breaks where the provider allows a break between the two
     * code points, or after a character forbidden at line start but not at line end when the next
     * one is not whitespace. With no such point it breaks at fitEnd, mid-word.
     */
    private static int chooseBreak(String visible, int start, int fitEnd) {
        final boolean cjk = SyneriaConfig.fixCjkLineBreak();
        for (int index = fitEnd; index > start; index--) {
            if (visible.charAt(index - 1) == ' ') {
                return index - 1;
            }
            // The length check keeps codePointAt from reading past the end of the text.
            if (!cjk || index >= visible.length()) {
                continue;
            }
            final int previous = visible.codePointBefore(index);
            final int next = visible.codePointAt(index);
            if (CjkLineBreakProvider.canBreakBetween(previous, next)
                    || (CjkLineBreakProvider.isForbiddenAtLineStart(previous)
                    && !CjkLineBreakProvider.isForbiddenAtLineEnd(previous)
                    && !Character.isWhitespace(next))) {
                return index;
            }
        }
        return fitEnd;
    }

    private static List<Integer> boundaries(String visible, int start, int limit) {
        // Character instances step over whole grapheme clusters, so surrogate pairs and combining
        // marks are never split.
        final BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(visible);
        final List<Integer> result = new ArrayList<>();
        for (int boundary = iterator.following(start);
             boundary != BreakIterator.DONE && boundary <= limit;
             boundary = iterator.next()) {
            if (boundary > start) {
                result.add(boundary);
            }
        }
        // Makes the list non-empty and ending at limit, which fittingEnd relies on for
        // candidates.get(0) and for whole-paragraph fits.
        if (result.isEmpty() || result.get(result.size() - 1) != limit) {
            result.add(limit);
        }
        return result;
    }

    private static int nextBoundary(String visible, int start, int limit) {
        final BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(visible);
        final int boundary = iterator.following(start);
        if (boundary != BreakIterator.DONE && boundary <= limit) {
            return boundary;
        }
        // Fallback advances one code point, capped at limit.
        return Math.min(limit, start + Character.charCount(visible.codePointAt(start)));
    }
}
