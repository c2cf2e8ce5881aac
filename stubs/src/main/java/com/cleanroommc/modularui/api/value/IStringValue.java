package com.cleanroommc.modularui.api.value;

/** Stand-in for ModularUI's IStringValue: a value read and written as text. */
public interface IStringValue<T> {
    String getStringValue();

    void setStringValue(String value);
}
