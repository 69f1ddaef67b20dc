/*
 * Keeps a registry of remote binder interfaces keyed by an identifier and drops each entry
 * automatically when its remote process dies. register stores the interface together with a
 * DeathRecipient that is linked to the binder. When the binder dies, that recipient calls
 * unregister for its key. Both maps are changed only under the instance lock, so an interface and
 * its recipient are added and removed together.
 */
package com.norletor.appsmanager.utils;

import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class BaseIBinderManager<K> {

    private final Map<K, IInterface> interfaces;
    private final Map<K, DeathRecipient> deathRecipients;

    /**
     * True gives HashMap, which matches keys by equals; false gives IdentityHashMap, which matches
     * keys only by reference.
     */
    public BaseIBinderManager(boolean fastIntMap) {
        if (fastIntMap) {
            interfaces = new HashMap<>();
            deathRecipients = new HashMap<>();
        } else {
            interfaces = new IdentityHashMap<>();
            deathRecipients = new IdentityHashMap<>();
        }
    }

    public void register(K identifier, IInterface binder) {
        // The DeathRecipient constructor links itself to the binder right away, so this runs
        // outside the lock.
        DeathRecipient deathRecipient = new DeathRecipient<K>(identifier, binder.asBinder()) {
            @Override
            public void binderDied(K identifier) {
                BaseIBinderManager.this.unregister(identifier);
            }
        };
        DeathRecipient old;
        synchronized (this) {
            interfaces.put(identifier, binder);
            old = deathRecipients.put(identifier, deathRecipient);
        }
        // A previous recipient for the same key is unlinked, so a death of the replaced binder
        // cannot remove the new entry.
        unlink(old);
    }

    public synchronized void unregister(K identifier) {
        interfaces.remove(identifier);
        unlink(deathRecipients.remove(identifier));
    }

    /**
     * Does a linear scan matching on the underlying IBinder and returns the first matching key, or
     * null if none matches.
     */
    public synchronized K unregister(IInterface binder) {
        IBinder iBinder = binder.asBinder();
        for (Map.Entry<K, IInterface> entry : interfaces.entrySet()) {
            IInterface listener = entry.getValue();
            if (listener != null && iBinder.equals(listener.asBinder())) {
                K identifier = entry.getKey();
                unregister(identifier);
                // Returning right after removing the entry means the iterator is never advanced on
                // a modified map.
                return identifier;
            }
        }
        return null;
    }

    public synchronized void unregisterAll() {
        interfaces.clear();
        for (Map.Entry<K, DeathRecipient> entry : deathRecipients.entrySet()) {
            unlink(entry.getValue());
        }
        deathRecipients.clear();
    }

    public synchronized IInterface getInterface(K identifier) {
        return interfaces.get(identifier);
    }

    public synchronized Collection<IInterface> getAllInterfaces() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(interfaces.values());
    }

    private void unlink(DeathRecipient recipient) {
        if (recipient != null) {
            recipient.unlink();
        }
    }
}
