/*
 * Static helpers for two pieces of per-stream state. Demand lives in an AtomicLong: addRequested
 * raises it, produced lowers it, and Long.MAX_VALUE means unbounded. The upstream subscription
 * lives in an AtomicReference that is null before onSubscribe, is filled by setOnce and becomes
 * EMPTY on cancel, so a subscription arriving after cancel finds the slot taken and is cancelled
 * at once.
 */
package com.smaato.sdk.core.flow;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class SubscriptionHelper {

    /**
     * Does nothing. It stands in a reference once that was cancelled, so get() never returns null
     * after onSubscribe, and it is handed to a subscriber whose stream ends at subscribe.
     */
    private static final Subscription EMPTY = new Subscription() {
        @Override
        public void request(long n) {
        }

        @Override
        public void cancel() {
        }
    };

    private SubscriptionHelper() {
    }

    /**
     * Stores the first subscription and returns true. A later one, or one arriving after cancel,
     * is cancelled and false is returned.
     */
    static boolean setOnce(AtomicReference<Subscription> reference, Subscription subscription) {
        // compareAndSet lets only one caller win even when two race, and the loser's subscription
        // is cancelled so that it emits nothing.
        if (reference.compareAndSet(null, subscription)) {
            return true;
        }
        subscription.cancel();
        return false;
    }

    /**
     * Puts EMPTY into the reference and cancels the subscription it held, if any.
     */
    static void cancel(AtomicReference<Subscription> reference) {
        // getAndSet cancels upstream only once when cancel is called twice: the second call gets
        // EMPTY, whose cancel does nothing.
        final Subscription current = reference.getAndSet(EMPTY);
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * A request must be positive. Otherwise the subscriber gets an IllegalArgumentException and
     * false is returned.
     */
    static boolean validate(Subscriber<?> downstream, long n) {
        if (n > 0) {
            return true;
        }
        downstream.onError(new IllegalArgumentException("A request must be positive, but it was " + n));
        return false;
    }

    /**
     * Adds n to the demand, capped at Long.MAX_VALUE, which means unbounded.
     */
    static void addRequested(AtomicLong requested, long n) {
        long current;
        long next;
        do {
            current = requested.get();
            next = current + n;
            // A sum past Long.MAX_VALUE wraps negative, so for current Long.MAX_VALUE - 1 and n 5
            // the result is capped at Long.MAX_VALUE.
            if (next < 0) {
                next = Long.MAX_VALUE;
            }
        } while (!requested.compareAndSet(current, next));
    }

    /**
     * Subtracts n emitted items from the demand. Unbounded demand stays unbounded.
     */
    static void produced(AtomicLong requested, long n) {
        long current;
        do {
            current = requested.get();
            if (current == Long.MAX_VALUE) {
                return;
            }
        } while (!requested.compareAndSet(current, current - n));
    }

    /**
     * Ends a stream that fails at subscribe: onSubscribe with EMPTY, then onError.
     */
    static void error(Subscriber<?> subscriber, Throwable throwable) {
        subscriber.onSubscribe(EMPTY);
        subscriber.onError(throwable);
    }

    /**
     * Ends a stream that is empty at subscribe: onSubscribe with EMPTY, then onComplete.
     */
    static void complete(Subscriber<?> subscriber) {
        subscriber.onSubscribe(EMPTY);
        subscriber.onComplete();
    }
}
