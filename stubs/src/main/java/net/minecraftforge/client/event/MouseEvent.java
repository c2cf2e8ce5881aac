package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

/** Stand-in for Forge's MouseEvent: one LWJGL mouse event, in window pixels (y from the bottom). */
public class MouseEvent extends Event {
    /**
     * Forge's MouseEvent also carries movement, wheel and time, and this stub has none.
     */
    private final int x;
    private final int y;
    private final int button;
    private final boolean buttonstate;

    public MouseEvent(int x, int y, int button, boolean buttonstate) {
        this.x = x;
        this.y = y;
        this.button = button;
        this.buttonstate = buttonstate;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getButton() { return button; }
    public boolean isButtonstate() { return buttonstate; }
}
