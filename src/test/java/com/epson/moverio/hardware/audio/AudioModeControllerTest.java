/*
 * Robolectric tests for AudioModeController against a SimulatedHeadset attached by product. Each
 * test resets the library, attaches a headset with or without a USB grant, builds controllers
 * through openController() and checks their query answers, the headset's audio mode and product id
 * after setDeviceMode, and what close() leaves registered. answers() folds seven queries into one
 * string so one expected row covers a whole state.
 */
package com.epson.moverio.hardware.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.epson.moverio.LibraryReset;
import com.epson.moverio.hardware.usb.UsbAttachReceiver;
import com.epson.moverio.hardware.usb.UsbDeviceManager;

import headset.standin.SimulatedHeadset;
import headset.standin.SimulatedHeadset.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioModeControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LibraryReset.reset();
    }

    /**
     * Idling after construction delivers the queued attach and grant work, so the controller is
     * queried in its opened state.
     */
    private AudioModeController openController() {
        AudioModeController controller = new AudioModeController(context);
        LibraryReset.idle();
        return controller;
    }

    /**
     * Order of the seven fields: supported product, supported modes, device mode, route type, jack
     * state, buffer size, status; for example "true [1] 1 -1 -1 15 0" is a supported product with
     * mode 1 only, buffer size 15 and status 0.
     */
    private static String answers(AudioModeController c) {
        return c.isSupportedProduct() + " " + c.getSupportedModes() + " " + c.getDeviceMode() + " " + c.getRouteType()
                + " " + c.getJackState() + " " + c.getBufferSize() + " " + c.getStatus();
    }

    @Test
    public void queriesAnswerPerProductOnceOpen() throws Exception {
        // BT_45C alone lists both modes 0 and 1 and reports a route type and jack state; BT_40
        // still reports mode 1 but is unsupported, and DEBUG_DEVICE answers nothing.
        String[][] expected = {
                {"BT_45C", "true [0, 1] 1 4 0 -1 -1"},
                {"BT_35E", "true [1] 1 -1 -1 15 0"},
                {"BT_30C", "true [1] 1 -1 -1 20 0"},
                {"BT_40", "false [1] 1 -1 -1 -1 -1"},
                {"DEBUG_DEVICE", "false null -1 -1 -1 -1 -1"}};
        List<String> actual = new ArrayList<>();
        for (String[] row : expected) {
            // Reset each row, as every row attaches a different product to an otherwise untouched
            // library.
            LibraryReset.reset();
            SimulatedHeadset.attachWithPermission(Product.valueOf(row[0]));
            actual.add(row[0] + ": " + answers(openController()));
        }
        // Comparing whole lists reports every row that differs in one failure instead of stopping
        // at the first.
        List<String> wanted = new ArrayList<>();
        for (String[] row : expected) {
            wanted.add(row[0] + ": " + row[1]);
        }
        assertEquals(wanted, actual);
    }

    @Test
    public void queriesBeforeOpenWithoutHeadsetAndOnStandalone() {
        // Without the USB grant the product still counts as supported, yet every device query
        // stays null or -1.
        SimulatedHeadset.attach(Product.BT_45C).userGrants = false;
        assertEquals("true null -1 -1 -1 -1 -1", answers(openController()));

        SimulatedHeadset.current().detach();
        assertEquals("false null -1 -1 -1 -1 -1", answers(openController()));

        // With no headset but the MOVERIO brand, buffer size and status match the BT_35E row: 15
        // and 0.
        ShadowBuild.setBrand("MOVERIO");
        assertEquals("false null -1 -1 -1 15 0", answers(openController()));
    }

    /**
     * A mode switch re-enumerates the headset under PID_BUILT_IN_AUDIO and closes the controller's
     * display manager, so later reads need a new controller.
     */
    @Test
    public void setDeviceModeSwitchesTheHeadsetAndCloses() {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_45C);
        AudioModeController controller = openController();

        assertEquals(0, controller.setDeviceMode(0));
        assertEquals(0, headset.audioMode());
        assertEquals(SimulatedHeadset.PID_BUILT_IN_AUDIO, headset.device().getProductId());
        assertFalse(controller.displayManager.isOpen(controller));
        AudioModeController next = openController();
        assertEquals(0, next.getDeviceMode());

        assertEquals(0, next.setDeviceMode(1));
        assertEquals(1, headset.audioMode());
        assertEquals(1, openController().getDeviceMode());
    }

    @Test
    public void unknownOrCurrentModeChangesNothing() {
        SimulatedHeadset headset = SimulatedHeadset.attachWithPermission(Product.BT_45C);
        AudioModeController controller = openController();
        String device = headset.device().getDeviceName();

        // Mode 2 is not among the supported modes and gives -1; asking for the current mode 1
        // gives 0 without re-enumerating the device or closing the controller.
        assertEquals(-1, controller.setDeviceMode(2));
        assertEquals(0, controller.setDeviceMode(1));
        assertEquals(device, headset.device().getDeviceName());
        assertTrue(controller.displayManager.isOpen(controller));
    }

    /**
     * The controller opens without a grant; the user then grants, so the deferred request succeeds
     * when the grant arrives.
     */
    @Test
    public void modeDeferredUntilTheGrantIsReplayedOnce() {
        // Each round a new controller defers a mode; the closed ones' retry listeners must not clear it.
        for (int round = 0; round < 4; round++) {
            SimulatedHeadset headset = SimulatedHeadset.attach(Product.BT_45C);
            headset.userGrants = false;
            AudioModeController controller = openController();
            headset.userGrants = true;

            // Without permission the call returns -1 and holds the mode in modePending; idling
            // delivers the grant, which applies mode 0 and clears the flag.
            assertEquals(-1, controller.setDeviceMode(0));
            assertTrue(AudioModeController.modePending);
            LibraryReset.idle();
            assertEquals("round " + round, 0, headset.audioMode());
            assertFalse(AudioModeController.modePending);
            controller.close();
        }
        // After four rounds, a new controller still sees a headset that supports modes 0 and 1.
        assertEquals(Arrays.asList(0, 1), openController().getSupportedModes());
    }

    @Test
    public void closingTheLastControllersDropsTheirReceiversAndDeviceCallbacks() {
        SimulatedHeadset.attachWithPermission(Product.BT_45C);
        AudioModeController first = openController();
        AudioModeController second = openController();
        first.close();
        second.close();

        // Only once both controllers are closed must the device state callbacks and every
        // UsbAttachReceiver be gone.
        assertTrue(UsbDeviceManager.stateCallbacks.isEmpty());
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof UsbAttachReceiver);
        }
    }
}
