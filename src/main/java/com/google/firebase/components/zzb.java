/*
 * Wraps one object as a ComponentFactory whose create ignores the container and hands back that
 * same object on each call.
 */
package com.google.firebase.components;

final class zzb implements ComponentFactory {
    private final Object value;

    private zzb(Object value) {
        this.value = value;
    }

    public static ComponentFactory zza(Object value) {
        return new zzb(value);
    }

    public final Object create(ComponentContainer componentContainer) {
        return this.value;
    }
}
