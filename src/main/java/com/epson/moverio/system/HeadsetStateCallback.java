package com.epson.moverio.system;

/**
 * Hears the headset's attach and display state changes.
 */
public interface HeadsetStateCallback {
    void onHeadsetAttached();

    void onHeadsetDisplaying();

    void onHeadsetUnmounted();

    void onHeadsetTemperatureError();

    void onHeadsetDetached();
}
