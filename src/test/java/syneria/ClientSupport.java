/*
 * Test helpers for end-to-end runs. start writes the mod's properties file and launches the client
 * in the given directory with the mod class named, returning the Minecraft instance. xdotool
 * drives the running window, and bright counts light pixels in a captured frame so that tests can
 * assert something was drawn.
 */
package syneria;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** Starts the stand-in client with the mod, as `mvn -Pclient` does, in a fresh game directory. */
public final class ClientSupport {
    private ClientSupport() {
    }

    /** settings: lines of config/syneria.properties written before the start. */
    public static Minecraft start(Path gameDir, String... settings) throws Exception {
        return start(List.of(), gameDir, settings);
    }

    /** arguments: more client arguments, such as the window size. */
    public static Minecraft start(List<String> arguments, Path gameDir, String... settings) throws Exception {
        File config = gameDir.resolve("config").toFile();
        // The result is ignored, so an existing config directory is fine.
        config.mkdirs();
        // Settings are joined by newlines with no trailing newline. With no settings, an empty
        // file replaces any earlier one.
        Files.write(new File(config, "syneria.properties").toPath(), String.join("\n", settings).getBytes("UTF-8"));
        // The game directory and the mod come first, and extra arguments follow. The list is
        // copied into an ArrayList because List.of cannot be appended to.
        List<String> all = new ArrayList<>(List.of("--gameDir", gameDir.toString(), "--mod", SyneRia.class.getName()));
        all.addAll(arguments);
        return Main.start(all.toArray(new String[0]));
    }

    /** Runs xdotool, which sends the game window keys and pointer events as a user would. */
    public static void xdotool(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(arguments));
        // Blocks until the tool exits and ignores its exit status. Its output goes to the test's
        // own streams.
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /** The pixels of a frame's box whose blue channel is brighter than 160. */
    public static int bright(BufferedImage frame, int left, int top, int right, int bottom) {
        // The box is half-open, so (0, 0, 10, 2) checks 20 pixels. Only the low byte of the ARGB
        // value is tested, so white and blue both count.
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if ((frame.getRGB(x, y) & 0xFF) > 160) {
                    count++;
                }
            }
        }
        return count;
    }
}
