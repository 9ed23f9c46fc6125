/*
 * Handles one poll tick on the main thread by reading the monitor's headset state. When that
 * differs from the stored last state, it calls onHeadsetDisplaying or onHeadsetTemperatureError on
 * that monitor's callbacks only. The new state is stored afterwards in every case, so a steady
 * state fires only once.
 */
package com.epson.moverio.system;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class HeadsetStateNotifier implements Runnable {
    public final HeadsetStateMonitor.PollTask pollTask;

    @Override
    public void run() {
        int state = pollTask.monitor.getHeadsetState();

        // For example, if the last state was DISPLAYING and the reading is TEMPERATURE_ERROR, the
        // error callback fires once. The same reading on the next tick matches and fires nothing.
        if ( HeadsetStateMonitor.getLastHeadsetState(pollTask.monitor) != state) {
            switch (state) {
                case DeviceManager.HEADSET_STATE_DISPLAYING:
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : HeadsetStateMonitor.stateCallbacks.entrySet()) {
                        // owner is the monitor itself, so this test picks out only its own entry
                        // in the shared map.
                        if (HeadsetStateMonitor.getOwner(pollTask.monitor).equals(entry.getKey())) {
                            for (int i = 0; i < entry.getValue().size(); i++) {
                                entry.getValue().get(i).onHeadsetDisplaying();
                            }
                        }
                    }
                    break;
                case DeviceManager.HEADSET_STATE_TEMPERATURE_ERROR:
                    for (Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : HeadsetStateMonitor.stateCallbacks.entrySet()) {
                        if (HeadsetStateMonitor.getOwner(pollTask.monitor).equals(entry.getKey())) {
                            for (int i = 0; i < entry.getValue().size(); i++) {
                                entry.getValue().get(i).onHeadsetTemperatureError();
                            }
                        }
                    }
                    break;
                // Raw display values 0, 1, 2, 4 and 5 are silent. Values that match neither
                // constant nor these five are logged.
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                    // NOP
                    break;
                default:
                    Log.w(HeadsetStateMonitor.getTag(pollTask.monitor), "Unknown headset state. #" + state);
                    break;
            }
        }

        HeadsetStateMonitor.setLastHeadsetState(pollTask.monitor, state);
    }

    public HeadsetStateNotifier(HeadsetStateMonitor.PollTask pollTask) {
        this.pollTask = pollTask;
    }
}
