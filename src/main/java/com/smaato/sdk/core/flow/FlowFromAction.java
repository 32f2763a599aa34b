package com.smaato.sdk.core.flow;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Emits no items. The action runs when the first request arrives, not at subscribe. If it throws,
 * the stream ends with onError instead of onComplete.
 */
class FlowFromAction<T> extends Flow<T> {

    private final Action0 action;

    FlowFromAction(Action0 action) {
        this.action = action;
    }

    @Override
    void subscribeActual(Subscriber<? super T> subscriber) {
        subscriber.onSubscribe(new ActionSubscription<>(subscriber, action));
    }

    private static class ActionSubscription<T> implements Subscription {

        private final Subscriber<? super T> downstream;
        private final Action0 action;
        /**
         * Set by the first valid request, or by cancel, so the action runs at most once and
         * never after cancel.
         */
        private final AtomicBoolean once = new AtomicBoolean();

        ActionSubscription(Subscriber<? super T> downstream, Action0 action) {
            this.downstream = downstream;
            this.action = action;
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(downstream, n) && once.compareAndSet(false, true)) {
                try {
                    action.invoke();
                } catch (Throwable t) {
                    FlowExceptions.throwIfFatal(t);
                    downstream.onError(t);
                    return;
                }
                downstream.onComplete();
            }
        }

        /**
         * Stops an action that has not run yet. One already running inside request still
         * signals its end.
         */
        @Override
        public void cancel() {
            once.set(true);
        }
    }
}
