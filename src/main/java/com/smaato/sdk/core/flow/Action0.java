/*
 * Callback type that Flow.fromAction takes; tests show it runs on request.
 */
package com.smaato.sdk.core.flow;

/**
 * Work that takes no value and returns none.
 */
public interface Action0 {

    void invoke();
}
