package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.settings.GameSettings;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.IModGuiFactory;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for the Minecraft 1.12.2 client main with Forge's mod loading: it opens an LWJGL window,
 * creates the Minecraft stand-in, loads the mod classes, fires their FML pre-init and init events,
 * reloads resources, then runs frames: the scheduled tasks, mouse input as MouseEvent, F3 for the
 * debug screen, the --text lines, RenderGameOverlayEvent.Post of type ALL and the open screen.
 *
 * <p>Arguments: --gameDir DIR, --mod CLASS (repeatable), --text LINE (repeatable), --width W,
 * --height H, --guiScale N, --config (opens the first mod's config screen), --frames N and
 * --screenshot FILE (stop after N frames and save the last as PNG). It runs at most 60 frames a
 * second.</p>
 */
public class Main {
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static final List<Object> MODS = new ArrayList<>();
    private static final List<String> TEXT = new ArrayList<>();
    private static Minecraft minecraft;
    private static long fpsStart = System.currentTimeMillis();
    private static int fpsFrames;

    public static void main(String[] args) throws Exception {
        int frames = Integer.parseInt(option(args, "--frames", "0"));
        String screenshot = option(args, "--screenshot", null);
        start(args);
        for (int frame = 1; !Display.isCloseRequested() && (frames <= 0 || frame <= frames); frame++) {
            render();
            if (frame == frames && screenshot != null) {
                screenshot(new File(screenshot));
                LOGGER.info("Saved screenshot {}", screenshot);
            }
            Display.update();
            Display.sync(60);
            countFrame();
        }
        Display.destroy();
        System.exit(0);
    }

    /** Opens the window, creates the game and loads the mods named by --mod. */
    public static Minecraft start(String... args) throws Exception {
        int width = Integer.parseInt(option(args, "--width", "854"));
        int height = Integer.parseInt(option(args, "--height", "480"));
        File gameDir = new File(option(args, "--gameDir", ".")).getAbsoluteFile();
        if (!Display.isCreated()) {
            Display.setDisplayMode(new DisplayMode(width, height));
            Display.setTitle("Minecraft 1.12.2");
            Display.create();
        }
        minecraft = new Minecraft(gameDir, Display.getWidth(), Display.getHeight());
        minecraft.field_71474_y.field_74335_Z = Integer.parseInt(option(args, "--guiScale", "0"));
        TEXT.clear();
        MODS.clear();
        List<Object> mods = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--text".equals(args[i])) {
                TEXT.add(args[++i]);
            } else if ("--mod".equals(args[i])) {
                // Mods come only from the classes named by --mod here, while Forge finds @Mod
                // classes by scanning the mods folder and the classpath.
                Class<?> type = Class.forName(args[++i]);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null) {
                    throw new IllegalArgumentException(type.getName() + " is not a @Mod class");
                }
                LOGGER.info("Loading mod {} ({}) {}", mod.modid(), mod.name(), mod.version());
                mods.add(type.getDeclaredConstructor().newInstance());
            }
        }
        File configDir = new File(gameDir, "config");
        fire(mods, new FMLPreInitializationEvent(configDir));
        fire(mods, new FMLInitializationEvent());
        MODS.addAll(mods);
        minecraft.func_110436_a();
        if (contains(args, "--config") && !mods.isEmpty()) {
            String factoryName = mods.get(0).getClass().getAnnotation(Mod.class).guiFactory();
            IModGuiFactory factory = (IModGuiFactory) Class.forName(factoryName).getDeclaredConstructor().newInstance();
            factory.initialize(minecraft);
            minecraft.func_147108_a(factory.createConfigGui(null));
        }
        return minecraft;
    }

    public static List<Object> mods() {
        return MODS;
    }

    /** One frame of the game loop. */
    public static void frame() throws Exception {
        render();
        Display.update();
        countFrame();
    }

    /** A frame up to the buffer swap: tasks, input, then drawing. */
    public static void render() throws Exception {
        minecraft.runScheduledTasks();
        if (Display.wasResized()) {
            minecraft.field_71443_c = Display.getWidth();
            minecraft.field_71440_d = Display.getHeight();
        }
        while (Mouse.next()) {
            MouseEvent event = new MouseEvent(Mouse.getEventX(), Mouse.getEventY(), Mouse.getEventButton(),
                    Mouse.getEventButtonState());
            if (!MinecraftForge.EVENT_BUS.post(event) && minecraft.field_71462_r != null) {
                minecraft.field_71462_r.func_146274_d();
            }
        }
        while (Keyboard.next()) {
            GameSettings settings = minecraft.field_71474_y;
            if (Keyboard.getEventKeyState() && Keyboard.getEventKey() == Keyboard.KEY_F3) {
                settings.field_74330_P = !settings.field_74330_P;
            } else if (minecraft.field_71462_r != null
                    && !MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.KeyboardInputEvent.Pre(minecraft.field_71462_r))) {
                minecraft.field_71462_r.func_146282_l();
            }
        }
        ScaledResolution resolution = new ScaledResolution(minecraft);
        GL11.glViewport(0, 0, minecraft.field_71443_c, minecraft.field_71440_d);
        GL11.glClearColor(0.12F, 0.14F, 0.18F, 1.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0.0D, resolution.func_78326_a(), resolution.func_78328_b(), 0.0D, 1000.0D, 3000.0D);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glTranslatef(0.0F, 0.0F, -2000.0F);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_ALPHA_TEST);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.1F);
        for (int line = 0; line < TEXT.size(); line++) {
            minecraft.field_71466_p.func_175063_a(TEXT.get(line), 4.0F, 4.0F + line * 12.0F, 0xFFFFFF);
        }
        // Only this single Post of type ALL is sent here, while Forge's HUD also sends Pre events
        // and an event for each element.
        MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(resolution, RenderGameOverlayEvent.ElementType.ALL));
        if (minecraft.field_71462_r != null) {
            int mouseX = Mouse.getX() * resolution.func_78326_a() / minecraft.field_71443_c;
            int mouseY = resolution.func_78328_b() - Mouse.getY() * resolution.func_78328_b() / minecraft.field_71440_d - 1;
            // Partial ticks are always 0 here, where Minecraft passes the partial tick of the
            // frame.
            minecraft.field_71462_r.func_73863_a(mouseX, mouseY, 0.0F);
        }
    }

    private static void countFrame() {
        fpsFrames++;
        long now = System.currentTimeMillis();
        if (now - fpsStart >= 1000L) {
            Minecraft.setDebugFps(fpsFrames);
            fpsFrames = 0;
            fpsStart = now;
        }
    }

    /** Reads back the frame drawn so far (before the swap) and saves it as a PNG when a file is given. */
    public static BufferedImage screenshot(File file) throws Exception {
        int width = minecraft.field_71443_c;
        int height = minecraft.field_71440_d;
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glReadBuffer(GL11.GL_BACK);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int offset = ((height - 1 - y) * width + x) * 4;
                image.setRGB(x, y, (pixels.get(offset) & 255) << 16 | (pixels.get(offset + 1) & 255) << 8
                        | pixels.get(offset + 2) & 255);
            }
        }
        if (file != null) {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            ImageIO.write(image, "png", file);
        }
        return image;
    }

    private static void fire(List<Object> mods, Object event) throws Exception {
        for (Object mod : mods) {
            // getMethods finds only public handlers, while Forge's mod container also calls
            // non-public @EventHandler methods.
            for (Method method : mod.getClass().getMethods()) {
                if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(mod, event);
                }
            }
        }
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (name.equals(args[i])) {
                return args[i + 1];
            }
        }
        return fallback;
    }

    private static boolean contains(String[] args, String name) {
        for (String arg : args) {
            if (name.equals(arg)) {
                return true;
            }
        }
        return false;
    }
}
