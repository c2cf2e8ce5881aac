package net.minecraft.client.resources;

import java.io.Closeable;
import java.io.InputStream;

/** Stand-in for Minecraft's IResource. */
public interface IResource extends Closeable {
    InputStream func_110527_b();
}
