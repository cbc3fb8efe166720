/*
 * Fans one interface call out to many listeners. Callers add listeners, then call methods on the
 * object fire() returns, and the proxy's handler replays each call, with the same arguments, on
 * every listener in the list.
 */
package com.brarato.musca.chess.puzzle.extended.eventsupport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of one interface and hands out a proxy of that interface. A call on the
 * proxy is passed to every registered listener, in the order they were added.
 *
 * @param <L> the listener interface
 */
public class EventListenerSupport<L> {

    /**
     * Copy-on-write, so a listener added while an event is being fired does not disturb it.
     */
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    private final L proxy;

    public EventListenerSupport(final Class<L> listenerInterface, final ClassLoader classLoader) {
        // The cast checks that the proxy implements L, and the given class loader must be able to
        // see listenerInterface.
        proxy = listenerInterface.cast(Proxy.newProxyInstance(classLoader,
                new Class[]{listenerInterface}, new ProxyInvocationHandler()));
    }

    public void addListener(final L listener) {
        listeners.add(listener);
    }

    /**
     * @return the proxy whose methods notify every listener
     */
    public L fire() {
        return proxy;
    }

    /**
     * Calls the method on each listener and returns null. An exception thrown by a listener stops
     * the loop and reaches the caller unwrapped.
     */
    private class ProxyInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke(final Object unusedProxy, final Method method, final Object[] args) throws Throwable {
            // Iterates over a snapshot, so a listener added during the loop is first called on the
            // next event.
            for (final L listener : listeners) {
                try {
                    method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            // Every call returns null whatever its declared return type, so listener methods are
            // expected to be void; a primitive return type would make the proxy throw
            // NullPointerException.
            return null;
        }
    }
}
