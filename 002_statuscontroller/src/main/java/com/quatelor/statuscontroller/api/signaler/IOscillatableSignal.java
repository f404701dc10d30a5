package com.quatelor.statuscontroller.api.signaler;

/**
 * Marks all Signalers which respond to oscillations.
 */
public interface IOscillatableSignal {

    /**
     * Applies the current oscillation phase to the underlying signal.
     * 
     * @param oscillationPhase
     *            Current phase of oscillation.
     */
    void oscillate(boolean oscillationPhase);

}
