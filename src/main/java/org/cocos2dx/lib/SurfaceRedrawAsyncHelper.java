package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A redraw-asynchronous commit queue. Used to commit redraws in order.
 *
 * This commit queue is atomic -- commits in an order identical to the order the
 * tokens are handed out.
 *
 * Usage:
 *
 * <pre>
 *   val x = redrawQueue.register(runnable);
 *
 *   [redraw until done] {
 *      post(x)
 *   }
 * </pre>
 */
public class SurfaceRedrawAsyncHelper {
    private static final class StampedRunnable implements Runnable {
        private final Runnable mWrapped;

        public final long stamp;

        StampedRunnable(final Runnable wrapped, final long stamp) {
            mWrapped = wrapped;
            this.stamp = stamp;
        }

        @Override
        public void run() {
            mWrapped.run();
        }
    }

    private final List<StampedRunnable> mFinishDrawingBuffer = new ArrayList<>();

    /**
     * Read and written only while holding the mFinishDrawingBuffer lock.
     */
    private long mGeneration = 0;

    private final class Commit implements Runnable {
        private final long mGeneration;

        Commit(final long generation) {
            mGeneration = generation;
        }

        @Override
        public void run() {
            final List<Runnable> r = new ArrayList<>();

            synchronized (mFinishDrawingBuffer) {
                final Iterator<StampedRunnable> i = mFinishDrawingBuffer.iterator();

                while (i.hasNext()) {
                    final StampedRunnable sr = i.next();

                    // For stamps A=1, B=2, C=3, Commit(2) runs A and B and leaves C; a later
                    // Commit(1), or Commit(2) run again, then finds nothing to run.
                    if (sr.stamp <= mGeneration) {
                        r.add(sr);
                        i.remove();
                    } else {
                        break;
                    }
                }
            }

            // These run outside the lock, so other threads can register while they execute.
            for (Runnable runnable : r) {
                runnable.run();
            }
        }
    }

    /**
     * Given a runnable, return a new runnable which, when run, runs the given
     * `wrapped` runnable together with all runnables registered before it
     * that have not been run yet, in registration order.
     */
    public Runnable register(final Runnable wrapped) {
        synchronized (mFinishDrawingBuffer) {
            // Assigning the stamp and appending under the same lock keeps the buffer sorted by
            // ascending stamp, which lets Commit stop at the first larger stamp.
            final long stamp = ++mGeneration;
            mFinishDrawingBuffer.add(new StampedRunnable(wrapped, stamp));

            return new Commit(stamp);
        }
    }
}
