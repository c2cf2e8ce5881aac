/*
 * Uploads a page mask into an OpenGL texture once, at construction, and leaves resource reloads
 * without effect. With R8_SWIZZLE the mask becomes a one-channel red texture whose swizzle makes
 * samples read as white with alpha taken from red; with any other format it is stored as a
 * GL_ALPHA texture.
 */
package syneria.core.font.compat;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.IResourceManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

final class CompatPageTexture extends AbstractTexture {
    private static final int GL_R8 = 0x8229;
    private static final int GL_RED = 0x1903;
    private static final int GL_TEXTURE_SWIZZLE_R = 0x8E42;
    private static final int GL_TEXTURE_SWIZZLE_G = 0x8E43;
    private static final int GL_TEXTURE_SWIZZLE_B = 0x8E44;
    private static final int GL_TEXTURE_SWIZZLE_A = 0x8E45;

    CompatPageTexture(byte[] mask, int side, boolean linear, CompatPageFormat format) {
        // The texture parameter and upload calls below act on the currently bound texture, so this
        // texture's own id must be bound first.
        GlStateManager.func_179144_i(func_110552_b());
        int filter = linear ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // The mask is expected to hold side*side bytes; a longer one makes put throw
        // BufferOverflowException.
        ByteBuffer buffer = BufferUtils.createByteBuffer(side * side);
        buffer.put(mask);
        // Flip rewinds to position zero with the limit at the bytes written, so GL reads the mask
        // from its start.
        buffer.flip();
        if (format == CompatPageFormat.R8_SWIZZLE) {
            // Single-byte rows need not be a multiple of 4 bytes long; the finally block puts back
            // 4, the GL default, even if the upload throws.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            try {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL_R8, side, side, 0,
                        GL_RED, GL11.GL_UNSIGNED_BYTE, buffer);
            } finally {
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            }
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_R, GL11.GL_ONE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_G, GL11.GL_ONE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_B, GL11.GL_ONE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL_TEXTURE_SWIZZLE_A, GL_RED);
        } else {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_ALPHA, side, side, 0,
                    GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE, buffer);
        }
    }

    @Override
    public void func_110551_a(IResourceManager resourceManager) throws IOException {
        // Данные загружаются в конструкторе; ресурсы не нужны.
    }
}
