/*
 * Callback receiving a timestamp and a three-axis magnetic field reading.
 */
package com.evrabex.magneticforce;

public interface SensorUpdate {
	void sensorUpdate(long timestamp, float X, float Y, float Z);
}
