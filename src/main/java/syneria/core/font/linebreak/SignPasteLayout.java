/*
 * Lays pasted clipboard text out as sign lines, appending the first clipboard line to the current
 * line's text. The clipboard's line endings become '\n', § codes are removed, and the text is
 * split into segments. When SIGN wrapping is off, each segment becomes one line; otherwise each
 * segment is wrapped through ProtocolTextWrapper.wrap to maxWidth. Output stops at maxLines, and
 * it is never empty when maxLines is positive.
 */
package syneria.core.font.linebreak;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;

public final class SignPasteLayout {
    /**
     * layout reads its width and line count from its parameters, not from these constants.
     */
    public static final int LINE_WIDTH = 90;
    public static final int LINE_COUNT = 4;

    private SignPasteLayout() {
    }

    public static List<String> layout(FontRenderer font, String currentLine, String clipboard,
                                      int maxWidth, int maxLines) {
        final List<String> result = new ArrayList<>();
        if (maxLines <= 0) {
            return result;
        }
        final String base = currentLine == null ? "" : currentLine;
        // "\r\n" is replaced first so that a CRLF becomes one newline, not two.
        final String normalized = clipboard == null
                ? ""
                : clipboard.replace("\r\n", "\n").replace('\r', '\n');
        // A limit of -1 keeps trailing empty segments, e.g. "a\n" gives ["a", ""], so a trailing
        // newline yields a blank line.
        final String[] segments = stripSectionSigns(normalized).split("\n", -1);

        if (!ProtocolTextWrapper.enabled(ProtocolTextWrapper.Scope.SIGN)) {
            for (int segment = 0; segment < segments.length && result.size() < maxLines; segment++) {
                result.add(segment == 0 ? base + segments[0] : segments[segment]);
            }
            if (result.isEmpty()) {
                result.add(base);
            }
            return result;
        }

        for (int segment = 0; segment < segments.length && result.size() < maxLines; segment++) {
            final String candidate = (segment == 0 ? base : "") + segments[segment];
            // Empty segments skip wrapping and take one blank line each.
            if (candidate.isEmpty()) {
                result.add("");
                continue;
            }
            for (String wrapped : ProtocolTextWrapper.wrap(font, candidate, maxWidth, true)) {
                if (result.size() >= maxLines) {
                    break;
                }
                result.add(wrapped);
            }
        }
        if (result.isEmpty()) {
            result.add(base);
        }
        return result;
    }

    /**
     * Drops each § together with the character after it, e.g. "§ab" gives "b"; a lone § at the end
     * is dropped by itself.
     */
    private static String stripSectionSigns(String value) {
        final StringBuilder result = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            if (character == '§') {
                if (index + 1 < value.length()) {
                    index++;
                }
                continue;
            }
            result.append(character);
        }
        return result.toString();
    }
}
