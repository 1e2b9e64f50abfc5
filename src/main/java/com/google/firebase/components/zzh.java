/*
 * Type-keyed event bus: subscribers register an EventHandler and an Executor per event class, and
 * publish runs each matching handler on its own Executor through a zzi Runnable. Until zza is
 * called, published events are held in pendingEvents; zza drains them once and switches the bus to
 * immediate dispatch. Lookup uses the exact class from event.getType(), so handlers registered for
 * a supertype are not reached. The outer map is guarded by this object's lock, while each inner
 * ConcurrentHashMap lets publish iterate outside the lock.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {
    private final Executor defaultExecutor;
    /**
     * Non-null means events are still being buffered; zza sets it to null for good.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();

    zzh(Executor executor) {
        this.defaultExecutor = executor;
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // Dispatch happens outside the lock, so a handler registered or removed meanwhile may or
        // may not see this event.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(zzi.zza(entry, event));
        }
    }

    static void handleEvent(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> map = this.handlerMap.get(event.getType());
        return map == null ? Collections.emptySet() : map.entrySet();
    }

    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        if (!this.handlerMap.containsKey(cls)) {
            this.handlerMap.put(cls, new ConcurrentHashMap<>());
        }
        // Subscribing the same handler again for a class replaces its Executor rather than adding
        // a second entry.
        this.handlerMap.get(cls).put((EventHandler<Object>) eventHandler, executor);
    }

    public <T> void subscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        subscribe(cls, this.defaultExecutor, eventHandler);
    }

    public synchronized <T> void unsubscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        if (!this.handlerMap.containsKey(cls)) {
            return;
        }
        ConcurrentHashMap<EventHandler<Object>, Executor> map = this.handlerMap.get(cls);
        map.remove(eventHandler);
        // Dropping empty inner maps keeps containsKey meaning that at least one handler is
        // registered.
        if (map.isEmpty()) {
            this.handlerMap.remove(cls);
        }
    }

    /**
     * Swaps the queue out under the lock, then publishes outside it; because pendingEvents is now
     * null each publish dispatches directly, and later calls find nothing to drain. Events
     * published by other threads during the drain may run before queued ones.
     */
    final void zza() {
        Queue<Event<?>> queue;
        synchronized (this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                queue = null;
            }
        }
        if (queue != null) {
            Iterator<Event<?>> it = queue.iterator();
            while (it.hasNext()) {
                publish(it.next());
            }
        }
    }
}
