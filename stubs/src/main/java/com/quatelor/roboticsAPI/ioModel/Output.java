/* Stand-in for the robot controller's host API, written from this project's calls; not the real runtime. */
package com.quatelor.roboticsAPI.ioModel;

/**
 * A digital output of an IO group. Writing an output that the IO configuration lacks throws
 * IllegalStateException.
 */
public class Output {

    private final String _ioGroupName;
    private final String _ioName;
    private final boolean _configured;
    private volatile boolean _value;

    public Output(String ioGroupName, String ioName, boolean configured) {
        _ioGroupName = ioGroupName;
        _ioName = ioName;
        _configured = configured;
    }

    public String getIOGroupName() {
        return _ioGroupName;
    }

    public String getIOName() {
        return _ioName;
    }

    public void setBooleanValue(boolean value) {
        if (!_configured) {
            throw new IllegalStateException(_ioGroupName + "." + _ioName + " is not in the IO configuration");
        }
        _value = value;
    }

    public boolean getBooleanValue() {
        return _value;
    }
}
