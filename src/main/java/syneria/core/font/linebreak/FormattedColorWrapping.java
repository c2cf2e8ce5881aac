/*
 * Replaces each §x§R§R§G§G§B§B hex colour run with the closest of the sixteen legacy colour codes,
 * measured by squared RGB distance. prepare scans the text for section signs and asks hexColor to
 * parse a 14-char run at each one. For every run it finds, it picks the code with nearestLegacy
 * and splices a two-char code in place of the run.
 */
package syneria.core.font.linebreak;

/**
 * Hex colours sent in the §x§R§R§G§G§B§B protocol, which the 1.12 font renderer cannot draw.
 */
public final class FormattedColorWrapping {
    /**
     * A digit's value is its index here, so indexOf parses a digit and charAt turns a legacy index
     * back into its code char.
     */
    private static final String HEX = "0123456789abcdef";
    /** The sixteen legacy colours, indexed by their code. */
    private static final int[] LEGACY = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private FormattedColorWrapping() {
    }

    /**
     * Rewrites each hex colour into the nearest legacy colour code. Text holding none is returned
     * as the same object.
     */
    public static String prepare(String text) {
        // Stays null until the first run is found, so text without runs is never copied.
        StringBuilder result = null;
        int copied = 0;
        // A run is 14 chars long (§x plus six §digit pairs), so a section sign closer than 14
        // chars to the end cannot start one, and neither can any sign after it.
        for (int index = text.indexOf('§'); index >= 0 && index + 14 <= text.length();
             index = text.indexOf('§', index + 1)) {
            int rgb = hexColor(text, index);
            if (rgb < 0) {
                continue;
            }
            if (result == null) {
                result = new StringBuilder(text.length());
            }
            // Copies the plain text since the last run, then writes two chars in place of the
            // run's fourteen.
            result.append(text, copied, index).append('§').append(HEX.charAt(nearestLegacy(rgb)));
            copied = index + 14;
            // Points at the run's last char so the loop's indexOf resumes right after it, skipping
            // the run's own section signs.
            index = copied - 1;
        }
        if (result == null) {
            return text;
        }
        return result.append(text, copied, text.length()).toString();
    }

    /** The colour of a §x§R§R§G§G§B§B run at index, or -1 when none starts there. */
    private static int hexColor(String text, int index) {
        // Stays in bounds because prepare only calls here when index + 14 <= length; 'X' counts as
        // well as 'x'.
        if (Character.toLowerCase(text.charAt(index + 1)) != 'x') {
            return -1;
        }
        int rgb = 0;
        for (int digit = 0; digit < 6; digit++) {
            // Pairs sit at index+2, +4 … +12, so the last digit read is at index+13.
            int at = index + 2 + digit * 2;
            int value = HEX.indexOf(Character.toLowerCase(text.charAt(at + 1)));
            if (text.charAt(at) != '§' || value < 0) {
                return -1;
            }
            // Each digit shifts in four bits, e.g. §x§F§F§0§0§8§0 gives 0xff0080.
            rgb = rgb << 4 | value;
        }
        return rgb;
    }

    /**
     * Example for 0xff0080: against 0xAA00AA the distance is 85²+0²+42² = 8989, and against
     * 0xFF5555 it is 0²+85²+43² = 9074, so code 5 wins. On a tie the strict < keeps the lower
     * code.
     */
    private static int nearestLegacy(int rgb) {
        // Always overwritten by code 0, since every distance is below Long.MAX_VALUE.
        int best = 15;
        long bestDistance = Long.MAX_VALUE;
        for (int code = 0; code < LEGACY.length; code++) {
            long red = (rgb >> 16 & 255) - (LEGACY[code] >> 16 & 255);
            long green = (rgb >> 8 & 255) - (LEGACY[code] >> 8 & 255);
            long blue = (rgb & 255) - (LEGACY[code] & 255);
            long distance = red * red + green * green + blue * blue;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = code;
            }
        }
        return best;
    }
}
