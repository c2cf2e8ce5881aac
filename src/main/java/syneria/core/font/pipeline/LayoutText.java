/*
 * Splits formatted text in one pass into its visible chars, plus two parallel lists indexed by
 * visible position: the raw codes written just before each char, and the normalised
 * colour-and-style state in force at it. Both lists end with one extra entry for the end of the
 * text, so they hold visible length + 1 entries. formattedRange and hasDrawState read these lists
 * by visible index. A caller can therefore cut the visible text into lines and re-emit each line
 * with the formatting it starts under.
 */
package syneria.core.font.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Formatted text split into its visible chars and the section-sign codes around them, so that a
 * range of visible chars can be re-emitted with the formatting in force where it starts.
 */
public final class LayoutText {
    /**
     * Only lower-case codes are listed, because process lower-cases each code char before looking
     * it up.
     */
    private static final String COLORS = "0123456789abcdef";
    private static final String STYLES = "klmno";

    private final String visible;
    /** The codes written just before each visible char; the last entry holds the trailing codes. */
    private final List<String> codes;
    /** The codes in force at each visible char ("" for none); the last entry is the state at the end. */
    private final List<String> states;

    private LayoutText(String visible, List<String> codes, List<String> states) {
        this.visible = visible;
        this.codes = codes;
        this.states = states;
    }

    /**
     * A colour code clears the styles, as in the font renderer; r clears everything. Unknown codes
     * are dropped from the visible text but change no state. A trailing lone section sign is
     * dropped.
     */
    public static LayoutText process(String formatted) {
        StringBuilder visible = new StringBuilder(formatted.length());
        List<String> codes = new ArrayList<>();
        List<String> states = new ArrayList<>();
        // Holds the codes since the last visible char, in their original case.
        StringBuilder pending = new StringBuilder();
        // 0 means no colour is set.
        char color = 0;
        StringBuilder styles = new StringBuilder();
        for (int index = 0; index < formatted.length(); index++) {
            char character = formatted.charAt(index);
            if (character != '§') {
                // Added before the char is appended, so entry i always belongs to visible char i.
                codes.add(pending.toString());
                states.add(state(color, styles));
                pending.setLength(0);
                visible.append(character);
                continue;
            }
            // A lone § at the very end is put into neither visible nor pending.
            if (index + 1 >= formatted.length()) {
                break;
            }
            char code = Character.toLowerCase(formatted.charAt(++index));
            pending.append('§').append(formatted.charAt(index));
            if (COLORS.indexOf(code) >= 0) {
                color = code;
                styles.setLength(0);
            } else if (STYLES.indexOf(code) >= 0 && styles.indexOf(String.valueOf(code)) < 0) {
                styles.append(code);
            } else if (code == 'r') {
                color = 0;
                styles.setLength(0);
            }
        }
        // The end entries let formattedRange and hasDrawState read index visible.length() without
        // going out of range.
        codes.add(pending.toString());
        states.add(state(color, styles));
        return new LayoutText(visible.toString(), codes, states);
    }

    private static String state(char color, CharSequence styles) {
        StringBuilder state = new StringBuilder();
        if (color != 0) {
            // Example: colour 'a' with styles "lo" gives "§a§l§o".
            state.append('§').append(color);
        }
        for (int i = 0; i < styles.length(); i++) {
            state.append('§').append(styles.charAt(i));
        }
        return state.toString().toLowerCase(Locale.ROOT);
    }

    public String visibleText() {
        return visible;
    }

    /**
     * The visible chars start..end with the codes written between them, opened with a reset and
     * the codes in force at start when any are.
     */
    public String formattedRange(int start, int end) {
        // Both bounds are clamped to 0..length, and to is never below from. Example: on 5 visible
        // chars, (-3, 100) gives 0..5, and a reversed range gives only the state prefix.
        int from = Math.max(0, Math.min(visible.length(), start));
        int to = Math.max(from, Math.min(visible.length(), end));
        StringBuilder line = new StringBuilder(to - from + 8);
        // The leading §r drops whatever formatting was active before this line, so only the state
        // at from applies. Example: for "§ab§lcd", visible is "bcd" and states[1] is "§a§l", so
        // (1, 3) gives "§r§a§lcd".
        if (!states.get(from).isEmpty()) {
            line.append("§r").append(states.get(from));
        }
        for (int index = from; index < to; index++) {
            // The codes before the first char are already covered by the state prefix. Codes after
            // the last char in range are not written.
            if (index > from) {
                line.append(codes.get(index));
            }
            line.append(visible.charAt(index));
        }
        return line.toString();
    }

    /**
     * Uses the same clamping as formattedRange, and is true when any colour or style is in force
     * there.
     */
    public boolean hasDrawState(int index) {
        return !states.get(Math.max(0, Math.min(visible.length(), index))).isEmpty();
    }
}
