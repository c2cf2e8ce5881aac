package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

/**
 * Stand-in for Minecraft 1.12.2's client object, under its SRG names: game directory, settings,
 * font renderer, textures, resources, the open screen and the client thread's task queue. The
 * client main (net.minecraft.client.main.Main) creates it and runs its frames.
 */
public class Minecraft {
    private static Minecraft instance;
    private static int debugFps;

    public final File field_71412_D;
    public GameSettings field_71474_y = new GameSettings();
    public FontRenderer field_71466_p;
    public int field_71443_c;
    public int field_71440_d;
    public GuiScreen field_71462_r;
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> scheduledTasks = new ArrayDeque<>();
    private final SimpleReloadableResourceManager resourceManager = new SimpleReloadableResourceManager();
    private final TextureManager textureManager = new TextureManager(resourceManager);

    public Minecraft(File gameDir, int width, int height) {
        this.field_71412_D = gameDir;
        this.field_71443_c = width;
        this.field_71440_d = height;
        this.field_71466_p = new FontRenderer(field_71474_y, new ResourceLocation("textures/font/ascii.png"),
                textureManager, false);
        instance = this;
    }

    public static Minecraft func_71410_x() {
        return instance;
    }

    public static int func_175610_ah() {
        return debugFps;
    }

    public static void setDebugFps(int fps) {
        debugFps = fps;
    }

    public boolean func_152345_ab() {
        return Thread.currentThread() == clientThread;
    }

    /**
     * On the client thread the task runs at once, as in the game; from another thread it is queued
     * and runs at the start of a later frame.
     */
    public void func_152344_a(Runnable task) {
        if (func_152345_ab()) {
            task.run();
            return;
        }
        // Unlike the game's version, this returns no ListenableFuture for the task.
        synchronized (scheduledTasks) {
            scheduledTasks.add(task);
        }
    }

    /** Runs the tasks queued before this call; tasks they queue wait for the next frame. */
    public void runScheduledTasks() {
        int count;
        synchronized (scheduledTasks) {
            count = scheduledTasks.size();
        }
        for (int i = 0; i < count; i++) {
            Runnable task;
            synchronized (scheduledTasks) {
                task = scheduledTasks.poll();
            }
            // A task that throws stops this loop and leaves later tasks queued, whereas the game
            // logs the failure and goes on.
            task.run();
        }
    }

    public IReloadableResourceManager func_110442_L() {
        return resourceManager;
    }

    public void func_110436_a() {
        resourceManager.func_110541_a();
    }

    public TextureManager func_110434_K() {
        return textureManager;
    }

    public void func_147108_a(GuiScreen screen) {
        // The game also tells the old screen it closed and, given null with no world, opens the
        // main menu.
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution resolution = new ScaledResolution(this);
            screen.func_146280_a(this, resolution.func_78326_a(), resolution.func_78328_b());
        }
    }
}
