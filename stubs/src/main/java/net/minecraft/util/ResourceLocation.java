package net.minecraft.util;

import java.util.Locale;

/** Stand-in for Minecraft's ResourceLocation: a lower-case domain and path. */
public class ResourceLocation {
    private final String domain;
    private final String path;

    public ResourceLocation(String domain, String path) {
        // An empty domain, including one from a leading colon, stays empty here, while Minecraft
        // 1.12.2 uses minecraft instead.
        this.domain = domain.toLowerCase(Locale.ROOT);
        this.path = path.toLowerCase(Locale.ROOT);
    }

    public ResourceLocation(String location) {
        this(location.contains(":") ? location.substring(0, location.indexOf(':')) : "minecraft",
                location.substring(location.indexOf(':') + 1));
    }

    public String func_110624_b() { return domain; }
    public String func_110623_a() { return path; }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location
                && domain.equals(location.domain) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * domain.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return domain + ":" + path;
    }
}
