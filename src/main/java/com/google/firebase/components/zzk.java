/*
 * Provider whose get calls the factory's create with the container every time, through
 * zzj.createInstance, with no caching; zzj wraps one of these to turn it into a single lazily
 * created instance.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzk implements Provider {
    private final ComponentFactory componentFactory;
    private final ComponentContainer componentContainer;

    private zzk(ComponentFactory componentFactory, ComponentContainer componentContainer) {
        this.componentFactory = componentFactory;
        this.componentContainer = componentContainer;
    }

    public static Provider zza(ComponentFactory componentFactory, ComponentContainer componentContainer) {
        return new zzk(componentFactory, componentContainer);
    }

    public final Object get() {
        return zzj.createInstance(this.componentFactory, this.componentContainer);
    }
}
