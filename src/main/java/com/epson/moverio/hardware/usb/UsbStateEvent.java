package com.epson.moverio.hardware.usb;

/**
 * A connection state change: Opening when the connection opens, Closing when it closes or its
 * device detaches, Buffering when data starts to flow.
 */
public class UsbStateEvent {
    public enum State {
        Opening,
        Closing,
        Buffering
    }

    private final State state;

    public UsbStateEvent(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }
}
