package com.smaato.sdk.core.flow;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class FlowFromArray<T> extends Flow<T> {

    private final T[] array;

    FlowFromArray(T[] array) {
        this.array = array;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        subscriber.onSubscribe(new ArraySubscription<>(subscriber, array));
    }

    private static class ArraySubscription<T> implements Subscription {

        private final Subscriber<? super T> downstream;
        private final T[] array;
        private final AtomicInteger wip = new AtomicInteger();
        private final AtomicLong requested = new AtomicLong();
        private volatile int index;
        private volatile boolean cancelled;

        ArraySubscription(Subscriber<? super T> downstream, T[] array) {
            this.downstream = downstream;
            this.array = array;
        }

        @Override
        public void request(long n) {
            if (!SubscriptionHelper.validate(downstream, n)) {
                return;
            }
            SubscriptionHelper.addRequested(requested, n);
            // Only the first caller runs the loop. A request made reentrantly from onNext just
            // adds its amount and bumps wip, and the loop repeats until the missed count reaches 0.
            if (wip.getAndIncrement() != 0) {
                return;
            }
            int missed = 1;
            final Subscriber<? super T> downstream = this.downstream;
            final T[] array = this.array;
            final int length = array.length;
            do {
                int i = index;
                long e = 0L;
                final long r = requested.get();
                // Each pass emits up to the outstanding demand. For example, with length 5 and 2
                // requested, it emits indices 0 and 1 and saves index 2.
                while (e != r && i != length && !cancelled) {
                    T value = array[i];
                    // A null element ends the stream with an error naming its index. Elements
                    // after it are never emitted.
                    if (value == null) {
                        downstream.onError(new NullPointerException("The element at index " + i + " is null"));
                        return;
                    }
                    downstream.onNext(value);
                    i++;
                    e++;
                }
                if (i == length && !cancelled) {
                    downstream.onComplete();
                    return;
                }
                // Saved so that a later request resumes at the next unsent element.
                index = i;
                SubscriptionHelper.produced(requested, e);
                missed = wip.addAndGet(-missed);
            } while (missed != 0);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
