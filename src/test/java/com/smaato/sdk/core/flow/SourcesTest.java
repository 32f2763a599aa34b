/*
 * Checks the sources: that they emit only what was requested, resume on later requests, turn null
 * elements and thrown exceptions into onError, and stop after cancel. The request arguments of
 * subscribe set the demand made in onSubscribe and inside the first onNext.
 */
package com.smaato.sdk.core.flow;

import static com.smaato.sdk.core.flow.RecordingSubscriber.subscribe;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class SourcesTest {

    @Test
    public void requestOfZeroIsAnError() {
        // An initial request of 0 skips requesting in onSubscribe, so the test can make the zero
        // request itself.
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1), 0);
        s.subscription.request(0);
        assertTrue(s.errors.get(0) instanceof IllegalArgumentException);
        assertEquals(emptyList(), s.items);
    }

    @Test
    public void fromArrayEmitsWhatWasRequestedAndResumes() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1, 2, 3), 2);
        assertEquals(asList(1, 2), s.items);
        // The third item has not been requested, so completion waits even though only one item
        // remains.
        assertEquals(0, s.completions);
        // Asking for 2 when one item remains is allowed; the surplus goes unused, and completion
        // follows item 3.
        s.subscription.request(2);
        assertEquals(asList(1, 2, 3), s.items);
        assertEquals(1, s.completions);

        // A request made inside onNext adds to the demand still outstanding.
        s = subscribe(Flow.fromArray(1, 2, 3), 1, 2);
        assertEquals(asList(1, 2, 3), s.items);
        assertEquals(1, s.completions);
    }

    @Test
    public void fromArrayNullElementIsAnErrorNamingItsIndex() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1, null, 3), Long.MAX_VALUE);
        assertEquals(asList(1), s.items);
        assertTrue(s.errors.get(0) instanceof NullPointerException);
        // The message names the position of the null, here index 1, and item 1 before it was still
        // delivered.
        assertTrue(s.errors.get(0).getMessage().contains("index 1"));
    }

    @Test
    public void fromArrayCancelStopsItems() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromArray(1, 2), 1);
        s.subscription.cancel();
        // A request after cancel must bring neither item 2 nor a completion.
        s.subscription.request(1);
        assertEquals(asList(1), s.items);
        assertEquals(0, s.completions);
    }

    @Test
    public void fromIterableEmitsItsItemsAsRequested() {
        // Request 1 brings item 1, whose onNext asks for 2 more, which bring 2, 3 and the
        // completion.
        RecordingSubscriber<Integer> s = subscribe(Flow.fromIterable(asList(1, 2, 3)), 1, 2);
        assertEquals(asList(1, 2, 3), s.items);
        assertEquals(1, s.completions);
    }

    @Test
    public void fromIterableEmptyCompletesWithoutRequest() {
        // No request is made, yet the empty source completes, so this completion needs no demand.
        RecordingSubscriber<Object> s = subscribe(Flow.fromIterable(emptyList()), 0);
        assertEquals(1, s.completions);
    }

    @Test
    public void fromIterableFailingIteratorOrNullElementIsAnError() {
        final IllegalStateException failure = new IllegalStateException();
        RecordingSubscriber<Integer> s = subscribe(Flow.fromIterable(new Iterable<Integer>() {
            @Override
            public Iterator<Integer> iterator() {
                throw failure;
            }
        }), 0);
        // iterator() throws during subscribe, and the same instance arrives as the error, again
        // with no request made.
        assertEquals(asList(failure), s.errors);

        s = subscribe(Flow.fromIterable(asList(1, null)), Long.MAX_VALUE);
        assertEquals(asList(1), s.items);
        assertTrue(s.errors.get(0) instanceof NullPointerException);
        assertEquals(0, s.completions);
    }

    @Test
    public void fromCallableEmitsItsValueOnce() {
        // The second request, made inside onNext, must not produce the value again.
        RecordingSubscriber<Integer> s = subscribe(Flow.fromCallable(() -> 5), 1, 1);
        assertEquals(asList(5), s.items);
        assertEquals(1, s.completions);
    }

    @Test
    public void fromCallableNullOrThrowIsAnError() {
        RecordingSubscriber<Integer> s = subscribe(Flow.<Integer>fromCallable(() -> null), 1);
        // fromCallable treats a null result as a NullPointerException, not as an empty stream.
        assertTrue(s.errors.get(0) instanceof NullPointerException);
        assertEquals(0, s.completions);

        final IOException failure = new IOException();
        s = subscribe(Flow.<Integer>fromCallable(() -> {
            throw failure;
        }), 1);
        // A checked IOException reaches onError as the same instance.
        assertEquals(asList(failure), s.errors);
        assertEquals(0, s.completions);
    }

    @Test
    public void fromNullableCallableEmitsItsValueOnceOrCompletesEmpty() {
        RecordingSubscriber<Integer> s = subscribe(Flow.fromNullableCallable(() -> 5), 1, 1);
        assertEquals(asList(5), s.items);
        assertEquals(1, s.completions);

        s = subscribe(Flow.<Integer>fromNullableCallable(() -> null), 1);
        assertEquals(emptyList(), s.items);
        // Unlike fromCallable, a null result here completes the stream with no item.
        assertEquals(1, s.completions);
    }

    @Test
    public void fromActionRunsOnRequest() {
        final AtomicInteger runs = new AtomicInteger();
        RecordingSubscriber<Object> s = subscribe(Flow.fromAction(runs::incrementAndGet), 0);
        // Subscribing without a request does not run the action; it runs on the first request.
        assertEquals(0, runs.get());
        s.subscription.request(1);
        assertEquals(1, runs.get());
        assertEquals(1, s.completions);
    }

    @Test
    public void fromActionThrowingIsAnError() {
        final IllegalStateException failure = new IllegalStateException();
        RecordingSubscriber<Object> s = subscribe(Flow.fromAction(() -> {
            throw failure;
        }), 1);
        // An exception from the action reaches onError as the same instance, with no completion.
        assertEquals(asList(failure), s.errors);
        assertEquals(0, s.completions);
    }
}
