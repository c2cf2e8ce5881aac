/*
 * Client-only mod entry point. Pre-initialisation loads the settings file from the mod
 * configuration directory. Initialisation then registers the cache overlay renderer and the sign
 * paste handler on the Forge event bus, and adds the font manager as a reload listener of the
 * game's resource manager. Settings are loaded in the earlier phase, so everything registered
 * later can already read them.
 */
package syneria;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import syneria.client.CosmicCacheOverlayRenderer;
import syneria.client.SignPasteHandler;
import syneria.core.config.SyneriaConfig;
import syneria.core.font.FontManager;

@Mod(modid = Tags.MOD_ID, name = Tags.MOD_NAME, version = Tags.VERSION, clientSideOnly = true,
        guiFactory = "syneria.client.gui.NfrGuiFactory")
public class SyneRia {
    /**
     * One logger named by the mod id, also used by the settings class for its read and write
     * warnings.
     */
    public static final Logger LOGGER = LogManager.getLogger(Tags.MOD_ID);

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        File settings = new File(event.getModConfigurationDirectory(), "syneria.properties");
        SyneriaConfig.load(settings);
        LOGGER.info("{} {} starting; settings from {}", Tags.MOD_NAME, Tags.VERSION, settings);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        MinecraftForge.EVENT_BUS.register(new CosmicCacheOverlayRenderer());
        MinecraftForge.EVENT_BUS.register(new SignPasteHandler());
        ((IReloadableResourceManager) Minecraft.func_71410_x().func_110442_L()).func_110542_a(FontManager.INSTANCE);
    }
}
