/*
 * Subscribers are held in a list guarded by this object's lock, and post sends each event to
 * dispatch on the main thread. Dispatch copies the live subscribers while holding the lock,
 * removing cleared references as it goes. It then calls their handler methods by reflection
 * outside the lock, so a handler may register or unregister without disturbing the loop.
 */
package com.belrazo.binder.ui.eventbus;

import android.os.Handler;
import android.os.Looper;

import app.util.MethodFlag;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide event bus. A registered object receives every posted event whose type fits
 * the one parameter of its @MethodFlag methods, until it unregisters; delivery happens on the
 * main thread.
 */
public class BusProvider {

    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final BusProvider BUS = new BusProvider();

    /**
     * Weak references let a subscriber be collected without unregistering; dispatch removes the
     * cleared entries. Guarded by this.
     */
    private final List<WeakReference<Object>> subscribers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BusProvider() {
    }

    public static BusProvider getInstance() {
        return BUS;
    }

    public synchronized void register(Object subscriber) {
        for (WeakReference<Object> ref : subscribers) {
            // Compared by identity, so registering the same object twice keeps a single entry.
            if (ref.get() == subscriber) {
                return;
            }
        }
        subscribers.add(new WeakReference<>(subscriber));
    }

    public synchronized void unregister(Object subscriber) {
        // Walks backwards so that removing index i doesn't skip the element after it.
        for (int i = subscribers.size() - 1; i >= 0; i--) {
            if (subscribers.get(i).get() == subscriber) {
                subscribers.remove(i);
            }
        }
    }

    public void post(final Object event) {
        // Off the main thread the event is queued on the main looper; on it, delivery finishes
        // before post returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(event);
                }
            });
        } else {
            dispatch(event);
        }
    }

    private void dispatch(Object event) {
        List<Object> targets = new ArrayList<>();
        synchronized (this) {
            for (int i = subscribers.size() - 1; i >= 0; i--) {
                Object s = subscribers.get(i).get();
                if (s == null) {
                    subscribers.remove(i);
                } else {
                    // Inserting at the front undoes the backward walk: with subscribers [A, B, C]
                    // the walk visits C, B, A and targets ends as [A, B, C], in registration
                    // order.
                    targets.add(0, s);
                }
            }
        }
        for (Object target : targets) {
            // getMethods lists public methods only, inherited ones included, so a non-public
            // annotated method never receives events; a handler whose parameter is Object matches
            // every event.
            for (Method m : target.getClass().getMethods()) {
                if (m.isAnnotationPresent(MethodFlag.class) && m.getParameterTypes().length == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(target, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        // A handler's own exception is rethrown with the reflection wrapper
                        // removed, and delivery of this event to the remaining targets stops.
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
    }
}
