package net.minecraftforge.fml.common.eventhandler;

/** Stand-in for Forge's Event: the base of every posted event, cancelable where it says so. */
public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        // Fixed false here, so only a subclass that overrides this can be canceled; Forge reads
        // the @Cancelable annotation instead.
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Attempted to cancel an uncancelable event");
        }
        this.canceled = canceled;
    }
}
