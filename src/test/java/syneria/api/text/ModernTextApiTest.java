/*
 * Starts one client in a temporary game folder and checks two things. ModernTextApi must lay out
 * text whose advance grows with its content and draw glyphs that show up in a screenshot.
 * OptionalGlProgramBinding must bind a program that the GL20 calls report as current.
 */
package syneria.api.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import syneria.ClientSupport;
import syneria.core.font.support.OptionalGlProgramBinding;

class ModernTextApiTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        ClientSupport.start(gameDir);
    }

    @Test
    void layoutGrowsWithTheTextAndDrawsVisibleGlyphs() throws Exception {
        assertTrue(ModernTextApi.isAvailable());
        ModernTextLayout hello = ModernTextApi.layout("Hello", 22.0F, 0xFFFFFFFF);
        ModernTextLayout layout = ModernTextApi.layout("Hello 你好", 22.0F, 0xFFFFFFFF);
        // The space and the two CJK characters must add more than 30 units of advance over "Hello"
        // on its own.
        assertTrue(layout.advance() > hello.advance() + 30.0F, layout.advance() + " vs " + hello.advance());

        Main.render();
        layout.draw(10.0F, 10.0F);
        BufferedImage frame = Main.screenshot(new java.io.File("target/modern.png"));
        // GUI scale 2: the text covers (20, 20) to (20 + 2 * advance, 64) in window pixels.
        assertTrue(ClientSupport.bright(frame, 20, 20, 20 + (int) (2 * hello.advance()), 64) > 150);
        // This span starts 10 pixels past the end of "Hello", so only the CJK glyphs are counted.
        assertTrue(ClientSupport.bright(frame, 20 + (int) (2 * hello.advance()) + 10, 20, 20 + (int) (2 * layout.advance()), 64) > 150);
        // Nothing may be lit from 10 pixels past the whole layout out to x 600, which shows the
        // layout's advance covers all the ink.
        assertEquals(0, ClientSupport.bright(frame, 20 + (int) (2 * layout.advance()) + 10, 20, 600, 64));
    }

    @Test
    void programBindingFallsBackToGl20() {
        int program = GL20.glCreateProgram();
        GL20.glLinkProgram(program);
        OptionalGlProgramBinding.useProgram(program);
        assertEquals(program, GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
        OptionalGlProgramBinding.useProgram(0);
        // After unbinding with 0, preserveExternalProgram must return the shared NOOP scope.
        assertSame(OptionalGlProgramBinding.ExternalProgramScope.NOOP, OptionalGlProgramBinding.preserveExternalProgram());
    }
}
