/*
 * Adapter that lets a ModularUI text field read and write a string held elsewhere. Every read and
 * write goes through the supplied getter and setter, and the adapter keeps no value of its own.
 */
package syneria.client.gui.component.base;

import com.cleanroommc.modularui.api.value.IStringValue;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A text value read from and written to its owner through a getter and a setter.
 */
public final class NfrStringValue implements IStringValue<String> {
    private final Supplier<String> getter;
    private final Consumer<String> setter;

    public NfrStringValue(Supplier<String> getter, Consumer<String> setter) {
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public String getStringValue() {
        return getter.get();
    }

    @Override
    public void setStringValue(String value) {
        setter.accept(value);
    }
}
