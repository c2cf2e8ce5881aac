package syneria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syneria.core.config.SyneriaConfig;

class SyneRiaTest {
    @TempDir
    Path gameDir;

    @Test
    void clientLoadsTheModAndItsSettings() throws Exception {
        Minecraft minecraft = ClientSupport.start(gameDir, "cacheOverlay.x=123", "font.size=11");
        assertInstanceOf(SyneRia.class, Main.mods().get(0));
        assertEquals(123, SyneriaConfig.cacheOverlayX());
        assertEquals(11.0F, SyneriaConfig.fontSize());
        Main.frame();
        assertEquals(gameDir.toFile().getAbsoluteFile(), minecraft.field_71412_D);
    }
}
