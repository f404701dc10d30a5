package com.quatelor.statuscontroller.api.signaler;

/**
 * Represents a programmatically or hardware set signal.
 * 
 * @param <T>
 *            The type of the signal object which should be evaluated by the
 *            implementation.
 */
public interface ISignaler<T> {

    /**
     * Signal target with attribute signal
     * 
     * @param signal
     *            Signal attribute
     */
    void signal(T signal);

}
