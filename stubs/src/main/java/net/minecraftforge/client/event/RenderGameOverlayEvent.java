package net.minecraftforge.client.event;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Stand-in for Forge's RenderGameOverlayEvent: posted while the HUD is drawn. */
public class RenderGameOverlayEvent extends Event {
    private final ScaledResolution resolution;
    private final ElementType type;

    public RenderGameOverlayEvent(ScaledResolution resolution, ElementType type) {
        this.resolution = resolution;
        this.type = type;
    }

    public ScaledResolution getResolution() { return resolution; }
    public ElementType getType() { return type; }

    public enum ElementType {
        /**
         * Forge lists each HUD element here, and this stub has only ALL.
         */
        ALL
    }

    public static class Post extends RenderGameOverlayEvent {
        public Post(ScaledResolution resolution, ElementType type) {
            super(resolution, type);
        }
    }
}
