/*
 * canBreakBetween allows a break only when both neighbours are Han, Hiragana, Katakana or Hangul
 * code points and neither punctuation table forbids it. The two table checks are public for
 * callers that test only one side of a break.
 */
package syneria.text.layout;

/**
 * Line-break rules for Chinese, Japanese and Korean text (kinsoku): closing punctuation never
 * starts a line, opening punctuation never ends one, and a line may break between two CJK
 * ideographs, kana or hangul.
 */
public final class CjkLineBreakProvider {
    private static final String FORBIDDEN_AT_START = "、。，．・：；？！）］｝〉》」』】〕〗〙〛"
            + "ゝゞーァィゥェォッャュョヮヵヶぁぃぅぇぉっゃゅょゎゕゖ々〻‐゠–〜～‼⁇⁈⁉…‥’”°′″℃％";
    private static final String FORBIDDEN_AT_END = "([{<（［｛〈《「『【〔〖〘〚‘“＄￥$£¥";

    private CjkLineBreakProvider() {
    }

    public static boolean canBreakBetween(int previous, int next) {
        // The tables still matter between script chars. For example, 漢 followed by 々 are both Han,
        // but 々 may not start a line, so no break is allowed there.
        return isBreakableCjk(previous) && isBreakableCjk(next)
                && !isForbiddenAtLineEnd(previous) && !isForbiddenAtLineStart(next);
    }

    public static boolean isForbiddenAtLineStart(int codePoint) {
        // The tables hold only BMP chars, so supplementary code points are rejected without
        // searching.
        return codePoint < 0x10000 && FORBIDDEN_AT_START.indexOf(codePoint) >= 0;
    }

    public static boolean isForbiddenAtLineEnd(int codePoint) {
        return codePoint < 0x10000 && FORBIDDEN_AT_END.indexOf(codePoint) >= 0;
    }

    private static boolean isBreakableCjk(int codePoint) {
        // UnicodeScript.of throws IllegalArgumentException for an invalid code point such as a
        // negative value.
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }
}
