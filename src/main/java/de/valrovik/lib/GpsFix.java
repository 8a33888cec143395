package de.valrovik.lib;

import android.location.Location;

import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * The latest GPS fix: position with the bearing as heading, plus altitude, speed and accuracy as
 * android.location.Location reports them (m, m/s, m).
 */
public class GpsFix extends DirectedCoord {

	private double altitude;
	private float bearing;
	private float speed;
	private float accuracy;

	public GpsFix() {
		super();
	}

	/**
	 * Takes over position, bearing, altitude, speed and accuracy of the location.
	 */
	public void update(Location location) {
		set(location.getLatitude(), location.getLongitude(), location.getBearing());
		// Position and heading went to DirectedCoord just above; the bearing is kept here as well.
		this.altitude = location.getAltitude();
		// Taken without checking hasBearing and the like, so a missing value reads as whatever
		// Location returns for it, such as 0.
		this.bearing = location.getBearing();
		this.speed = location.getSpeed();
		this.accuracy = location.getAccuracy();
	}

	/** Altitude in metres. */
	public double getAltitude() {
		return this.altitude;
	}

	/** Bearing in degrees clockwise from north. */
	public float getBearing() {
		return this.bearing;
	}

	/** Speed over ground in m/s. */
	public float getSpeed() {
		return this.speed;
	}

	/** Horizontal accuracy in metres. */
	public float getAccuracy() {
		return this.accuracy;
	}

}
