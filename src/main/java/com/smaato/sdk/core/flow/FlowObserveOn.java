/*
 * Moves the delivery of items and the terminal signal onto an executor. Source signals are stored:
 * items in a queue, the error in a field, termination as a count. Each signal schedules a drain
 * task. Drain, serialised by wip, emits queued items up to the requested amount and then the
 * terminal signal once the queue is empty. Requests and cancel pass straight through to the
 * source.
 */
package com.smaato.sdk.core.flow;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class FlowObserveOn<T> extends Flow<T> {

    private final Publisher<T> source;
    private final Executor executor;

    FlowObserveOn(Publisher<T> source, Executor executor) {
        this.source = source;
        this.executor = executor;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        source.subscribe(new ObserveOnSubscriber<T>(subscriber, executor));
    }

    private static class ObserveOnSubscriber<T> implements Subscriber<T>, Subscription {

        private final Subscriber<? super T> downstream;
        private final Executor executor;
        private final AtomicReference<Subscription> upstream = new AtomicReference<>();
        /**
         * Filled on the source's thread and emptied by drain on the executor's thread, so it is a
         * concurrent queue.
         */
        private final Queue<T> queue = new ConcurrentLinkedQueue<>();
        private final AtomicInteger wip = new AtomicInteger();
        private final AtomicLong requested = new AtomicLong();
        /**
         * Counts terminal signals from the source. Only the first one, moving the count from 0 to
         * 1, is recorded and scheduled.
         */
        private final AtomicInteger terminalWip = new AtomicInteger();
        private volatile Throwable error;
        private volatile boolean cancelled;

        ObserveOnSubscriber(Subscriber<? super T> downstream, Executor executor) {
            this.downstream = downstream;
            this.executor = executor;
        }

        @Override
        public void onSubscribe(Subscription subscription) {
            if (SubscriptionHelper.setOnce(upstream, subscription)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T t) {
            if (queue.offer(t)) {
                schedule();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (terminalWip.getAndIncrement() == 0) {
                // The error is written before schedule, so the drain task that runs afterwards
                // finds it.
                error = throwable;
                schedule();
            }
        }

        @Override
        public void onComplete() {
            if (terminalWip.getAndIncrement() == 0) {
                schedule();
            }
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(downstream, n)) {
                SubscriptionHelper.addRequested(requested, n);
                upstream.get().request(n);
            }
        }

        @Override
        public void cancel() {
            SubscriptionHelper.cancel(upstream);
            cancelled = true;
        }

        /**
         * One task is submitted per signal. A task that finds a drain already running only bumps
         * wip, and the running loop makes another pass for it.
         */
        private void schedule() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            });
        }

        private void drain() {
            // Allows only one drain at a time, even when the executor runs tasks in parallel.
            if (wip.getAndIncrement() != 0) {
                return;
            }
            int missed = 1;
            do {
                final long requests = requested.get();
                long e = 0;
                while (e != requests && !cancelled && !queue.isEmpty()) {
                    downstream.onNext(queue.poll());
                    e++;
                }

                // The terminal signal waits until the queue is empty and is never sent after
                // cancel. Decrementing from 1 to 0 lets exactly one pass send it.
                if (!cancelled && terminalWip.get() == 1 && queue.isEmpty() && terminalWip.decrementAndGet() == 0) {
                    if (error != null) {
                        downstream.onError(error);
                    } else {
                        downstream.onComplete();
                    }
                }
                // If tasks arrived during this pass, missed stays above 0 and the loop repeats,
                // picking up their items or terminal state.
                missed = wip.addAndGet(-missed);
            } while (missed != 0);
        }
    }
}
