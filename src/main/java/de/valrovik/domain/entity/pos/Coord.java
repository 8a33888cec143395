/*
 * Holds a mutable latitude/longitude pair in degrees and approximates distance and bearing to
 * another point on a flat plane, scaling longitude differences by the cosine of the mean latitude.
 */
package de.valrovik.domain.entity.pos;

@SuppressWarnings("unused")
public class Coord {

	private double latitude;

	private double longitude;

	public Coord(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@SuppressWarnings("CopyConstructorMissesField")
	public Coord(Coord c) {
		this.latitude = c.latitude;
		this.longitude = c.longitude;
	}

	private static double cosMeanLatitude(Coord c1, Coord c2) {
		return Math.cos(Math.toRadians((c1.latitude + c2.latitude) / 2.0));
	}

	/**
	 * Applies Pythagoras to scaled degree differences; two points one degree of latitude apart on
	 * one meridian give dy of about 111111.11 and dx of 0, so the result is about 111111.11.
	 */
	private static double approximateDistance(Coord c1, Coord c2) {
		double factor = 111111.11111111111;
		double dx = (c2.longitude - c1.longitude) * factor * cosMeanLatitude(c1, c2);
		double dy = (c2.latitude - c1.latitude) * factor;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * atan2 takes the east component before the north one, so due north gives 0, due east 90 and
	 * due west -90.
	 */
	public double bearingTo(Coord c) {
		double dx = (c.longitude - this.longitude) * cosMeanLatitude(this, c);
		double dy = c.latitude - this.latitude;
		return Math.toDegrees(Math.atan2(dx, dy));
	}

	public double cosLatitude() {
		return Math.cos(Math.toRadians(this.latitude));
	}

	public double distanceTo(Coord c) {
		return approximateDistance(this, c);
	}

	public void copyFrom(Coord c) {
		this.latitude = c.latitude;
		this.longitude = c.longitude;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public void set(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "[" + this.latitude + "/" + this.longitude + "]";
	}

}
