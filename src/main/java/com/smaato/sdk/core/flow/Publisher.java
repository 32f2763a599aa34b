/*
 * Flow implements it, and flatMap's mapper returns one per inner stream.
 */
package com.smaato.sdk.core.flow;

/**
 * A source of items. Each call to subscribe starts a stream for that subscriber alone.
 */
public interface Publisher<T> {

    void subscribe(Subscriber<? super T> subscriber);
}
