/*
 * Switches and reports the audio mode of an attached device, choosing its behaviour from
 * DeviceInfoProvider's device model and product name. The constructors take four managers from
 * DeviceInfoProvider, register this controller with each, and request USB permission so that
 * AudioPermissionListener can open usbAudioManager and ModeRetryListener can replay a deferred
 * mode. setDeviceMode runs a fixed sequence of setaudio commands through displayManager and
 * built-in audio toggles through usbAudioManager. After each step it blocks on UsbPollTask until
 * the expected product ids attach or the device detaches. The static modePending and pendingMode
 * fields are shared by every instance and by ModeRetryListener.
 */
package com.epson.moverio.hardware.audio;

import android.content.Context;
import android.util.Log;

import app.support.text.util.MessageBuilder;
import com.epson.moverio.hardware.usb.UsbDeviceManager;
import com.epson.moverio.hardware.usb.UsbConnectionManager;
import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;
import com.epson.moverio.system.DeviceInfoProvider;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AudioModeController {
    /**
     * Static, so a mode deferred by any instance is replayed by whichever ModeRetryListener fires
     * next. setDeviceMode sets it and ModeRetryListener clears it.
     */
    public static boolean modePending = false;
    /**
     * The deferred mode, or -1 when nothing is pending. It only matters while modePending is true.
     */
    public static int pendingMode = -1;
    /**
     * Key passed to the open and isOpen calls; the constructors set it to this controller. Some
     * methods pass this directly instead, which is the same object unless owner is reassigned.
     */
    public Object owner = null;
    public final UsbDeviceStateCallback deviceListener = new DeviceListener(this);
    public UsbDeviceManager deviceManager = null;
    /**
     * Holds an AudioPermissionListener. The constructors register it with displayManager under
     * permissionKey.
     */
    public PermissionGrantResultCallback audioPermissionListener = new AudioPermissionListener(this);
    public UsbDeviceManager displayManager = null;
    /**
     * Holds a ModeRetryListener, registered with usbAudioManager so that a granted permission can
     * replay pendingMode.
     */
    public PermissionGrantResultCallback modeRetryListener = new ModeRetryListener(this);
    public UsbDeviceManager audioDevice = null;
    /**
     * Read only by getBufferSize for BT-30C; at its initial 0 that product reports 20 rather than
     * 33.
     */
    public int channelCount = 0;
    public boolean opened = false;
    public Context context = null;
    /**
     * A plain object used only as the key for the two internal permission requests, kept apart
     * from the key this, which the two-argument constructor uses for a caller's callback.
     */
    public Object permissionKey = null;
    /**
     * Runs pollTask for waitForUsbEvent. close shuts it down and clears it together with
     * pendingTask.
     */
    public ExecutorService executor = null;
    public Future<Integer> pendingTask = null;
    /**
     * One task instance is reused by every waitForUsbEvent call, which rewrites its fields each
     * time, so waits must not overlap. setDeviceMode's lock keeps its own waits in sequence.
     */
    public UsbPollTask pollTask = null;
    public final String tag = AudioModeController.class.getSimpleName();
    public DeviceInfoProvider systemInfo = null;
    public UsbConnectionManager usbAudioManager = null;

    /**
     * Polls the USB product id until the expected devices attach or the device detaches.
     */
    private class UsbPollTask implements Callable<Integer> {
        /**
         * One of the two USB broadcast action strings. Any other value matches neither branch, so
         * call sleeps through every try and returns -1.
         */
        public String action = null;
        public long intervalMs = 0;
        public int[] productIds = null;
        /**
         * Upper bound on checks. With waitForUsbEvent's 26 tries at 200 ms, a wait that never
         * matches lasts about 26 × 200 = 5200 ms, because call also sleeps after the last failed
         * check.
         */
        public int tries = 0;

        private UsbPollTask() {
        }

        @Override
        public Integer call() throws Exception {
            // The result stays -1 unless a check succeeds, and it only ever changes to 0, so it
            // need not be reset between tries.
            int result = -1;
            for (int attempt = 0; attempt < this.tries; attempt++) {
                char c = 65535;
                // Hash first, then equals, to map the action to 0 for attach or 1 for detach;
                // 65535 means neither.
                switch (this.action.hashCode()) {
                    case -2114103349:
                        if (this.action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                            c = 0;
                            break;
                        }
                        break;
                    case -1608292967:
                        if (this.action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                            c = 1;
                            break;
                        }
                        break;
                }
                switch (c) {
                    case 0:
                        // Attach succeeds when the current product id equals any entry. For
                        // example, productIds {4610} with findProductId returning 4610 gives 0 on
                        // that try.
                        int productId = AudioModeController.this.audioDevice.findProductId();
                        int length = this.productIds.length;
                        int index = 0;
                        while (true) {
                            if (index >= length) {
                                break;
                            } else if (productId == this.productIds[index]) {
                                result = 0;
                                break;
                            } else {
                                index++;
                            }
                        }
                        break;
                    case 1:
                        // Detach ignores productIds and succeeds once findProductId returns -1.
                        if (-1 == AudioModeController.this.audioDevice.findProductId()) {
                            result = 0;
                            break;
                        }
                        break;
                }
                if (result == 0) {
                    break;
                }
                // Sleeps only after a failed check. An interrupt during the sleep ends call with
                // InterruptedException, which reaches waitForUsbEvent wrapped in
                // ExecutionException.
                Thread.sleep(this.intervalMs);
            }
            return result;
        }

        /**
         * Static helper that overwrites all four fields of the shared task; waitForUsbEvent
         * supplies 26 tries at 200 ms.
         */
        public static void configure(UsbPollTask task, int[] productIds, String action, int tries, long intervalMs) {
            task.productIds = productIds;
            task.action = action;
            task.tries = tries;
            task.intervalMs = intervalMs;
        }
    }

    /**
     * Takes each manager from DeviceInfoProvider and registers this controller on it. It then
     * requests permission on displayManager and usbAudioManager under permissionKey, so the results
     * reach AudioPermissionListener and ModeRetryListener.
     */
    public AudioModeController(Context context) {
        this.context = context;
        this.systemInfo = new DeviceInfoProvider(this.context);
        this.displayManager = this.systemInfo.getDeviceManager();
        this.displayManager.register(this);
        this.usbAudioManager = this.systemInfo.getConnectionManager();
        this.usbAudioManager.register(this);
        this.deviceManager = this.systemInfo.getFirmwareManager();
        this.deviceManager.register(this);
        this.audioDevice = this.systemInfo.getUsbMonitor();
        this.audioDevice.register(this);
        this.audioDevice.addStateCallback(this.deviceListener);
        this.pollTask = new UsbPollTask();
        // permissionKey is created before the two requests below so they carry a non-null key.
        this.permissionKey = new Object();
        this.owner = this;
        this.displayManager.requestPermission(this.permissionKey, this.audioPermissionListener);
        this.usbAudioManager.requestPermission(this.permissionKey, this.modeRetryListener);
    }

    /**
     * Same setup as the one-argument constructor, plus requests on displayManager, usbAudioManager
     * and deviceManager that deliver results to the caller's callback under the key this.
     */
    public AudioModeController(Context context, final PermissionGrantResultCallback permissionGrantResultCallback) {
        this.context = context;
        this.systemInfo = new DeviceInfoProvider(this.context);
        this.displayManager = this.systemInfo.getDeviceManager();
        this.displayManager.register(this);
        this.usbAudioManager = this.systemInfo.getConnectionManager();
        this.usbAudioManager.register(this);
        this.deviceManager = this.systemInfo.getFirmwareManager();
        this.deviceManager.register(this);
        this.audioDevice = this.systemInfo.getUsbMonitor();
        this.audioDevice.register(this);
        this.audioDevice.addStateCallback(this.deviceListener);
        this.pollTask = new UsbPollTask();
        // These run before permissionKey exists, but they use this as the key, so its null value
        // does not affect them.
        this.displayManager.requestPermission(this, permissionGrantResultCallback);
        this.usbAudioManager.requestPermission(this, permissionGrantResultCallback);
        this.deviceManager.requestPermission(this, permissionGrantResultCallback);
        this.permissionKey = new Object();
        this.owner = this;
        this.displayManager.requestPermission(this.permissionKey, this.audioPermissionListener);
        this.usbAudioManager.requestPermission(this.permissionKey, this.modeRetryListener);
    }

    /**
     * Mode 0 switches to the built-in audio device, mode 1 to the audio jack.
     * If the audio manager is not open yet, it is opened and the mode is applied later.
     */
    public final synchronized int setDeviceMode(int mode) {
        // Result is 0 on success and -1 on failure, deferral or an unknown mode. It also stays 0
        // when the mode is already set, and in that case nothing is closed.
        int result = 0;
        synchronized (this) {
            // getDeviceMode returns -1 when the mode cannot be read, so a request for mode -1 is
            // treated as already set and returns 0.
            if (mode == getDeviceMode()) {
                Log.w(this.tag, "Already set device mode. " + mode);
            } else if (!this.usbAudioManager.isOpen(this.owner)) {
                try {
                    this.usbAudioManager.open(this.owner);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                modePending = true;
                pendingMode = mode;
                result = -1;
            } else {
                switch (mode) {
                    case 0:
                        // Mode 0 runs in this order: send setaudio 0, wait for a detach, enable
                        // built-in audio, then wait for id 4610 to attach. Each step runs only if
                        // the previous one did not return -1.
                        result = sendDisplayCommand(0, new Integer[]{0, 1}, "setaudio %d");
                        if (-1 != result) {
                            // The id list is ignored for a detach wait, so any device still
                            // reporting a product id keeps this wait going.
                            result = waitForUsbEvent(new int[]{3091, 3090, 822}, "android.hardware.usb.action.USB_DEVICE_DETACHED");
                            if (-1 != result) {
                                result = this.usbAudioManager.setBuiltInAudio(1);
                                if (-1 != result) {
                                    result = waitForUsbEvent(new int[]{4610}, "android.hardware.usb.action.USB_DEVICE_ATTACHED");
                                    // Only the final wait's failure reaches this log; a failed
                                    // setBuiltInAudio(1) leaves result at -1 with no message.
                                    if (-1 == result) {
                                        Log.w(this.tag, "Not detect built-in audio attached.");
                                        break;
                                    }
                                }
                            } else {
                                Log.w(this.tag, "Not detect audio-jack detached.");
                                break;
                            }
                        } else {
                            Log.e(this.tag, "Failure to change audio-jack state from ON to OFF.");
                        }
                        break;
                    case 1:
                        // Mode 1 reverses the order: disable built-in audio, wait for a detach,
                        // send setaudio 1, then wait for any of six ids to attach. Those are the
                        // same ids that getDeviceMode maps to mode 1.
                        result = this.usbAudioManager.setBuiltInAudio(0);
                        if (-1 != result) {
                            result = waitForUsbEvent(new int[]{4610}, "android.hardware.usb.action.USB_DEVICE_DETACHED");
                            if (-1 != result) {
                                result = sendDisplayCommand(1, new Integer[]{0, 1}, "setaudio %d");
                                if (-1 != result) {
                                    result = waitForUsbEvent(new int[]{3091, 3090, 822, 294, 296, 298}, "android.hardware.usb.action.USB_DEVICE_ATTACHED");
                                    if (-1 == result) {
                                        Log.w(this.tag, "Not detect built-in audio attached.");
                                        break;
                                    }
                                } else {
                                    Log.e(this.tag, "Failure to change audio-jack state from ON to OFF.");
                                    break;
                                }
                            } else {
                                Log.w(this.tag, "Not detect built-in audio detached.");
                                break;
                            }
                        }
                        break;
                    // Reached only when usbAudioManager is open. An unknown mode such as 2 logs
                    // and returns -1 without closing.
                    default:
                        Log.e(this.tag, "Unknown device mode. " + mode);
                        result = -1;
                        break;
                }
                // Only a fully successful switch closes, which shuts the executor down and removes
                // this controller from displayManager and usbAudioManager. Failures leave
                // everything as it was.
                if (result == 0) {
                    Log.d(this.tag, "Automatically close.");
                    close();
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 only on the Interface model with displayManager open and a reply containing OK.
     * For example, value = 1 with "setaudio %d" sends "setaudio 1". Every other path returns -1.
     */
    public final int sendDisplayCommand(int value, Integer[] allowedValues, String commandFormat) {
        // value must be one of allowedValues; setDeviceMode passes {0, 1}, so only 0 and 1 pass.
        if (!Arrays.asList(allowedValues).contains(value)) {
            MessageBuilder.logMessage("Argument error.(", value, ")", this.tag);
            return -1;
        }
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        // Hash then equals picks 0 for Standalone, 1 for Interface and 2 for Unknown. Anything
        // else stays 65535 and falls to the default, as Unknown does.
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                // Standalone breaks to the final return -1 without logging.
                break;
            case 1:
                if (!this.displayManager.isOpen(this)) {
                    Log.e(this.tag, "Not execute DisplayManager#open yet.");
                    break;
                } else {
                    String command = String.format(commandFormat, value);
                    String reply = this.displayManager.sendCommand(command);
                    // A null reply counts as failure, as does any reply without the substring OK.
                    if (reply == null || !reply.contains("OK")) {
                        Log.w(this.tag, MessageBuilder.concat("\"", command, "\" is failed. [", reply, "]"));
                        return -1;
                    }
                    return 0;
                }
            default:
                Log.e(this.tag, "Unknown model.");
                break;
        }
        return -1;
    }

    /**
     * Blocks the calling thread on Future.get until pollTask finishes and returns its 0 or -1. An
     * interrupt or a task exception is printed and mapped to -1. executor is created by the first
     * wait after construction or close.
     */
    public final int waitForUsbEvent(int[] productIds, String action) {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        // The task is configured before it is submitted, so it never runs with the previous
        // wait's fields. pendingTask is kept on the instance so that close can drop it.
        UsbPollTask.configure(this.pollTask, productIds, action, 26, 200);
        this.pendingTask = this.executor.submit(this.pollTask);
        try {
            return this.pendingTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -1;
        } catch (ExecutionException e2) {
            e2.printStackTrace();
            return -1;
        }
    }

    /**
     * Only the Interface model does anything. Standalone returns silently and any other model only
     * logs.
     */
    public void close() {
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return;
            case 1:
                // The listeners on deviceManager and audioDevice, and the deviceListener state
                // callback, stay registered.
                this.displayManager.unregister(this);
                this.usbAudioManager.unregister(this);
                // A closed controller's retry listener no longer hears permission results.
                this.usbAudioManager.detach(this.permissionKey);
                // Shutdown is skipped when executor is null or already shut down. Both fields are
                // nulled either way, so a second call finds executor null and skips shutdown.
                if (!(this.executor == null || this.executor.isShutdown())) {
                    this.executor.shutdown();
                }
                this.executor = null;
                this.pendingTask = null;
                return;
            default:
                Log.e(this.tag, "Unknown model.");
                return;
        }
    }

    /**
     * Returns 0 or 1 from the product name and, for BT-45C, from the current USB product id. It
     * returns -1 when it cannot tell.
     */
    public int getDeviceMode() {
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        int result = -1;
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return result;
            case 1:
                // Uses owner as the key here, while several other queries pass this; both are this
                // controller after construction.
                if (this.displayManager.isOpen(this.owner)) {
                    switch (DeviceInfoProvider.getProductName()) {
                        case "BT-35E":
                        case "BT-30C":
                        case "BT-40":
                            return 1;
                        case "BT-45C":
                            // Worked mapping: id 4610 gives 0, the id setDeviceMode waits for in
                            // mode 0. Ids 294, 296, 298, 822, 3090 and 3091 give 1, the ids it
                            // waits for in mode 1.
                            switch (this.audioDevice.findProductId()) {
                                case 294:
                                case 296:
                                case 298:
                                case 822:
                                    return 1;
                                case 3090:
                                case 3091:
                                    return 1;
                                case 4610:
                                    return 0;
                                default:
                                    // findProductId is called a second time for the log, so the
                                    // logged id may differ if the device changed between the
                                    // calls.
                                    Log.w(this.tag, MessageBuilder.builder("Unknown audio device mode. ").append(this.audioDevice.findProductId()).toString());
                                    return result;
                            }
                        // Debug device returns -1 with no warning, unlike an unrecognised name.
                        case "Debug device":
                            return result;
                        default:
                            Log.w(this.tag, "Unknown product name.");
                            return result;
                    }
                } else {
                    Log.e(this.tag, "Not execute AudioManager#open yet.");
                    return result;
                }
            default:
                Log.e(this.tag, "Unknown model.");
                return result;
        }
    }

    /**
     * Only a BT-45C on an open Interface model yields 4. All other products, listed or not, give
     * -1 without a warning.
     */
    public int getRouteType() {
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        int result = -1;
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return result;
            case 1:
                if (this.displayManager.isOpen(this)) {
                    switch (DeviceInfoProvider.getProductName()) {
                        case "BT-35E":
                        case "BT-30C":
                        case "BT-40":
                        default:
                            return result;
                        case "Debug device":
                            return result;
                        case "BT-45C":
                            return 4;
                    }
                } else {
                    Log.e(this.tag, "Not execute AudioManager#open yet.");
                    return result;
                }
            default:
                Log.e(this.tag, "Unknown model.");
                return result;
        }
    }

    /**
     * Reports 0 only for a BT-45C on an open Interface model. This is a fixed value, not read from
     * the device.
     */
    public int getJackState() {
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        int result = -1;
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return result;
            case 1:
                if (this.displayManager.isOpen(this)) {
                    switch (DeviceInfoProvider.getProductName()) {
                        case "BT-35E":
                        case "BT-30C":
                        case "BT-40":
                        case "Debug device":
                            return result;
                        case "BT-45C":
                            return 0;
                        default:
                            return result;
                    }
                } else {
                    Log.e(this.tag, "Not execute AudioManager#open yet.");
                    return result;
                }
            default:
                Log.e(this.tag, "Unknown model.");
                return result;
        }
    }

    /**
     * Returns a new mutable list, or null on Standalone, when displayManager is not open, for an
     * unknown model or product, and for Debug device. Callers must check for null.
     */
    public List<Integer> getSupportedModes() {
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        ArrayList modes = null;
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return modes;
            case 1:
                if (this.displayManager.isOpen(this.owner)) {
                    switch (DeviceInfoProvider.getProductName()) {
                        case "BT-35E":
                        case "BT-30C":
                        case "BT-40":
                            // BT-35E, BT-30C and BT-40 support only mode 1, while BT-45C supports
                            // both modes that setDeviceMode can switch between.
                            modes = new ArrayList(Arrays.asList(new Integer[]{1}));
                            break;
                        case "BT-45C":
                            modes = new ArrayList(Arrays.asList(new Integer[]{0, 1}));
                            break;
                        default:
                            Log.w(this.tag, "Unknown product name.");
                            break;
                    }
                    return modes;
                } else {
                    Log.e(this.tag, "Not execute AudioManager#open yet.");
                    return modes;
                }
            default:
                Log.e(this.tag, "Unknown model.");
                return modes;
        }
    }

    /**
     * Standalone returns 15 before any open check. On Interface, BT-35E gives 15, BT-30C gives 33
     * for one channel and 20 otherwise, and every other product gives -1.
     */
    public int getBufferSize() {
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        int result = -1;
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return 15;
            case 1:
                if (this.displayManager.isOpen(this)) {
                    result = -1;
                    switch (DeviceInfoProvider.getProductName()) {
                        case "BT-35E":
                            return 15;
                        case "BT-30C":
                            // channelCount starts at 0, so BT-30C reports 20 unless channelCount
                            // has been set to 1.
                            if (1 == this.channelCount) {
                                return 33;
                            }
                            return 20;
                        case "BT-40":
                            return result;
                        default:
                            return result;
                    }
                } else {
                    Log.e(this.tag, "Not execute AudioManager#open yet.");
                    return result;
                }
            default:
                Log.e(this.tag, "Unknown model.");
                return -1;
        }
    }

    /**
     * Standalone always gives 0. On an open Interface model only BT-35E and BT-30C give 0; any
     * other product gives -1.
     */
    public int getStatus() {
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        int result = -1;
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return 0;
            case 1:
                if (this.displayManager.isOpen(this)) {
                    switch (DeviceInfoProvider.getProductName()) {
                        case "BT-35E":
                        case "BT-30C":
                            return 0;
                        default:
                            return result;
                    }
                } else {
                    Log.e(this.tag, "Not execute AudioManager#open yet.");
                    return result;
                }
            default:
                Log.e(this.tag, "Unknown model.");
                return result;
        }
    }

    /**
     * Unlike the other queries this needs no open displayManager. It is true only on Interface
     * with BT-35E, BT-30C or BT-45C.
     */
    public boolean isSupportedProduct() {
        boolean supported = false;
        String deviceModel = DeviceInfoProvider.getDeviceModel();
        char c = 65535;
        switch (deviceModel.hashCode()) {
            case -1788375783:
                if (deviceModel.equals("Interface")) {
                    c = 1;
                    break;
                }
                break;
            case 708820069:
                if (deviceModel.equals("Standalone")) {
                    c = 0;
                    break;
                }
                break;
            case 1379812394:
                if (deviceModel.equals("Unknown")) {
                    c = 2;
                    break;
                }
                break;
        }
        switch (c) {
            case 0:
                return supported;
            case 1:
                switch (DeviceInfoProvider.getProductName()) {
                    case "BT-35E":
                    case "BT-30C":
                    case "BT-45C":
                        supported = true;
                        break;
                    // BT-40 and Debug device are known but unsupported, so they return false
                    // without the warning.
                    case "BT-40":
                    case "Debug device":
                        break;
                    default:
                        Log.w(this.tag, "Unknown product name.");
                        break;
                }
                return supported;
            default:
                Log.e(this.tag, "Unknown model.");
                return supported;
        }
    }
}
