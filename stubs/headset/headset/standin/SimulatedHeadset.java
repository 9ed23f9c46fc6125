/*
 * Headset stand-in: the USB-attached headset is a device these machines lack, so under Robolectric
 * this simulated headset plays it. It is attached and detached as Android does it (a
 * ShadowUsbManager device plus the attach/detach broadcasts), answers permission requests as the
 * user would, and answers every transfer of the library's managers from its own state: CDC command
 * lines, HID feature and input reports (sensors, built-in audio), and, through SimulatedCamera,
 * UVC control requests and video frames. ShadowHeadsetUsbManager and ShadowHeadsetConnection route
 * UsbManager and UsbDeviceConnection calls here.
 */
package headset.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SimulatedHeadset {

    /** The products the stand-in can play, with their USB ids and interfaces. */
    public enum Product {
        BT_30C("BT-30C", 0x04B8, 0x1201, false, true),
        BT_35E("BT-35E", 0x1BCF, 0x2CAC, true, true),
        BT_40("BT-40", 0x04B8, 0x0C10, false, true),
        BT_45C("BT-45C", 0x04B8, 0x0C13, true, true),
        DEBUG_DEVICE("Debug device", 0x0429, 0x0126, false, true),
        /** A BT-45C camera alone: only the video interfaces, so its product reads "Unknown". */
        CAMERA_ONLY("Camera only", 0x04B8, 0x0C12, true, false);

        public final String model;
        public final int vendorId;
        public final int productId;
        public final boolean hasCamera;
        public final boolean hasControl;

        Product(String model, int vendorId, int productId, boolean hasCamera, boolean hasControl) {
            this.model = model;
            this.vendorId = vendorId;
            this.productId = productId;
            this.hasCamera = hasCamera;
            this.hasControl = hasControl;
        }
    }

    /** BT-45C product id while its built-in audio is on (audio mode 0). */
    public static final int PID_BUILT_IN_AUDIO = 0x1202;
    static final int IF_HID = 0, IF_CDC_COMM = 1, IF_CDC_DATA = 2, IF_VIDEO_CONTROL = 3, IF_VIDEO_STREAMING = 4;
    static final int EP_HID_1 = 0x81, EP_HID_2 = 0x82, EP_CDC_OUT = 0x03, EP_CDC_IN = 0x84, EP_VIDEO = 0x85, EP_CDC_NOTIFY = 0x86;
    private static final int REPORT_ID_BUILT_IN_AUDIO = 0x30;
    private static final int[] GROUP_0 = {1, 2, 4, 5, 9, 10, 11};
    /** Motion (30) and stationary (29) detect share one report, kept as type 30: 0 motion, 1 stationary. */
    private static final int[] TYPES = {1, 2, 4, 5, 9, 10, 11, 15, 35, 14, 16, 30, 8193};

    private static SimulatedHeadset current;
    private static int deviceNumber = 0;

    public final Product product;
    public final SimulatedCamera camera;
    /** How the user answers a USB permission dialog. */
    public volatile boolean userGrants = true;
    /** Headset state that the answers are computed from; a run may change any of it. */
    public volatile String serial = "SN0012345";
    public volatile String firmware = "1.0.3";
    public volatile int displayState = 3;
    /** A temperature sensor with no reading (NaN) answers an empty field. */
    public volatile float displayTemperatureLeft = 36.5f;
    public volatile float displayTemperatureRight = 37.0f;
    public volatile float systemTemperature = 41.2f;
    public volatile int magneticAccuracy = 3;
    public volatile int rotationAccuracy = 2;
    private final Map<Integer, float[]> sensorValues = new HashMap<>();
    private final Set<Integer> enabledReports = new LinkedHashSet<>();
    private final Map<Integer, Integer> nextReport = new HashMap<>();
    private boolean audioJackOn = true;
    private boolean builtInAudioOn = false;
    private boolean permissionGranted = false;
    private UsbDevice device;
    /** The last device shown: its interfaces stay the headset's while it re-enumerates. */
    private UsbDevice lastDevice;
    private boolean plugged = false;
    private boolean reenumerating = false;
    private final ByteArrayOutputStream cdcReply = new ByteArrayOutputStream();

    private SimulatedHeadset(Product product) {
        this.product = product;
        this.camera = product.hasCamera ? new SimulatedCamera(product) : null;
        setSensor(1, 0f, -9.81f, 0.5f);
        setSensor(2, 20f, -5f, 40f);
        setSensor(4, 0.1f, 0f, -0.05f);
        setSensor(5, 300f);
        setSensor(9, 0f, 9.81f, 0f);
        setSensor(10, 0.2f, 0f, 0f);
        setSensor(11, 0f, 0f, 0.3826834f, 0.9238795f);
        setSensor(15, 0f, 0f, 0.5f, 0.8660254f);
        setSensor(35, 0f, 9.8f, 0.4f);
        setSensor(14, 21f, -4f, 41f);
        setSensor(16, 0.1f, 0.02f, -0.05f);
        setSensor(30, 1f);
        setSensor(8193, 2f);
    }

    /** The headset plugged in now, or null. */
    public static synchronized SimulatedHeadset current() {
        return current;
    }

    /** Plugs a headset of the product in; USB permission is not held until the user grants it. */
    public static synchronized SimulatedHeadset attach(Product product) {
        if (current != null) {
            current.detach();
        }
        current = new SimulatedHeadset(product);
        current.plugged = true;
        current.enumerate();
        return current;
    }

    /** Plugs the headset in with USB permission already held, as after an earlier "allow". */
    public static SimulatedHeadset attachWithPermission(Product product) {
        SimulatedHeadset headset = attach(product);
        headset.permissionGranted = true;
        headset.usbManager().addOrUpdateUsbDevice(headset.device, true);
        return headset;
    }

    /** Unplugs the headset: its device leaves and its connections stop answering. */
    public synchronized void detach() {
        plugged = false;
        leave();
        synchronized (SimulatedHeadset.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    static synchronized void reset() {
        current = null;
        deviceNumber = 0;
    }

    public synchronized boolean isPlugged() {
        return plugged;
    }

    /** The device the headset shows now, or null while it re-enumerates. */
    public synchronized UsbDevice device() {
        return device;
    }

    /** 0 with the built-in audio on, 1 with the audio jack on (BT-45C), else -1. */
    public synchronized int audioMode() {
        return builtInAudioOn ? 0 : audioJackOn ? 1 : -1;
    }

    public synchronized void setSensor(int type, float... values) {
        sensorValues.put(type == 29 ? 30 : type, values.clone());
    }

    public synchronized boolean isSensorEnabled(int type) {
        return alwaysStreams() ? supportsSensor(type) : enabledReports.contains(reportId(type));
    }

    ShadowHeadsetUsbManager usbManager() {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return Shadow.extract(manager);
    }

    /** A BT-45C shows another product id while its built-in audio is on. */
    private int currentProductId() {
        return product == Product.BT_45C && builtInAudioOn ? PID_BUILT_IN_AUDIO : product.productId;
    }

    private void enumerate() {
        reenumerating = false;
        device = buildDevice(currentProductId());
        lastDevice = device;
        usbManager().addOrUpdateUsbDevice(device, permissionGranted);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    private void leave() {
        if (device == null) {
            return;
        }
        UsbDevice gone = device;
        device = null;
        usbManager().removeUsbDevice(gone);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, gone);
    }

    /**
     * Leaves the bus, as on an audio route switch; it comes back, with the product id of the new
     * state, once the host has looked at its devices without it.
     */
    private void reenumerate() {
        leave();
        reenumerating = true;
    }

    /** Called after each look of the host at its device list. */
    synchronized void hostLooked() {
        if (plugged && reenumerating) {
            enumerate();
        }
    }

    private static void broadcast(String action, UsbDevice device) {
        Intent intent = new Intent(action);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    synchronized boolean owns(UsbDevice candidate) {
        return device != null && device.equals(candidate);
    }

    /** The user's answer to a permission dialog; a grant holds for the whole headset. */
    synchronized boolean answerPermission() {
        if (userGrants) {
            permissionGranted = true;
        }
        return permissionGranted;
    }

    private UsbDevice buildDevice(int productId) {
        List<UsbInterface> interfaces = new ArrayList<>();
        if (product.hasControl) {
            interfaces.add(intf(IF_HID, UsbConstants.USB_CLASS_HID, 0,
                    ep(EP_HID_1, UsbConstants.USB_ENDPOINT_XFER_INT, 64), ep(EP_HID_2, UsbConstants.USB_ENDPOINT_XFER_INT, 64)));
            interfaces.add(intf(IF_CDC_COMM, UsbConstants.USB_CLASS_COMM, 2, ep(EP_CDC_NOTIFY, UsbConstants.USB_ENDPOINT_XFER_INT, 16)));
            interfaces.add(intf(IF_CDC_DATA, UsbConstants.USB_CLASS_CDC_DATA, 0,
                    ep(EP_CDC_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64), ep(EP_CDC_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64)));
        }
        if (product.hasCamera) {
            interfaces.add(intf(IF_VIDEO_CONTROL, 0x0E, 1));
            interfaces.add(intf(IF_VIDEO_STREAMING, 0x0E, 2, ep(EP_VIDEO, UsbConstants.USB_ENDPOINT_XFER_BULK, 512)));
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "headset", 0x80, 250);
        configuration.setInterfaces(interfaces.toArray(new UsbInterface[0]));
        String name = String.format(Locale.US, "/dev/bus/usb/001/%03d", ++deviceNumber);
        return new UsbDevice.Builder(name, product.vendorId, productId, 0xEF, 2, 1, "Headset maker",
                product.model, "1.00", new UsbConfiguration[]{configuration}, serial,
                true, true, false, false, product.hasCamera).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    private static UsbInterface intf(int id, int interfaceClass, int subclass, UsbEndpoint... endpoints) {
        UsbInterface intf = new UsbInterface(id, 0, null, interfaceClass, subclass, 0);
        intf.setEndpoints(endpoints);
        return intf;
    }

    private static UsbEndpoint ep(int address, int type, int maxPacketSize) {
        return new UsbEndpoint(address, type, maxPacketSize, 1);
    }

    synchronized UsbInterface findInterface(int id) {
        UsbDevice shown = lastDevice;
        if (shown == null) {
            return null;
        }
        for (int i = 0; i < shown.getInterfaceCount(); i++) {
            if (shown.getInterface(i).getId() == id) {
                return shown.getInterface(i);
            }
        }
        return null;
    }

    // ---- CDC: an ASCII command line on bulk OUT, its reply line on bulk IN ----

    int cdcWrite(byte[] data, int length) {
        String line = new String(data, 0, length, StandardCharsets.US_ASCII).trim();
        String reply = command(line);
        synchronized (cdcReply) {
            cdcReply.reset();
            byte[] bytes = (reply + "\r\n").getBytes(StandardCharsets.US_ASCII);
            cdcReply.write(bytes, 0, bytes.length);
        }
        return length;
    }

    int cdcRead(byte[] buffer, int offset, int length) {
        synchronized (cdcReply) {
            byte[] pending = cdcReply.toByteArray();
            if (pending.length == 0) {
                return -1;
            }
            int n = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, offset, n);
            cdcReply.reset();
            cdcReply.write(pending, n, pending.length - n);
            return n;
        }
    }

    /** NG 0: unknown command; NG 1: not available on this headset; NG 3: bad argument. */
    synchronized String command(String line) {
        String[] words = line.split(" ");
        boolean withSerial = product == Product.BT_40 || product == Product.BT_45C || product == Product.DEBUG_DEVICE;
        switch (words[0]) {
            case "gethserial":
                return withSerial && serial != null ? serial : "NG 1";
            case "getfirmver":
                return firmware != null ? firmware : "NG 1";
            case "getsystemstat":
                return withSerial ? Integer.toString(displayState) : "NG 1";
            case "getdisptemp":
                return withSerial ? reading(displayTemperatureLeft) + "," + reading(displayTemperatureRight) : "NG 1";
            case "getsystemp":
                return withSerial ? reading(systemTemperature) : "NG 1";
            case "setaudio":
                if (product != Product.BT_45C) {
                    return "NG 1";
                }
                if (words.length != 2 || !(words[1].equals("0") || words[1].equals("1"))) {
                    return "NG 3";
                }
                if (audioJackOn != words[1].equals("1")) {
                    audioJackOn = !audioJackOn;
                    reenumerate();
                }
                return "OK";
            default:
                return "NG 0";
        }
    }

    private static String reading(float value) {
        return Float.isNaN(value) ? "" : String.format(Locale.US, "%.1f", value);
    }

    // ---- HID: feature reports turn sensors and the built-in audio on or off ----

    /** SET_REPORT (0x21, 0x09) of a feature report; GET_REPORT (0xA1, 0x01) reads one back. */
    synchronized int hidControl(int requestType, int request, int value, byte[] buffer, int length) {
        int reportId = value & 0xFF;
        if (requestType == 0x21 && request == 0x09 && length >= 2) {
            if (reportId == REPORT_ID_BUILT_IN_AUDIO) {
                if (product != Product.BT_45C) {
                    return -1;
                }
                if (builtInAudioOn != (buffer[1] != 0)) {
                    builtInAudioOn = !builtInAudioOn;
                    reenumerate();
                }
                return length;
            }
            if (!supportsReport(reportId)) {
                return -1;
            }
            if (buffer[1] != 0) {
                enabledReports.add(reportId);
            } else {
                enabledReports.remove(reportId);
            }
            return length;
        }
        if (requestType == 0xA1 && request == 0x01 && length >= 2) {
            buffer[0] = (byte) reportId;
            buffer[1] = (byte) (enabledReports.contains(reportId) ? 1 : 0);
            return length;
        }
        return -1;
    }

    private boolean alwaysStreams() {
        return product == Product.BT_30C || product == Product.BT_35E;
    }

    private boolean supportsSensor(int type) {
        return product.hasControl && (inGroup0(type) || (!alwaysStreams() && sensorValues.containsKey(type == 29 ? 30 : type)));
    }

    private boolean supportsReport(int reportId) {
        for (int type : TYPES) {
            if (reportId(type) == reportId && supportsSensor(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inGroup0(int type) {
        for (int t : GROUP_0) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    static int reportId(int type) {
        switch (type) {
            case 1: return 0x02;
            case 4: return 0x04;
            case 2: return 0x06;
            case 11: return 0x08;
            case 5: return 0x0A;
            case 10: return 0x0C;
            case 9: return 0x0E;
            case 15: return 0x10;
            case 35: return 0x12;
            case 16: return 0x14;
            case 14: return 0x16;
            case 30:
            case 29: return 0x18;
            default: return 0x1A;
        }
    }

    /**
     * The next input report of the endpoint's sensor group, in turn over the streaming sensors,
     * or -1 when none streams; paced at about 200 reports a second.
     */
    int hidRead(int endpoint, byte[] buffer, int offset, int length) {
        byte[] report;
        synchronized (this) {
            List<Integer> types = new ArrayList<>();
            for (int type : TYPES) {
                if ((endpoint == EP_HID_1) == inGroup0(type) && isSensorEnabled(type)) {
                    types.add(type);
                }
            }
            report = types.isEmpty() ? null : encode(types.get(nextReport.merge(endpoint, 1, Integer::sum) % types.size()));
        }
        try {
            Thread.sleep(report == null ? 10 : 5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (report == null) {
            return -1;
        }
        int n = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, offset, n);
        return n;
    }

    /** Encodes a sensor's values the way the library's SensorData decodes them. */
    private byte[] encode(int type) {
        float[] v = sensorValues.get(type);
        int id = reportId(type);
        switch (type) {
            case 1: return ints(id, 0, -1e8 / 9.80665, v, -1);
            case 10:
            case 9: return ints(id, 0, 1e8 / 9.80665, v, -1);
            case 4: return ints(id, 0, 1e6 * 180 / Math.PI, v, -1);
            case 2: return ints(id, 0, 1e5, v, magneticAccuracy);
            case 11: return ints(id, 0, 1e8, v, rotationAccuracy);
            case 5: return ints(id, 0, 1, v, -1);
            case 15: return ints(id, 0, 1e8, v, -1);
            case 35: return ints(id, 1, 1e8 / 9.80665, v, -1);
            case 16: return ints(id, 1, 1e6 * 180 / Math.PI, v, -1);
            case 14: return ints(id, 1, 1e5, v, -1);
            default: return new byte[]{(byte) id, 0, 0, 0, (byte) v[0]};
        }
    }

    private static byte[] ints(int id, int extraHeader, double factor, float[] values, int accuracy) {
        ByteBuffer report = ByteBuffer.allocate(3 + extraHeader + 4 * values.length + (accuracy >= 0 ? 1 : 0))
                .order(ByteOrder.LITTLE_ENDIAN);
        report.put((byte) id).put((byte) 0).put((byte) 0);
        if (extraHeader == 1) {
            report.put((byte) 0);
        }
        for (float value : values) {
            report.putInt((int) Math.round(value * factor));
        }
        if (accuracy >= 0) {
            report.put((byte) accuracy);
        }
        return report.array();
    }
}
