/*
 * Turns an Iterable into a stream that honours backpressure. The iterator is created and probed
 * once at subscribe time. A failure there, or an empty iterable, is signalled through
 * SubscriptionHelper without creating a subscription. Otherwise an IterableSubscription takes the
 * iterator and pulls from it only inside request, emitting at most the demand and completing once
 * hasNext turns false.
 */
package com.smaato.sdk.core.flow;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class FlowFromIterable<T> extends Flow<T> {

    private final Iterable<T> iterable;

    FlowFromIterable(Iterable<T> iterable) {
        this.iterable = iterable;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        // One iterator is made per subscribe call, so each subscriber walks the iterable from its
        // start.
        final Iterator<T> it;

        try {
            it = iterable.iterator();
        } catch (Throwable e) {
            FlowExceptions.throwIfFatal(e);
            SubscriptionHelper.error(subscriber, e);
            return;
        }

        final boolean hasNext;

        try {
            hasNext = it.hasNext();
        } catch (Throwable e) {
            FlowExceptions.throwIfFatal(e);
            SubscriptionHelper.error(subscriber, e);
            return;
        }

        // An empty iterable completes at once, without any request being needed.
        if (!hasNext) {
            SubscriptionHelper.complete(subscriber);
            return;
        }

        subscriber.onSubscribe(new IterableSubscription<>(subscriber, it));
    }

    private static class IterableSubscription<T> implements Subscription {

        private final Subscriber<? super T> downstream;
        private final Iterator<T> iterator;
        /**
         * Counts request calls that arrived while a drain loop was running; a nonzero value means
         * a loop is active.
         */
        private final AtomicInteger wip = new AtomicInteger();
        private final AtomicLong requested = new AtomicLong();

        private volatile boolean cancelled;


        IterableSubscription(Subscriber<? super T> downstream, Iterator<T> iterator) {
            this.downstream = downstream;
            this.iterator = iterator;
        }

        @Override
        public void request(long n) {
            if (!SubscriptionHelper.validate(downstream, n)) {
                return;
            }
            SubscriptionHelper.addRequested(requested, n);
            // Only the first caller drains. Reentrant requests from onNext just add their amount
            // and bump wip, which causes another pass.
            if (wip.getAndIncrement() != 0) {
                return;
            }
            int missed = 1;
            final Subscriber<? super T> downstream = this.downstream;
            final Iterator<T> it = this.iterator;

            do {
                long e = 0L;
                final long r = requested.get();
                // Each pass emits at most the outstanding demand. An exception from next() ends the
                // stream with that error.
                while (e != r && !cancelled && it.hasNext()) {
                    final T t;

                    try {
                        t = it.next();
                    } catch (Throwable ex) {
                        FlowExceptions.throwIfFatal(ex);
                        downstream.onError(ex);
                        return;
                    }

                    if (t == null) {
                        downstream.onError(new NullPointerException("Iterator.next() returned a null value."));
                        return;
                    }
                    downstream.onNext(t);
                    e++;
                }

                // Completion is checked after each pass even when demand ran out. So with 3 items
                // and 3 requested, onComplete follows the third item without waiting for another
                // request.
                if (!cancelled && !it.hasNext()) {
                    downstream.onComplete();
                    return;
                }
                SubscriptionHelper.produced(requested, e);
                // Subtracts the passes already handled. If reentrant requests raised wip in the
                // meantime, the result stays above 0 and another pass reads the larger demand.
                missed = wip.addAndGet(-missed);
            } while (missed != 0);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
