/*
 * Attaches a name to a directed coordinate; clone and setCoordAndName lock the instance, so a
 * clone never sees such an update half done.
 */
package de.valrovik.domain.entity.pos;

public class NamedDirectedCoord extends DirectedCoord {

	private String name;

	public NamedDirectedCoord(DirectedCoord c, String name) {
		super(c);
		this.name = name;
	}

	@SuppressWarnings("CopyConstructorMissesField")
	public NamedDirectedCoord(NamedDirectedCoord nc) {
		super(nc);
		this.name = nc.name;
	}

	@Override
	public NamedDirectedCoord clone() {
		synchronized(this) {
			return new NamedDirectedCoord(this);
		}
	}

	public void setCoordAndName(Coord c, String name) {
		synchronized(this) {
			// The heading is reset to 0.
			this.setCoordAndHeading(c, 0.0);
			this.name = name;
		}
	}

}
