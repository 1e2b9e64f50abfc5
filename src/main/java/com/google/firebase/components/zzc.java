/*
 * Adapts a single stored object into a ComponentFactory; create disregards the container argument
 * and returns the stored object every time.
 */
package com.google.firebase.components;

final class zzc implements ComponentFactory {
    private final Object value;

    private zzc(Object value) {
        this.value = value;
    }

    public static ComponentFactory zza(Object value) {
        return new zzc(value);
    }

    public final Object create(ComponentContainer componentContainer) {
        return this.value;
    }
}
