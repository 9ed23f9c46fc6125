/*
 * Drives a UVC camera over an Android USB connection. Control getters and setters turn a control
 * id into a class-specific control transfer on the control interface. Frame modes come from
 * parsing the raw configuration descriptors. start negotiates a mode and hands bulk reads to a
 * background thread. Streaming state is the volatile running flag plus the thread handle: start
 * sets the flag before launching the thread, readFrames loops while it holds, and stop clears it,
 * waits for the thread, then clears the endpoint halt.
 */
package com.epson.moverio.library;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The UVC engine over the camera's connection: class-specific control requests (USB Video Class
 * 1.1) and streaming (probe/commit, then frames read from the bulk streaming endpoint on the
 * engine's own thread). A standard control id is (unit id << 8) | selector; the camera terminal is
 * unit 1, the processing unit 2 and the extension unit 3.
 */
public class CaptureEngine {

    public static final class CameraControl {
        public static final int AE_MODE = 0x0102;
        public static final int EXPOSURE_TIME_ABSOLUTE = 0x0104;
        public static final int FOCUS_ABSOLUTE = 0x0106;
        public static final int FOCUS_AUTO = 0x0108;
    }

    public static final class ProcessingControl {
        public static final int BRIGHTNESS = 0x0202;
        public static final int GAIN = 0x0204;
        public static final int POWER_LINE_FREQUENCY = 0x0205;
        public static final int SHARPNESS = 0x0208;
        public static final int WHITE_BALANCE_TEMPERATURE = 0x020A;
        public static final int WHITE_BALANCE_TEMPERATURE_AUTO = 0x020B;
    }

    /**
     * Receives each complete frame read from the streaming endpoint.
     */
    public interface FrameCallback {
        void onFrame(byte[] frame);
    }

    public static final int SET_CUR = 0x01;
    public static final int GET_CUR = 0x81;
    public static final int GET_MIN = 0x82;
    public static final int GET_MAX = 0x83;
    public static final int GET_INFO = 0x86;
    public static final int GET_DEF = 0x87;
    public static final int EXTENSION_UNIT_ID = 3;
    private static final int VS_PROBE_CONTROL = 1;
    private static final int VS_COMMIT_CONTROL = 2;
    private static final int TIMEOUT_MS = 1000;
    private static final byte[] GUID_YUY2 = {0x59, 0x55, 0x59, 0x32, 0x00, 0x00, 0x10, 0x00,
            (byte) 0x80, 0x00, 0x00, (byte) 0xAA, 0x00, 0x38, (byte) 0x9B, 0x71};

    private final String TAG = CaptureEngine.class.getSimpleName();
    private final UsbDeviceConnection connection;
    private final UsbInterface controlInterface;
    private final UsbInterface streamingInterface;
    private final UsbEndpoint videoEndpoint;
    /**
     * Written by the caller's thread in start and stop and read by the stream thread on every
     * loop, so volatile makes the clear in stop visible there.
     */
    private volatile boolean running = false;
    private Thread streamThread = null;

    public CaptureEngine(UsbDeviceConnection connection, UsbInterface controlInterface,
                         UsbInterface streamingInterface, UsbEndpoint videoEndpoint) {
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.streamingInterface = streamingInterface;
        this.videoEndpoint = videoEndpoint;
    }

    /**
     * Sends one control request and returns its value, little-endian; brightness is signed.
     */
    private long request(int request, int unit, int selector, int length) throws ControlException {
        byte[] data = new byte[length];
        // wIndex carries the unit id in its high byte and the control interface number in its low
        // byte, and wValue carries the selector in its high byte; 0xA1 is a class request to the
        // interface, device to host.
        int index = (unit << 8) | controlInterface.getId();
        int result = connection.controlTransfer(0xA1, request, selector << 8, index, data, length, TIMEOUT_MS);
        // A failed or short transfer throws, so callers never see a partly filled value.
        if (result != length) {
            throw new ControlException("Request 0x" + Integer.toHexString(request) + " of unit " + unit
                    + " selector " + selector + " failed.");
        }
        long value = 0;
        // Bytes arrive little-endian: a two-byte reply {0x2C, 0x01} builds 0x012C = 300.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        // Only brightness (unit 2, selector 2) is sign-extended, so a reply of 0xFFF6 becomes -10
        // rather than 65526; every other control stays unsigned.
        if (unit == 2 && selector == 0x02) {
            value = (short) value;
        }
        return value;
    }

    /**
     * Gives the byte length of a control's value, which both reads and SET_CUR use as the transfer
     * length; any id not listed, including every extension unit selector, is one byte.
     */
    private static int lengthOf(int control) {
        switch (control) {
            case CameraControl.EXPOSURE_TIME_ABSOLUTE:
                return 4;
            case CameraControl.FOCUS_ABSOLUTE:
            case ProcessingControl.BRIGHTNESS:
            case ProcessingControl.GAIN:
            case ProcessingControl.SHARPNESS:
            case ProcessingControl.WHITE_BALANCE_TEMPERATURE:
                return 2;
            default:
                return 1;
        }
    }

    private long read(int request, int control) throws ControlException {
        // Splits the id, so GAIN 0x0204 becomes unit 2, selector 4, length 2.
        return request(request, control >> 8, control & 0xFF, lengthOf(control));
    }

    /**
     * GET_MIN, GET_MAX and GET_DEF give -1 when the camera does not answer.
     */
    private long readOrMinusOne(int request, int control) {
        try {
            return read(request, control);
        } catch (ControlException e) {
            Log.w(TAG, e.getMessage());
            return -1;
        }
    }

    public long getCurrent(int control) throws ControlException {
        return read(GET_CUR, control);
    }

    public long getMin(int control) {
        return readOrMinusOne(GET_MIN, control);
    }

    public long getMax(int control) {
        return readOrMinusOne(GET_MAX, control);
    }

    public long getDefault(int control) {
        return readOrMinusOne(GET_DEF, control);
    }

    public void setCurrent(int control, long value) throws ControlException {
        int length = lengthOf(control);
        byte[] data = new byte[length];
        // Writes the value little-endian, keeping only its low length bytes: 300 for GAIN is sent
        // as {0x2C, 0x01}, while 300 for a one-byte control is sent as 0x2C.
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (value >> (8 * i));
        }
        // Uses the same wIndex layout as request; 0x21 is a class request to the interface, host
        // to device.
        int index = ((control >> 8) << 8) | controlInterface.getId();
        if (connection.controlTransfer(0x21, SET_CUR, (control & 0xFF) << 8, index, data, length, TIMEOUT_MS) != length) {
            throw new ControlException("SET_CUR of control 0x" + Integer.toHexString(control) + " failed.");
        }
    }

    /**
     * True when the camera has the control and it can be read (GET_INFO bit 0).
     */
    public boolean isSupported(int control) {
        try {
            // Any failed transfer counts as unsupported instead of throwing.
            return (request(GET_INFO, control >> 8, control & 0xFF, 1) & 0x01) != 0;
        } catch (ControlException e) {
            return false;
        }
    }

    public long getFocusAbsolute() throws ControlException {
        return getCurrent(CameraControl.FOCUS_ABSOLUTE);
    }

    /**
     * True when the extension unit's control with this selector can be read.
     */
    public boolean isGettable(int selector) throws ControlException {
        return isSupported((EXTENSION_UNIT_ID << 8) | selector);
    }

    /**
     * The current value of the extension unit's one-byte control with this selector.
     */
    public long getValue(int selector) throws ControlException {
        // Always reads one byte, whatever lengthOf would give.
        return request(GET_CUR, EXTENSION_UNIT_ID, selector, 1);
    }

    public void setValue(int selector, long value) throws ControlException {
        setCurrent((EXTENSION_UNIT_ID << 8) | selector, value);
    }

    public boolean isGainSupported() {
        return isSupported(ProcessingControl.GAIN);
    }

    public boolean isSharpnessControlSupported() {
        return isSupported(ProcessingControl.SHARPNESS);
    }

    public long getGain() throws ControlException {
        return getCurrent(ProcessingControl.GAIN);
    }

    public long getGainMin() {
        return getMin(ProcessingControl.GAIN);
    }

    public long getGainMax() {
        return getMax(ProcessingControl.GAIN);
    }

    /**
     * The uncompressed YUY2 frame modes of the streaming interface's descriptors, each
     * {formatIndex, frameIndex, width, height, frameInterval (100 ns units)}.
     */
    public List<int[]> getFrameModes() {
        List<int[]> modes = new ArrayList<int[]>();
        byte[] raw = connection.getRawDescriptors();
        int interfaceNumber = -1;
        int yuy2Format = -1;
        // Steps from descriptor to descriptor by the length byte at offset 0. The walk ends when
        // raw is null, when fewer than three bytes remain, or when a length byte is not positive
        // as a signed byte, so a zero length cannot loop forever.
        for (int i = 0; raw != null && i + 2 < raw.length && raw[i] > 0; i += raw[i] & 0xFF) {
            int type = raw[i + 1] & 0xFF;
            // An interface descriptor (type 0x04) records which interface the following
            // class-specific descriptors belong to, and only those under the streaming interface
            // are parsed.
            if (type == 0x04) {
                interfaceNumber = raw[i + 2] & 0xFF;
            } else if (type == 0x24 && interfaceNumber == streamingInterface.getId()) {
                int subtype = raw[i + 2] & 0xFF;
                // A format descriptor (subtype 0x04) whose 16 bytes at offsets 5 to 20 match
                // GUID_YUY2 makes its format index current. Any other format clears it, so the
                // frame descriptors after it are skipped.
                if (subtype == 0x04 && Arrays.equals(Arrays.copyOfRange(raw, i + 5, i + 21), GUID_YUY2)) {
                    yuy2Format = raw[i + 3] & 0xFF;
                } else if (subtype == 0x04) {
                    yuy2Format = -1;
                } else if (subtype == 0x05 && yuy2Format != -1) {
                    // Byte 25 holds the count of discrete intervals, and each interval adds its
                    // own entry: a 640x480 frame listing three intervals yields three arrays, and
                    // a count of zero adds none.
                    int intervals = raw[i + 25] & 0xFF;
                    for (int k = 0; k < intervals; k++) {
                        modes.add(new int[]{yuy2Format, raw[i + 3] & 0xFF, le(raw, i + 5, 2), le(raw, i + 7, 2),
                                le(raw, i + 26 + 4 * k, 4)});
                    }
                }
            }
        }
        return modes;
    }

    /**
     * Reads length bytes little-endian, so {0x80, 0x02} gives 640; a four-byte value with its top
     * bit set comes out negative as an int.
     */
    private static int le(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Negotiates the mode (probe, then commit) and starts reading frames of frameSize bytes on the
     * engine's thread; each complete frame goes to the callback.
     */
    public void start(int formatIndex, int frameIndex, int frameInterval, final int frameSize,
                      final FrameCallback callback) throws ControlException {
        // Uses the 26-byte UVC 1.1 probe/commit layout, and bytes not set here stay zero for the
        // camera to fill in.
        byte[] probe = new byte[26];
        probe[0] = 0x01; // bmHint: keep dwFrameInterval
        probe[2] = (byte) formatIndex;
        probe[3] = (byte) frameIndex;
        // Puts dwFrameInterval little-endian in bytes 4 to 7: 333333 (30 fps in 100 ns units) is
        // sent as 0x15, 0x16, 0x05, 0x00.
        for (int i = 0; i < 4; i++) {
            probe[4 + i] = (byte) (frameInterval >> (8 * i));
        }
        int index = streamingInterface.getId();
        // The order matters: SET_CUR probe proposes, GET_CUR probe reads the camera's answer back
        // into the same array, and SET_CUR commit sends that answer unchanged. Only negative
        // results count as failure.
        if (connection.controlTransfer(0x21, SET_CUR, VS_PROBE_CONTROL << 8, index, probe, probe.length, TIMEOUT_MS) < 0
                || connection.controlTransfer(0xA1, GET_CUR, VS_PROBE_CONTROL << 8, index, probe, probe.length, TIMEOUT_MS) < 0
                || connection.controlTransfer(0x21, SET_CUR, VS_COMMIT_CONTROL << 8, index, probe, probe.length, TIMEOUT_MS) < 0) {
            throw new ControlException("Probe/commit failed.");
        }
        // Bytes 22 to 25 of the answered probe give the largest payload per transfer, which sizes
        // the bulk read buffer.
        final int payloadSize = le(probe, 22, 4);
        // Set before the thread starts, so its loop does not exit at once.
        running = true;
        streamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames(payloadSize, frameSize, callback);
            }
        }, "uvc-stream");
        streamThread.start();
    }

    /**
     * Each bulk payload starts with a header (length, then bit 0 FID, bit 1 EOF, bit 6 error); an
     * error or a frame of the wrong size is dropped.
     */
    private void readFrames(int payloadSize, int frameSize, FrameCallback callback) {
        byte[] payload = new byte[payloadSize];
        // Collects one frame across payloads; frameSize is only its starting capacity, and the
        // size is checked at end of frame.
        ByteArrayOutputStream frame = new ByteArrayOutputStream(frameSize);
        boolean error = false;
        while (running) {
            // The 100 ms timeout bounds how long the loop waits before rechecking running after
            // stop. A timeout gives a negative length and is skipped, as are payloads shorter than
            // the header's first two bytes.
            int length = connection.bulkTransfer(videoEndpoint, payload, payload.length, 100);
            if (length < 2) {
                continue;
            }
            int headerLength = payload[0] & 0xFF;
            int info = payload[1] & 0xFF;
            // Errors are ORed over every payload of the frame, so one bad payload drops the whole
            // frame.
            error |= (info & 0x40) != 0;
            frame.write(payload, headerLength, length - headerLength);
            // On EOF the frame is delivered only when it is error-free, exactly frameSize bytes,
            // and still running. toByteArray hands the callback a new array, so the buffer can be
            // reset and reused; the callback runs on the stream thread.
            if ((info & 0x02) != 0) {
                if (!error && frame.size() == frameSize && running) {
                    callback.onFrame(frame.toByteArray());
                }
                frame.reset();
                error = false;
            }
        }
    }

    /**
     * Stops reading and halts the streaming endpoint (CLEAR_FEATURE ENDPOINT_HALT).
     */
    public void stop() {
        running = false;
        // The join is skipped when stop runs on the stream thread itself, for example from inside
        // onFrame, since a thread cannot wait for itself; otherwise it waits at most one second.
        if (null != streamThread && Thread.currentThread() != streamThread) {
            try {
                streamThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        streamThread = null;
        // Sent even when the thread has not finished within the join, and its result is ignored.
        connection.controlTransfer(0x02, 0x01, 0, videoEndpoint.getAddress(), null, 0, TIMEOUT_MS);
    }
}
