/*
 * Headset stand-in: a UsbDeviceConnection to the simulated headset. Routes the library's transfers
 * by interface and endpoint: CDC bulk lines, HID control and interrupt transfers, UVC control
 * requests and video payloads. It answers while the headset stays plugged in (a re-enumeration
 * keeps it) and fails (-1) once the headset is unplugged or the connection is closed.
 */
package headset.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric shadow that sends a connection's transfers to the simulated headset, not to a
 * device, by endpoint address or by the interface in the control index's low byte; CDC, HID input
 * and video transfers also need their interface claimed. Once the headset is unplugged or close
 * has run, transfers and claims fail, though close leaves the claims in place.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowHeadsetConnection extends ShadowUsbDeviceConnection {

    SimulatedHeadset headset;
    private volatile boolean open = true;
    private final Set<Integer> claimed = new HashSet<>();

    private SimulatedHeadset live() {
        SimulatedHeadset h = headset;
        return open && h != null && h.isPlugged() ? h : null;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        SimulatedHeadset h = live();
        if (h == null || h.findInterface(intf.getId()) == null) {
            return false;
        }
        synchronized (claimed) {
            claimed.add(intf.getId());
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        synchronized (claimed) {
            return claimed.remove(intf.getId());
        }
    }

    @Implementation
    protected void close() {
        open = false;
    }

    private boolean isClaimed(int interfaceId) {
        synchronized (claimed) {
            return claimed.contains(interfaceId);
        }
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        SimulatedHeadset h = live();
        if (h == null) {
            return -1;
        }
        // A clear-feature request to the video endpoint stops the camera stream and succeeds
        // whatever its value, while Android hands it to the device, which clears an endpoint halt.
        if (requestType == 0x02 && request == 0x01 && index == SimulatedHeadset.EP_VIDEO && h.camera != null) {
            h.camera.stopStreaming();
            return 0;
        }
        int interfaceId = index & 0xFF;
        if (interfaceId == SimulatedHeadset.IF_HID && h.findInterface(interfaceId) != null) {
            byte[] data = new byte[length];
            if (buffer != null) {
                System.arraycopy(buffer, offset, data, 0, length);
            }
            int n = h.hidControl(requestType, request, value, data, length);
            if (n > 0 && buffer != null && (requestType & 0x80) != 0) {
                System.arraycopy(data, 0, buffer, offset, n);
            }
            return n;
        }
        if (h.camera == null || !isClaimed(interfaceId)) {
            return -1;
        }
        if (interfaceId == SimulatedHeadset.IF_VIDEO_CONTROL) {
            return h.camera.control(requestType, request, value, index, buffer, offset, length);
        }
        if (interfaceId == SimulatedHeadset.IF_VIDEO_STREAMING) {
            return h.camera.streamingControl(requestType, request, value, buffer, offset, length);
        }
        return -1;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // The timeout is ignored: a transfer returns at once or after the simulated headset's own
        // short sleep, unlike Android, which blocks for up to timeout milliseconds.
        SimulatedHeadset h = live();
        if (h == null) {
            return -1;
        }
        switch (endpoint.getAddress()) {
            case SimulatedHeadset.EP_CDC_OUT:
                return isClaimed(SimulatedHeadset.IF_CDC_DATA) ? h.cdcWrite(slice(buffer, offset, length), length) : -1;
            case SimulatedHeadset.EP_CDC_IN:
                return isClaimed(SimulatedHeadset.IF_CDC_DATA) ? h.cdcRead(buffer, offset, length) : -1;
            case SimulatedHeadset.EP_HID_1:
            case SimulatedHeadset.EP_HID_2:
                return isClaimed(SimulatedHeadset.IF_HID) ? h.hidRead(endpoint.getAddress(), buffer, offset, length) : -1;
            case SimulatedHeadset.EP_VIDEO:
                return isClaimed(SimulatedHeadset.IF_VIDEO_STREAMING) ? h.camera.read(buffer, offset, length) : -1;
            default:
                return -1;
        }
    }

    private static byte[] slice(byte[] buffer, int offset, int length) {
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        return data;
    }

    /** Device, configuration, interface and endpoint descriptors, with the camera's formats. */
    @Implementation
    protected byte[] getRawDescriptors() {
        SimulatedHeadset h = headset;
        UsbDevice device = h == null ? null : h.device();
        if (device == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 18, 0x01, 0x00, 0x02, 0xEF, 0x02, 0x01, 64, device.getVendorId() & 0xFF, device.getVendorId() >> 8,
                device.getProductId() & 0xFF, device.getProductId() >> 8, 0x00, 0x01, 1, 2, 3, 1);
        write(out, 9, 0x02, 0, 0, device.getInterfaceCount(), 1, 0, 0x80, 125);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            write(out, 9, 0x04, intf.getId(), 0, intf.getEndpointCount(), intf.getInterfaceClass(), intf.getInterfaceSubclass(), 0, 0);
            if (intf.getId() == SimulatedHeadset.IF_VIDEO_STREAMING && h.camera != null) {
                h.camera.writeStreamingDescriptors(out);
            }
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                write(out, 7, 0x05, ep.getAddress(), ep.getAttributes(), ep.getMaxPacketSize() & 0xFF, ep.getMaxPacketSize() >> 8, ep.getInterval());
            }
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }
}
