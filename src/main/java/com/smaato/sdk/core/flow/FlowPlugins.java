/*
 * A single static sink for errors that have nowhere to go; OperatorsTest swaps the thread's
 * handler to catch one that arrives after map has already failed.
 */
package com.smaato.sdk.core.flow;

final class FlowPlugins {

    private FlowPlugins() {
    }

    /**
     * Takes an error that can no longer go downstream, because the stream was cancelled or has
     * terminated. It goes to the current thread's uncaught-exception handler, so it is neither
     * lost nor thrown back into the source.
     */
    static void onError(Throwable throwable) {
        final Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, throwable);
    }
}
