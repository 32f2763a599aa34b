package com.smaato.sdk.core.flow;

/**
 * Emits no items. The action runs when a request arrives, not at subscribe. If it throws, the
 * stream ends with onError instead of onComplete.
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

        ActionSubscription(Subscriber<? super T> downstream, Action0 action) {
            this.downstream = downstream;
            this.action = action;
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(downstream, n)) {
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
         * Does nothing, because all work runs synchronously inside request.
         */
        @Override
        public void cancel() {
        }
    }
}
