/*
 * Extends a coordinate with a heading in degrees, which toString prints with a degree sign; this
 * class's own constructors and setters change position and heading together.
 */
package de.valrovik.domain.entity.pos;

@SuppressWarnings("WeakerAccess")
public class DirectedCoord extends Coord {

	private double heading;

	/**
	 * Defaults to latitude 0, longitude 0 and heading 0.
	 */
	public DirectedCoord() {
		super(0.0, 0.0);
		this.heading = 0.0;
	}

	public DirectedCoord(double latitude, double longitude, double heading) {
		super(latitude, longitude);
		this.heading = heading;
	}

	public DirectedCoord(Coord c, double heading) {
		super(c);
		this.heading = heading;
	}

	@SuppressWarnings("CopyConstructorMissesField")
	public DirectedCoord(DirectedCoord dc) {
		super(dc);
		this.heading = dc.heading;
	}

	/**
	 * The source is a plain Coord, so the heading must be passed in; copyDirectedFrom takes it
	 * from another DirectedCoord instead.
	 */
	public void setCoordAndHeading(Coord c, double heading) {
		super.copyFrom(c);
		this.heading = heading;
	}

	public double getHeading() {
		return this.heading;
	}

	public void copyDirectedFrom(DirectedCoord c) {
		super.copyFrom(c);
		this.heading = c.heading;
	}

	public void set(double latitude, double longitude, double heading) {
		super.set(latitude, longitude);
		this.heading = heading;
	}

	@Override
    public String toString() {
		return super.toString() + " heading: " + this.heading + "\u00b0";
	}
}
