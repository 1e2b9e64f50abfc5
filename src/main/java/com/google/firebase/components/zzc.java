package com.google.firebase.components;

final class zzc implements ComponentFactory {
    private final Object zza;

    private zzc(Object obj) {
        this.zza = obj;
    }

    public static ComponentFactory zza(Object obj) {
        return new zzc(obj);
    }

    public final Object create(ComponentContainer componentContainer) {
        return this.zza;
    }
}
