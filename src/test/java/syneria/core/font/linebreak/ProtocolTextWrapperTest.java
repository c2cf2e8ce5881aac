/*
 * Tests ProtocolTextWrapper as it breaks formatted text into lines with the font given by the
 * field below. Settings are written to a temporary properties file and loaded into SyneriaConfig,
 * which switches CJK line breaking and the scopes that wrap. The test also checks LayoutText's
 * formatted ranges and when FormattedColorWrapping rewrites text.
 */
package syneria.core.font.linebreak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syneria.core.config.SyneriaConfig;
import syneria.core.font.pipeline.LayoutText;

class ProtocolTextWrapperTest {
    /** The stand-in renderer: 6 per sheet char, 4 per space, 9 per CJK char. */
    private final FontRenderer font = new FontRenderer(new GameSettings(), new ResourceLocation("font"), null, false);

    @TempDir
    Path directory;

    /**
     * Writes the given lines as syneria.properties and loads them. With no lines, the defaults
     * apply. The loaded settings are global, so each test sets what it needs first.
     */
    private void settings(String... lines) throws Exception {
        File file = directory.resolve("syneria.properties").toFile();
        Files.writeString(file.toPath(), String.join("\n", lines));
        SyneriaConfig.load(file);
    }

    @Test
    void chatLineKeepsItsColourOnTheContinuationAndBreaksAtASpace() throws Exception {
        settings();
        // The line breaks at spaces, and each continuation opens with §r followed by the codes
        // still in force: §c, then §c§l after the bold code.
        List<String> lines = ProtocolTextWrapper.wrap(font, "§cred §lwords here", 40, true);
        assertEquals(List.of("§r§cred", "§r§c§lwords", "§r§c§lhere"), lines);
        // Short text with no codes comes back unchanged, with no §r prefix.
        assertEquals(List.of("plain"), ProtocolTextWrapper.wrap(font, "plain", 40, true));
    }

    @Test
    void layoutTextRangesCarryTheCodesInForce() {
        // Only a, b, c and d are visible. The trailing lone § adds nothing.
        LayoutText text = LayoutText.process("a§cb§lc§rd§");
        assertEquals("abcd", text.visibleText());
        // A range starts with §r plus the codes active at its first character. After §r, "d" needs
        // none.
        assertEquals("§r§cb§lc§rd", text.formattedRange(1, 4));
        assertEquals("§r§c§lc", text.formattedRange(2, 3));
        assertEquals("d", text.formattedRange(3, 4));
        // Draw state is false for "a" before any code and for "d" after the reset, and true for
        // "c".
        assertFalse(text.hasDrawState(0));
        assertTrue(text.hasDrawState(2));
        assertFalse(text.hasDrawState(3));
    }

    @Test
    void cjkRulesKeepClosingPunctuationOffALineStart() throws Exception {
        settings("text.fixCjkLineBreak=true");
        // At 9 per CJK character, a 20-wide line holds two. The fix carries 好 down with 。 so that
        // the punctuation never starts a line. Without it, the second line begins with 。.
        assertEquals(List.of("你", "好。", "世界"), ProtocolTextWrapper.wrap(font, "你好。世界", 20, true));
        settings("text.fixCjkLineBreak=false");
        assertEquals("。世", ProtocolTextWrapper.wrap(font, "你好。世界", 20, true).get(1));
    }

    @Test
    void latinNumbersMoveWholeToTheNextLine() throws Exception {
        settings("text.fixCjkLineBreak=true");
        // The decimal number moves whole to its own line instead of being split.
        assertEquals(List.of("The price is", "3.14159", "dollars each"),
                ProtocolTextWrapper.wrap(font, "The price is 3.14159 dollars each", 90, true));
        // A number with a thousands comma also moves whole.
        assertEquals(List.of("Size", "1,024"), ProtocolTextWrapper.wrap(font, "Size 1,024", 30, true));
    }

    @Test
    void scopesFollowTheirSwitches() throws Exception {
        // The chat switch turns off only CHAT. The master switch below turns off the others as
        // well.
        settings("protocolWrap.chat=false");
        assertFalse(ProtocolTextWrapper.enabled(ProtocolTextWrapper.Scope.CHAT));
        assertTrue(ProtocolTextWrapper.enabled(ProtocolTextWrapper.Scope.SIGN));
        settings("protocolWrap.enabled=false");
        assertFalse(ProtocolTextWrapper.enabled(ProtocolTextWrapper.Scope.TOOLTIP));
    }

    @Test
    void onlyRewrittenTextCountsAsAnActiveProtocol() {
        String plain = "§cred text";
        // Text without a §x run is returned as the same instance and does not count as an active
        // protocol.
        assertSame(plain, FormattedColorWrapping.prepare(plain));
        assertFalse(ProtocolTextWrapper.hasActiveProtocol(plain));
        // The §x run with six digits is rewritten to the single code §c.
        assertEquals("a§cred", FormattedColorWrapping.prepare("a§x§f§f§4§0§4§0red"));
        assertTrue(ProtocolTextWrapper.hasActiveProtocol("a§x§f§f§4§0§4§0red"));
    }
}
