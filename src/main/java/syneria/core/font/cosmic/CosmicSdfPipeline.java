/*
 * Wraps each draw of atlas quads in a fixed call order. begin() compiles the program once and
 * saves the caller's GL state in a State. setUniforms sets colour and edge softness. beginBatch,
 * addQuad and endBatch fill and flush the shared tessellator buffer while timing it. Closing the
 * State restores what begin changed. The program handle, uniform locations and batchStart are
 * static and shared by every draw.
 */
package syneria.core.font.cosmic;

import syneria.SyneRia;
import syneria.core.font.support.FontRenderPerfStats;
import syneria.core.font.support.OptionalGlProgramBinding;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;

/**
 * Draws quads of the SDF atlas through a small GLSL program: coverage is a smoothstep around the
 * field's edge value, written as premultiplied colour. Render thread only.
 */
final class CosmicSdfPipeline {
    private static final String VERTEX = "#version 120\n"
            + "void main() {\n"
            + "    gl_TexCoord[0] = gl_MultiTexCoord0;\n"
            + "    gl_Position = ftransform();\n"
            + "}\n";
    /**
     * Reads the field from the texture's alpha, where 0.5 sits at the generator's edge byte 128
     * (128/255 is about 0.502). With softness 0.1, a sample of 0.55 gives smoothstep(0.4, 0.6,
     * 0.55) = 0.84375, which is then multiplied by tint.a. The colour is multiplied by coverage to
     * suit the ONE, ONE_MINUS_SRC_ALPHA blend.
     */
    private static final String FRAGMENT = "#version 120\n"
            + "uniform sampler2D atlas;\n"
            + "uniform vec4 tint;\n"
            + "uniform float softness;\n"
            + "void main() {\n"
            + "    float distance = texture2D(atlas, gl_TexCoord[0].st).a;\n"
            + "    float coverage = smoothstep(0.5 - softness, 0.5 + softness, distance) * tint.a;\n"
            + "    gl_FragColor = vec4(tint.rgb * coverage, coverage);\n"
            + "}\n";

    /** 0 until first use, -1 when shaders are unavailable. */
    private static int program;
    /**
     * Looked up once when the program links. A value of -1, meaning the linker dropped the
     * uniform, makes the glUniform calls ignore the write.
     */
    private static int tintLocation;
    private static int softnessLocation;
    /**
     * Set by beginBatch and read by endBatch. Batches must not nest, or the outer one's start time
     * is overwritten.
     */
    private static long batchStart;

    private CosmicSdfPipeline() {
    }

    /** Binds the program; a NOOP state when it cannot be had. */
    static State begin() {
        if (!ensureProgram()) {
            return State.NOOP;
        }
        // The State is built before useProgram so it records the caller's program, blend function
        // and enables, not this program's.
        OptionalGlProgramBinding.ExternalProgramScope external = OptionalGlProgramBinding.preserveExternalProgram();
        State state = new State(external);
        OptionalGlProgramBinding.useProgram(program);
        // The sampler reads texture unit 0, so the atlas must be bound there when quads are drawn.
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "atlas"), 0);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        return state;
    }

    /**
     * The tint argument lands in tint.a and scales coverage. All five values go to whichever
     * program is current, so this belongs after a non-NOOP begin.
     */
    static void setUniforms(float red, float green, float blue, float tint, float softness) {
        GL20.glUniform4f(tintLocation, red, green, blue, tint);
        GL20.glUniform1f(softnessLocation, softness);
    }

    static BufferBuilder beginBatch() {
        batchStart = System.nanoTime();
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
        return buffer;
    }

    static void addQuad(BufferBuilder buffer, float x, float y, float width, float height,
                        float u1, float v1, float u2, float v2) {
        // Corners go (x, y), (x, y + height), (x + width, y + height), (x + width, y). u1/v1 map
        // to x/y and u2/v2 to the far edges, with z at 0.
        buffer.func_181662_b(x, y, 0.0D).func_187315_a(u1, v1).func_181675_d();
        buffer.func_181662_b(x, y + height, 0.0D).func_187315_a(u1, v2).func_181675_d();
        buffer.func_181662_b(x + width, y + height, 0.0D).func_187315_a(u2, v2).func_181675_d();
        buffer.func_181662_b(x + width, y, 0.0D).func_187315_a(u2, v1).func_181675_d();
    }

    static void endBatch() {
        // The recorded time runs from beginBatch, so vertex filling is included along with the
        // flush.
        Tessellator.func_178181_a().func_78381_a();
        FontRenderPerfStats.recordSdfDraw(System.nanoTime() - batchStart);
    }

    private static boolean ensureProgram() {
        if (program != 0) {
            return program > 0;
        }
        // Set before any GL call, so every failure is final, including a missing OpenGL 2.0
        // capability. Later calls return false without retrying or logging again.
        program = -1;
        try {
            if (!GLContext.getCapabilities().OpenGL20) {
                return false;
            }
            int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
            int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
            int linked = GL20.glCreateProgram();
            GL20.glAttachShader(linked, vertex);
            GL20.glAttachShader(linked, fragment);
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                // A failed compile or link throws. The catch below then logs the info log, up to
                // 4096 characters, and program stays -1.
                throw new IllegalStateException(GL20.glGetProgramInfoLog(linked, 4096));
            }
            tintLocation = GL20.glGetUniformLocation(linked, "tint");
            softnessLocation = GL20.glGetUniformLocation(linked, "softness");
            program = linked;
            return true;
        } catch (Throwable error) {
            SyneRia.LOGGER.warn("Cosmic: SDF shader unavailable; cosmic text is not drawn", error);
            return false;
        }
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(GL20.glGetShaderInfoLog(shader, 4096));
        }
        return shader;
    }

    /**
     * The caller's program, blend state and texture enable, put back on close.
     */
    static final class State implements AutoCloseable {
        /**
         * Built without touching GL, since no scope means nothing is queried. Its close does
         * nothing.
         */
        static final State NOOP = new State(null);

        private final OptionalGlProgramBinding.ExternalProgramScope external;
        private final int previousProgram;
        private final boolean blend;
        private final boolean texture;
        private final int source;
        private final int destination;

        private State(OptionalGlProgramBinding.ExternalProgramScope external) {
            this.external = external;
            boolean live = external != null;
            this.previousProgram = live ? GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM) : 0;
            this.blend = live && GL11.glIsEnabled(GL11.GL_BLEND);
            this.texture = live && GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
            this.source = live ? GL11.glGetInteger(GL11.GL_BLEND_SRC) : 0;
            this.destination = live ? GL11.glGetInteger(GL11.GL_BLEND_DST) : 0;
        }

        boolean isNoop() {
            return external == null;
        }

        @Override
        public void close() {
            // Restores in this order: the caller's program, then the blend function, then turns
            // blend and texture off only if they were off before, since begin always turned them
            // on. The external scope closes last.
            if (external == null) {
                return;
            }
            OptionalGlProgramBinding.useProgram(previousProgram);
            GL11.glBlendFunc(source, destination);
            if (!blend) {
                GL11.glDisable(GL11.GL_BLEND);
            }
            if (!texture) {
                GL11.glDisable(GL11.GL_TEXTURE_2D);
            }
            external.close();
        }
    }
}
