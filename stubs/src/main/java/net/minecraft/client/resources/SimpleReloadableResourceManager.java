package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/**
 * Stand-in for Minecraft's resource manager: resources are read from the classpath at
 * assets/&lt;domain&gt;/&lt;path&gt;, and a reload runs every registered listener in order.
 */
public class SimpleReloadableResourceManager implements IReloadableResourceManager {
    private final List<IResourceManagerReloadListener> listeners = new ArrayList<>();

    @Override
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        // Reads only the classpath, while Minecraft's manager looks the location up in each loaded
        // resource pack.
        String path = "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
        InputStream input = SimpleReloadableResourceManager.class.getClassLoader().getResourceAsStream(path);
        if (input == null) {
            throw new FileNotFoundException(location.toString());
        }
        return new IResource() {
            @Override
            public InputStream func_110527_b() {
                return input;
            }

            @Override
            public void close() throws IOException {
                input.close();
            }
        };
    }

    @Override
    public void func_110542_a(IResourceManagerReloadListener listener) {
        listeners.add(listener);
        listener.func_110549_a(this);
    }

    public void func_110541_a() {
        for (IResourceManagerReloadListener listener : new ArrayList<>(listeners)) {
            listener.func_110549_a(this);
        }
    }
}
