package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzj<T> implements Provider<T> {
    private static final Object zza = new Object();
    private volatile Object zzb = zza;
    private volatile Provider<T> zzc;

    zzj(ComponentFactory<T> componentFactory, ComponentContainer componentContainer) {
        this.zzc = zzk.zza(componentFactory, componentContainer);
    }

    static Object access$26700(ComponentFactory componentFactory, ComponentContainer componentContainer) {
        return componentFactory.create(componentContainer);
    }

    public final T get() {
        Object obj = this.zzb;
        if (obj == zza) {
            synchronized (this) {
                obj = this.zzb;
                if (obj == zza) {
                    obj = this.zzc.get();
                    this.zzb = obj;
                    this.zzc = null;
                }
            }
        }
        return (T) obj;
    }
}
