/*
 * Handed to onSubscribe; SubscriptionHelper checks request counts and tracks demand.
 */
package com.smaato.sdk.core.flow;

/**
 * The link between one subscriber and its source: request asks for n more items, cancel stops
 * the stream.
 */
public interface Subscription {

    void request(long n);

    void cancel();
}
