/*
 * Two gates let a controlling thread step run one cycle at a time: signalWork releases a cycle and
 * signalDone lets the next one begin. Any throwable, including an interrupt while waiting on a
 * gate, ends run and with it the thread.
 */
package de.valrovik.lib.timing;

import android.os.HandlerThread;

import java.util.concurrent.Semaphore;

/**
 * Runs cycles on its own thread, each waiting for signalWork, timing runCycle, reporting
 * through onCycleEnd, then waiting for signalDone before onCycleStart.
 */
public abstract class TimedLoopThread extends HandlerThread {
    private final Gate workGate = new Gate();
    private final Gate doneGate = new Gate();

    public TimedLoopThread(String name, int priority) {
        super(name, priority);
    }


    protected abstract void onCycleEnd(boolean result, long elapsedMs);


    protected abstract boolean runCycle();


    public void signalDone() {
        doneGate.open();
    }

    protected abstract void onCycleStart();


    public void signalWork() {
        workGate.open();
    }


    @Override
    public void run() {
        try {
            for (; ; ) {
                workGate.await();


                long before = System.nanoTime();
                boolean report = runCycle();

                // Converts the nanoTime difference to whole milliseconds by truncation: 2,700,000
                // ns gives 2 ms.
                before = System.nanoTime() - before;
                before /= 1000000L;
                onCycleEnd(report, before);


                doneGate.await();
                onCycleStart();
            }
        } catch (Throwable throwable) {
            return;
        }
    }


    private class Gate {
        private final Semaphore semaphore = new Semaphore(0);

        public void open() {
            semaphore.release();
        }


        /**
         * drainPermits takes every stored permit at once, so three opens before await let exactly
         * one pass; only with none stored does it block until the next open.
         */
        public void await() throws InterruptedException {
            if (semaphore.drainPermits() == 0) {
                semaphore.acquire();
            }
        }
    }
}
