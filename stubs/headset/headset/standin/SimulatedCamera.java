/*
 * Headset stand-in, camera part: plays the UVC camera of a simulated headset. It answers the video
 * class control requests (GET_CUR/MIN/MAX/DEF/INFO, SET_CUR) from its own control values, the
 * streaming probe/commit, and streams YUY2 frames, computed from those values and a frame counter,
 * as bulk payloads with the UVC payload header. Its descriptors list the frame modes it streams.
 */
package headset.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimulatedCamera {

    /** One camera control: its length, range, default and current value. */
    private static final class Control {
        final int length;
        final int min;
        final int max;
        final int def;
        int cur;

        Control(int length, int min, int max, int def) {
            this.length = length;
            this.min = min;
            this.max = max;
            this.def = def;
            this.cur = def;
        }
    }

    private static final int CT = 1, PU = 2, XU = 3;
    public static final int AE_MODE = CT << 8 | 0x02, EXPOSURE = CT << 8 | 0x04, FOCUS = CT << 8 | 0x06,
            FOCUS_AUTO = CT << 8 | 0x08, BRIGHTNESS = PU << 8 | 0x02, GAIN = PU << 8 | 0x04,
            POWER_LINE = PU << 8 | 0x05, SHARPNESS = PU << 8 | 0x08, WB_TEMPERATURE = PU << 8 | 0x0A,
            WB_AUTO = PU << 8 | 0x0B, INDICATOR = XU << 8 | 10;
    private static final int PAYLOAD_SIZE = 32768;

    private final Map<Integer, Control> controls = new HashMap<>();
    /** Each frame mode: {width, height, frame interval in 100 ns}. */
    private final List<int[]> modes = new ArrayList<>();
    private final byte[] probe = new byte[26];
    private boolean streaming = false;
    private int[] streamMode;
    private byte[] frame;
    private int frameOffset;
    private int frameNumber = 0;
    private long nextFrameNanos;
    private boolean fid = false;

    SimulatedCamera(SimulatedHeadset.Product product) {
        boolean bt35e = product == SimulatedHeadset.Product.BT_35E;
        controls.put(AE_MODE, new Control(1, 1, 8, 8));
        controls.put(EXPOSURE, bt35e ? new Control(4, 11, 1991, 166) : new Control(4, 5, 1000, 110));
        controls.put(BRIGHTNESS, new Control(2, -64, 64, 0));
        controls.put(POWER_LINE, new Control(1, 0, 2, 1));
        controls.put(SHARPNESS, new Control(2, 0, 7, 3));
        controls.put(WB_TEMPERATURE, new Control(2, 2800, 6500, 4600));
        controls.put(WB_AUTO, new Control(1, 0, 1, 1));
        modes.add(new int[]{640, 480, 333333});
        if (bt35e) {
            modes.add(new int[]{1280, 720, 333333});
        } else {
            controls.put(FOCUS, new Control(2, 0, 1023, 200));
            controls.put(FOCUS_AUTO, new Control(1, 0, 1, 1));
            controls.put(GAIN, new Control(2, 0, 100, 32));
            controls.put(INDICATOR, new Control(1, 0, 2, 2));
            modes.add(new int[]{640, 480, 166666});
            modes.add(new int[]{1280, 720, 333333});
            modes.add(new int[]{1920, 1080, 333333});
        }
    }

    /** The current value of a control (e.g. BRIGHTNESS), as the camera holds it. */
    public synchronized int get(int control) {
        return controls.get(control).cur;
    }

    /** Sets a control as if turned on the camera itself. */
    public synchronized void set(int control, int value) {
        controls.get(control).cur = value;
    }

    /** A control request to the video control interface; unit = index >> 8. */
    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        Control control = controls.get((index >> 8) << 8 | (value >> 8));
        if (control == null) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x01) {
            int v = valueOf(buffer, offset, control.length, control == controls.get(BRIGHTNESS));
            boolean aeMode = control == controls.get(AE_MODE);
            if (length != control.length || (aeMode ? v != 1 && v != 8 : v < control.min || v > control.max)) {
                return -1;
            }
            control.cur = v;
            return length;
        }
        int answer;
        switch (request) {
            case 0x81: answer = control.cur; break;
            case 0x82: answer = control.min; break;
            case 0x83: answer = control.max; break;
            case 0x87: answer = control.def; break;
            // Every control reports GET and SET support (0x03), even while its automatic mode is
            // on, where a UVC camera may also set the bit for a control disabled by automatic
            // mode.
            case 0x86: answer = 0x03; length = Math.min(length, 1); break;
            // GET_RES (0x84) and GET_LEN (0x85) land here and fail, while a UVC camera answers
            // GET_RES for range controls such as brightness.
            default: return -1;
        }
        int n = request == 0x86 ? 1 : control.length;
        if (length < n) {
            return -1;
        }
        for (int i = 0; i < n; i++) {
            buffer[offset + i] = (byte) (answer >> (8 * i));
        }
        return n;
    }

    private static int valueOf(byte[] buffer, int offset, int length, boolean signed) {
        int v = 0;
        for (int i = length - 1; i >= 0; i--) {
            v = (v << 8) | (buffer[offset + i] & 0xFF);
        }
        return signed && length == 2 ? (short) v : v;
    }

    /** Probe (selector 1) and commit (selector 2) on the video streaming interface. */
    synchronized int streamingControl(int requestType, int request, int value, byte[] buffer, int offset, int length) {
        int selector = value >> 8;
        if ((selector != 1 && selector != 2) || length < 26) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x01) {
            int formatIndex = buffer[offset + 2];
            int frameIndex = buffer[offset + 3];
            int interval = ByteBuffer.wrap(buffer, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (formatIndex != 1 || frameIndex < 1 || frameIndex > modes.size() || interval != modes.get(frameIndex - 1)[2]) {
                return -1;
            }
            System.arraycopy(buffer, offset, probe, 0, 26);
            int[] mode = modes.get(frameIndex - 1);
            ByteBuffer.wrap(probe).order(ByteOrder.LITTLE_ENDIAN).putInt(18, mode[0] * mode[1] * 2).putInt(22, PAYLOAD_SIZE);
            if (selector == 2) {
                streamMode = mode;
                streaming = true;
                frame = null;
                frameNumber = 0;
                nextFrameNanos = System.nanoTime();
            }
            return 26;
        }
        if (requestType == 0xA1 && request == 0x81) {
            System.arraycopy(probe, 0, buffer, offset, 26);
            return 26;
        }
        return -1;
    }

    synchronized void stopStreaming() {
        streaming = false;
    }

    /**
     * The next bulk payload: a 2-byte header (bit 0 frame id, bit 1 end of frame), then frame
     * bytes; a new frame comes at the mode's frame rate.
     */
    int read(byte[] buffer, int offset, int length) {
        long wait;
        synchronized (this) {
            if (!streaming) {
                wait = 10_000_000L;
            } else if (frame == null && System.nanoTime() < nextFrameNanos) {
                wait = nextFrameNanos - System.nanoTime();
            } else {
                if (frame == null) {
                    frame = render();
                    frameOffset = 0;
                    fid = !fid;
                    nextFrameNanos += streamMode[2] * 100L;
                }
                int n = Math.min(Math.min(length, PAYLOAD_SIZE) - 2, frame.length - frameOffset);
                boolean last = frameOffset + n == frame.length;
                buffer[offset] = 2;
                buffer[offset + 1] = (byte) ((fid ? 1 : 0) | (last ? 2 : 0));
                System.arraycopy(frame, frameOffset, buffer, offset + 2, n);
                frameOffset += n;
                if (last) {
                    frame = null;
                    frameNumber++;
                }
                return n + 2;
            }
        }
        try {
            Thread.sleep(Math.max(1, wait / 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /**
     * A YUY2 checkerboard that moves one square per frame; luma follows brightness, chroma
     * follows sharpness and white balance temperature.
     */
    private byte[] render() {
        int width = streamMode[0], height = streamMode[1];
        byte[] yuy2 = new byte[width * height * 2];
        int brightness = controls.get(BRIGHTNESS).cur;
        byte u = (byte) clamp(128 + (controls.get(SHARPNESS).cur - 3) * 8);
        byte v = (byte) clamp(128 + (controls.get(WB_TEMPERATURE).cur - 4600) / 40);
        byte light = (byte) clamp(128 + brightness + 40), dark = (byte) clamp(128 + brightness - 40);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 2) {
                int i = (y * width + x) * 2;
                byte luma = (((x >> 4) + (y >> 4) + frameNumber) & 1) == 0 ? light : dark;
                yuy2[i] = luma;
                yuy2[i + 1] = u;
                yuy2[i + 2] = luma;
                yuy2[i + 3] = v;
            }
        }
        return yuy2;
    }

    private static int clamp(int value) {
        return Math.max(16, Math.min(235, value));
    }

    /** The video streaming interface's class-specific descriptors: one YUY2 format, its frames. */
    void writeStreamingDescriptors(ByteArrayOutputStream out) {
        byte[] guid = {0x59, 0x55, 0x59, 0x32, 0x00, 0x00, 0x10, 0x00, (byte) 0x80, 0x00, 0x00, (byte) 0xAA, 0x00, 0x38, (byte) 0x9B, 0x71};
        ByteBuffer format = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        // Only the format and frame descriptors are written, while a UVC streaming interface's
        // class-specific descriptors begin with a VS_INPUT_HEADER, which this stub leaves out.
        format.put((byte) 27).put((byte) 0x24).put((byte) 0x04).put((byte) 1).put((byte) modes.size()).put(guid)
                .put((byte) 16).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
        out.write(format.array(), 0, 27);
        for (int i = 0; i < modes.size(); i++) {
            int[] mode = modes.get(i);
            int frameSize = mode[0] * mode[1] * 2;
            int bitRate = (int) Math.min(Integer.MAX_VALUE, frameSize * 8L * (10_000_000L / mode[2]));
            ByteBuffer frameDescriptor = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
            frameDescriptor.put((byte) 30).put((byte) 0x24).put((byte) 0x05).put((byte) (i + 1)).put((byte) 0)
                    .putShort((short) mode[0]).putShort((short) mode[1]).putInt(bitRate).putInt(bitRate)
                    .putInt(frameSize).putInt(mode[2]).put((byte) 1).putInt(mode[2]);
            out.write(frameDescriptor.array(), 0, 30);
        }
    }
}
