/*
 * Checks map, flatMap, replay, startWith and takeFirst with RecordingSubscriber, which records
 * every signal on the calling thread. Several sources keep emitting after a failure. These check
 * that an operator ends its stream only once and sends a later error to the thread's
 * uncaught-exception handler.
 */
package com.smaato.sdk.core.flow;

import static com.smaato.sdk.core.flow.RecordingSubscriber.subscribe;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class OperatorsTest {

    /**
     * A single shared instance, so assertEquals on the error list compares by identity, because
     * IllegalStateException does not override equals.
     */
    private static final IllegalStateException FAILURE = new IllegalStateException();

    /**
     * The generic return type lets a call fit a mapper or a ternary of any type; it always throws
     * FAILURE.
     */
    private static <T> T fail() {
        throw FAILURE;
    }

    @Test
    public void mapMapsEachItem() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1, 2).map(x -> x * 10), Long.MAX_VALUE);
        assertEquals(asList(10, 20), s.items);
        assertEquals(1, s.completions);
    }

    @Test
    public void mapThrowingMapperEndsTheStreamOnce() {
        // fromCallable completes even after cancel, and startWith sends 2 after 1 failed.
        Flow<Integer> flow = Flow.fromCallable(() -> 2).startWith(1).map(x -> x == 1 ? fail() : x);
        // Demand 1 lets startWith's 1 reach the mapper, which throws, so only that error may reach
        // the subscriber, with no item and no completion.
        RecordingSubscriber<Integer> s = subscribe(flow, 1);
        assertEquals(emptyList(), s.items);
        assertEquals(asList(FAILURE), s.errors);
        assertEquals(0, s.completions);
    }

    @Test
    public void mapLateErrorGoesToTheUncaughtExceptionHandler() {
        // A first subscriber runs the source to its end: item 1, then a NullPointerException for
        // the null, and replay(1) stores both.
        Flow<Integer> replay = Flow.fromArray(1, null).replay(1);
        subscribe(replay, Long.MAX_VALUE);
        final List<Throwable> uncaught = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler saved = thread.getUncaughtExceptionHandler();
        // The handler is replaced only around the second subscribe and restored in finally, so
        // other tests keep the original handler.
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            // The replayed item fails in the mapper, then the replayed error arrives.
            RecordingSubscriber<Integer> s = subscribe(replay.map(x -> fail()), Long.MAX_VALUE);
            assertEquals(asList(FAILURE), s.errors);
        } finally {
            thread.setUncaughtExceptionHandler(saved);
        }
        // Exactly one throwable reached the handler: the replayed NullPointerException, which
        // arrived after map had already ended with FAILURE.
        assertEquals(1, uncaught.size());
        assertTrue(uncaught.get(0) instanceof NullPointerException);
    }

    @Test
    public void flatMapMergesInners() {
        Flow<Integer> flow = Flow.fromArray(1, 2).flatMap(x -> Flow.fromArray(x, x * 10));
        RecordingSubscriber<Integer> s = subscribe(flow, Long.MAX_VALUE);
        // The order 1, 10, 2, 20 shows that each inner's items are delivered before those of the
        // next outer item.
        assertEquals(asList(1, 10, 2, 20), s.items);
        assertEquals(1, s.completions);
    }

    @Test
    public void flatMapKeepsQueuedItemsUnderBoundedDemand() {
        RecordingSubscriber<String> s = subscribe(Flow.fromArray(1).flatMap(x -> Flow.fromArray("a", "b")), 1);
        // Demand 1 lets only "a" through, so "b" must wait inside flatMap until the next request,
        // and the completion waits with it.
        assertEquals(asList("a"), s.items);
        assertEquals(0, s.completions);
        s.subscription.request(1);
        assertEquals(asList("a", "b"), s.items);
        assertEquals(1, s.completions);

        RecordingSubscriber<Integer> t = subscribe(Flow.fromArray(1, 2).flatMap(x -> Flow.fromArray(x, x * 10)), 3);
        // Demand 3 takes 1, 10 and 2 across two inners; 20 is held back, and the request of 1
        // delivers it and then completes.
        assertEquals(asList(1, 10, 2), t.items);
        assertEquals(0, t.completions);
        t.subscription.request(1);
        assertEquals(asList(1, 10, 2, 20), t.items);
        assertEquals(1, t.completions);
    }

    @Test
    public void flatMapAsksUpstreamForAnotherItemAfterAnEmptyInner() {
        // For 1 the inner completes empty, so with demand 1 flatMap must request the next outer
        // item itself; 2 then arrives and the stream completes.
        Flow<Integer> flow = Flow.fromArray(1, 2).flatMap(x -> Flow.fromNullableCallable(() -> x == 1 ? null : x));
        RecordingSubscriber<Integer> s = subscribe(flow, 1);
        assertEquals(asList(2), s.items);
        assertEquals(1, s.completions);
    }

    @Test
    public void flatMapThrowingMapperOrFailingInnerEndsTheStream() {
        Flow<Integer> flow = Flow.fromCallable(() -> 2).startWith(1).flatMap(x -> x == 1 ? fail() : Flow.fromArray(x));
        RecordingSubscriber<Integer> s = subscribe(flow, Long.MAX_VALUE);
        assertEquals(emptyList(), s.items);
        assertEquals(asList(FAILURE), s.errors);
        assertEquals(0, s.completions);

        s = subscribe(Flow.fromArray(1, 2).flatMap(x -> Flow.fromArray(x, null)), Long.MAX_VALUE);
        // The first inner emits 1 and then fails on null, and the single error shows the stream
        // ended there, before the inner for 2 delivered anything.
        assertEquals(asList(1), s.items);
        assertTrue(s.errors.get(0) instanceof NullPointerException);
        assertEquals(1, s.errors.size());
        assertEquals(0, s.completions);
    }

    @Test
    public void replayGivesTheFirstSubscriberEachItemOnceAndALaterOneTheNewest() {
        Flow<Integer> replay = Flow.fromArray(1, 2, 3).replay(2);
        RecordingSubscriber<Integer> first = subscribe(replay, Long.MAX_VALUE);
        assertEquals(asList(1, 2, 3), first.items);
        assertEquals(1, first.completions);

        RecordingSubscriber<Integer> later = subscribe(replay, Long.MAX_VALUE);
        // Capacity 2 keeps the newest items, 2 and 3, so a later subscriber gets those and then
        // the stored completion.
        assertEquals(asList(2, 3), later.items);
        assertEquals(1, later.completions);
    }

    @Test
    public void replayGivesALaterSubscriberTheError() {
        Flow<Integer> replay = Flow.fromArray(1, 2, 3, null).replay(2);
        subscribe(replay, Long.MAX_VALUE);
        RecordingSubscriber<Integer> later = subscribe(replay, Long.MAX_VALUE);
        assertEquals(asList(2, 3), later.items);
        assertEquals(1, later.errors.size());
        assertTrue(later.errors.get(0) instanceof NullPointerException);
    }

    @Test
    public void startWithEmitsTheValueFirstEvenForAnEmptyOrFailingSource() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1, 2).startWith(0), Long.MAX_VALUE);
        assertEquals(asList(0, 1, 2), s.items);
        assertEquals(1, s.completions);

        s = subscribe(Flow.fromIterable(new ArrayList<Integer>()).startWith(0), Long.MAX_VALUE);
        assertEquals(asList(0), s.items);
        assertEquals(1, s.completions);

        // The cast makes the varargs array hold one null element instead of passing a null array,
        // so the source fails after startWith's 0.
        s = subscribe(Flow.fromArray((Integer) null).startWith(0), Long.MAX_VALUE);
        assertEquals(asList(0), s.items);
        assertTrue(s.errors.get(0) instanceof NullPointerException);
    }

    @Test
    public void takeFirstCompletesAfterTheFirstItemAndCancelsUpstream() {
        final AtomicInteger mapped = new AtomicInteger();
        // mapped counts the mapper calls, so a value of 1 shows that upstream was cancelled before
        // 2 and 3 were mapped.
        Flow<Integer> flow = Flow.fromArray(1, 2, 3).map(x -> mapped.incrementAndGet()).takeFirst();
        RecordingSubscriber<Integer> s = subscribe(flow, Long.MAX_VALUE);
        assertEquals(asList(1), s.items);
        assertEquals(1, s.completions);
        assertEquals(1, mapped.get());

        s = subscribe(Flow.fromIterable(new ArrayList<Integer>()).takeFirst(), Long.MAX_VALUE);
        assertEquals(emptyList(), s.items);
        assertEquals(1, s.completions);

        // A source that sends an item inside each request, so the request made from the first
        // onNext brings a second item before takeFirst has returned.
        Publisher<Integer> itemPerRequest = subscriber -> subscriber.onSubscribe(new Subscription() {
            @Override
            public void request(long n) {
                subscriber.onNext(1);
            }

            @Override
            public void cancel() {
            }
        });
        // FlowTakeFirst is built directly because itemPerRequest is a plain Publisher; the
        // recorder requests 1 in onSubscribe and 1 more inside the first onNext.
        s = subscribe(new FlowTakeFirst<>(itemPerRequest), 1, 1);
        assertEquals(asList(1), s.items);
        assertEquals(1, s.completions);
    }
}
