/*
 * Drives one boolean output from a three-state signal. FALSE and TRUE write a fixed level at once,
 * while OSCILLATE leaves the output to later oscillate calls, which copy the given phase onto it.
 * All writes go through setOutput, which skips a value equal to the last one written and logs,
 * rather than rethrows, an IllegalStateException from the output.
 */
package com.quatelor.statuscontroller.api.signaler;

import com.quatelor.roboticsAPI.ioModel.Output;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signaler specialization for a simple boolean signal.
 * 
 */
public final class BooleanSignaler implements ISignaler<BooleanSignal>, IOscillatableSignal {
    private static final Logger LOG = LoggerFactory.getLogger(BooleanSignaler.class);

    private final Output _output;
    /**
     * Null until the first setOutput call, so that first call always writes to the output.
     */
    private Boolean _value;
    private BooleanSignal _signal;

    public BooleanSignaler(final Output output) {
        _output = output;
    }

    @Override
    public synchronized void oscillate(final boolean oscillationPhase) {
        if (BooleanSignal.OSCILLATE == _signal) {
            setOutput(oscillationPhase);
        }
    }

    @Override
    public synchronized void signal(final BooleanSignal signal) {
        // A repeated signal returns here. Switching to OSCILLATE keeps the current level until the
        // next oscillate call.
        if (signal.equals(_signal)) {
            return;
        }
        _signal = signal;

        if (signal == BooleanSignal.FALSE) {
            setOutput(false);
        }
        else if (signal == BooleanSignal.TRUE) {
            setOutput(true);
        }
    }

    private synchronized void setOutput(final boolean value) {
        if ((_value == null) || (value != _value)) {
            _value = value;
            try {
                _output.setBooleanValue(value);
            }
            catch (final IllegalStateException e) {
                LOG.warn("Failed setting output " + _output.getIOGroupName() + "." + _output.getIOName()
                        + ". Check your IO configuration!");
            }
        }
    }
}
