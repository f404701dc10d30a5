package com.quatelor.statuscontroller.api.signaler;

/**
 * Enum to represent the three states of a {@link BooleanSignaler}.
 * 
 */
public enum BooleanSignal {
    /**
     * Signaler is off
     */
    FALSE,
    /**
     * Signaler is on
     */
    TRUE,
    /**
     * Signaler oscillates between on and off
     */
    OSCILLATE;
}
