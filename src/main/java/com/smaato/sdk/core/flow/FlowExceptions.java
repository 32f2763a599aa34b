/*
 * Holds one static check and cannot be instantiated; the three instanceof tests cover virtual
 * machine errors such as out-of-memory, thread stops, and class loading or linking failures.
 */
package com.smaato.sdk.core.flow;

final class FlowExceptions {

    private FlowExceptions() {
    }

    /**
     * Rethrows the errors a program cannot recover from, so that no catch block turns them into
     * onError. Returns for every other throwable.
     */
    static void throwIfFatal(Throwable throwable) {
        if (throwable instanceof VirtualMachineError) {
            throw (VirtualMachineError) throwable;
        }
        if (throwable instanceof ThreadDeath) {
            throw (ThreadDeath) throwable;
        }
        if (throwable instanceof LinkageError) {
            throw (LinkageError) throwable;
        }
    }
}
