package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for Minecraft's I18n: keys from assets/&lt;domain&gt;/lang/en_us.lang on the classpath, the
 * domain being the key's first part; the key itself when no file holds it.
 */
public class I18n {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();
    private static final Set<String> DOMAINS = new HashSet<>();

    public static synchronized String func_135052_a(String key, Object... arguments) {
        String domain = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        if (DOMAINS.add(domain)) {
            load(domain);
        }
        String pattern = TRANSLATIONS.get(key);
        if (pattern == null) {
            return key;
        }
        try {
            return String.format(pattern, arguments);
        } catch (IllegalFormatException error) {
            return "Format error: " + pattern;
        }
    }

    private static void load(String domain) {
        try (InputStream input = I18n.class.getClassLoader()
                .getResourceAsStream("assets/" + domain + "/lang/en_us.lang")) {
            if (input == null) {
                return;
            }
            Properties lines = new Properties();
            // Properties also splits at ':' or whitespace and reads backslash escapes, while
            // Minecraft's lang loader splits each line at its first '='.
            lines.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            for (String entry : lines.stringPropertyNames()) {
                TRANSLATIONS.put(entry, lines.getProperty(entry));
            }
        } catch (IOException ignored) {
        }
    }
}
