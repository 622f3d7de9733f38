/*
 * Makes threads named with a fixed prefix and a per-factory counter, so an executor's threads can
 * be told apart.
 */
package com.welbenex.thriftserver;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after the server and a running count: main-1, main-2, ...
 */
public class NThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger(0);

    public NThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet numbers from 1 and gives distinct numbers even when threads call at
        // once.
        return new Thread(r, this.name + "-" + this.count.incrementAndGet());
    }
}
