/*
 * Checks that a continuation which blocks on a second task does not keep that task from
 * completing. The first task's continuation waits up to three seconds on the second task, and the
 * test completes the second task from its own thread while that wait is under way.
 */
package com.miveria.concurrency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @Test
    public void aContinuationWaitsForAnotherTaskWithoutBlockingItsCompletion() throws Exception {
        TaskCompletionSource<Integer> first = new TaskCompletionSource<>();
        TaskCompletionSource<String> second = new TaskCompletionSource<>();
        CountDownLatch waiting = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> seen = new AtomicReference<>();
        // How long the blocking Wait lasted; under 2000 ms shows it returned on completion rather
        // than at its 3000 ms timeout.
        AtomicLong waited = new AtomicLong();
        first.Task().ContinueWith(task -> {
            waiting.countDown();
            long start = System.currentTimeMillis();
            seen.set(second.Task().Wait(3000));
            waited.set(System.currentTimeMillis() - start);
            done.countDown();
        });

        // Continuations run one at a time; the wait ends with the completion, not at its timeout.
        first.SetResult(1);
        assertTrue(waiting.await(5, TimeUnit.SECONDS));
        // A short pause, so the continuation is already inside Wait when the result is set.
        Thread.sleep(100);
        second.SetResult("done");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("done", seen.get());
        assertTrue("waited " + waited.get() + " ms", waited.get() < 2000);
    }
}
