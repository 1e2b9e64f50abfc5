/*
 * Runnable pairing one handler entry with one event, so zzh can hand each handler call to that
 * handler's own Executor.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

final class zzi implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private zzi(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    public static Runnable zza(Map.Entry entry, Event event) {
        return new zzi(entry, event);
    }

    public final void run() {
        zzh.handleEvent(this.entry, this.event);
    }
}
