/*
 * Memoizing Provider: the first get runs the factory through a zzk provider under double-checked
 * locking, stores the result in a volatile field and drops the provider so the factory and
 * container are released. The private UNINITIALIZED sentinel, not null, marks the empty state, so
 * a null result is cached too.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzj<T> implements Provider<T> {
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider<T> provider;

    zzj(ComponentFactory<T> componentFactory, ComponentContainer componentContainer) {
        this.provider = zzk.zza(componentFactory, componentContainer);
    }

    static Object createInstance(ComponentFactory componentFactory, ComponentContainer componentContainer) {
        return componentFactory.create(componentContainer);
    }

    public final T get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = this.provider.get();
                    this.instance = result;
                    this.provider = null;
                }
            }
        }
        return (T) result;
    }
}
