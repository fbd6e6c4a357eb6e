package com.netease.nrtc.base.pool;

import java.util.ArrayDeque;

/**
 * A pool of reusable objects. {@link #acquire} hands back a released object reset for the hint,
 * or a new one; {@link #release} keeps up to the pool's capacity for reuse.
 */
public abstract class ObjectPool<T> {
    private final ArrayDeque<T> free = new ArrayDeque<>();
    private final int capacity;

    protected ObjectPool(int capacity) {
        this.capacity = capacity;
    }

    /** Makes a new object for {@code hint}. */
    protected abstract T create(Object hint);

    /** Readies a reused object for {@code hint}. */
    protected abstract void reset(T obj, Object hint);

    public final T acquire(Object hint) {
        T obj;
        // Only the deque is locked; create and reset run outside the lock and may run on several
        // threads at once.
        synchronized (free) {
            obj = free.poll();
        }
        if (obj == null) {
            return create(hint);
        }
        reset(obj, hint);
        return obj;
    }

    public final void release(T obj) {
        if (obj == null) {
            return;
        }
        synchronized (free) {
            // Objects beyond capacity are left to the garbage collector; a capacity of 0 or less
            // keeps none.
            if (free.size() < capacity) {
                free.push(obj);
            }
        }
    }
}
