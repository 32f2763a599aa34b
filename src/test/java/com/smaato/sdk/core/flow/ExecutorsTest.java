/*
 * Checks observeOn and subscribeOn with an executor that only queues tasks, so each test decides
 * when scheduled work runs and can assert what happened before it.
 */
package com.smaato.sdk.core.flow;

import static com.smaato.sdk.core.flow.RecordingSubscriber.subscribe;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import org.junit.Test;

public class ExecutorsTest {

    /** Queues the tasks; runAll runs them on the test's thread. */
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Executor queued = tasks::add;

    private void runAll() {
        // The loop checks the queue again after each task, so tasks queued by running tasks also
        // run before runAll returns.
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
    }

    @Test
    public void observeOnDeliversItemsAndTerminalOnTheExecutorInOrder() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1, 2, 3).observeOn(queued), Long.MAX_VALUE);
        // Nothing arrives during subscribe, which shows that the items and the completion wait for
        // the executor.
        assertEquals(emptyList(), s.items);
        assertEquals(0, s.completions);
        runAll();
        assertEquals(asList(1, 2, 3), s.items);
        assertEquals(1, s.completions);
    }

    @Test
    public void observeOnDeliversNothingAfterCancel() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1, 2).observeOn(queued), Long.MAX_VALUE);
        // Cancel comes before any queued task runs, so those tasks must deliver nothing.
        s.subscription.cancel();
        runAll();
        assertEquals(emptyList(), s.items);
        assertEquals(0, s.completions);
    }

    @Test
    public void subscribeOnForwardsDemandMadeBeforeTheSourceIsSubscribed() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1, 2).subscribeOn(queued), 2);
        // The request of 2 was made in onSubscribe, before the source was subscribed on the
        // executor, so it must be kept and passed on once runAll runs.
        assertEquals(emptyList(), s.items);
        runAll();
        assertEquals(asList(1, 2), s.items);
        assertEquals(1, s.completions);
    }

    @Test
    public void subscribeOnRejectingExecutorIsAnError() {
        Executor rejecting = task -> {
            throw new RejectedExecutionException();
        };
        // The executor throws from execute, and the test expects that exception as onError instead
        // of out of subscribe.
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1).subscribeOn(rejecting), 1);
        assertTrue(s.errors.get(0) instanceof RejectedExecutionException);
    }
}
