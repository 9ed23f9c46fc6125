package com.epson.moverio.hardware.sensor;

/**
 * Receives each sensor report of an opened sensor type.
 */
public interface SensorDataListener {
    void onSensorDataChanged(SensorData data);
}
