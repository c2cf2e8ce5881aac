/*
 * One end-to-end test starts the client in a fresh directory with two settings. It then checks
 * that the mod is loaded first, that both settings are read back, that two handlers are on the
 * Forge event bus and that a text renderer exists. After one frame it checks the game directory.
 */
package syneria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syneria.client.CosmicCacheOverlayRenderer;
import syneria.client.SignPasteHandler;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.FontManager;

class SyneRiaTest {
    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so every start begins
     * without earlier config.
     */
    @TempDir
    Path gameDir;

    @Test
    void clientLoadsTheModAndItsSettings() throws Exception {
        // Each setting string becomes one line of the properties file.
        Minecraft minecraft = ClientSupport.start(gameDir, "cacheOverlay.x=123", "font.size=11");
        assertInstanceOf(SyneRia.class, Main.mods().get(0));
        assertEquals(123, SyneriaConfig.cacheOverlayX());
        // The size is read back as a float, and the float overload of assertEquals compares it
        // exactly.
        assertEquals(11.0F, SyneriaConfig.fontSize());
        assertTrue(MinecraftForge.EVENT_BUS.isRegistered(CosmicCacheOverlayRenderer.class));
        assertTrue(MinecraftForge.EVENT_BUS.isRegistered(SignPasteHandler.class));
        assertNotNull(FontManager.INSTANCE.getCosmicTextRenderer());
        Main.frame();
        // Both sides are absolute Files, so the comparison does not depend on how the temporary
        // path was written.
        assertEquals(gameDir.toFile().getAbsoluteFile(), minecraft.field_71412_D);
    }
}
