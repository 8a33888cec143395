/*
 * Immutable node of the track tree whose equality and hash code depend on the id alone, so entries
 * that share an id compare equal whatever their name or parent.
 */
package de.valrovik.domain.entity.track;

/**
 *  Entry of the track browser: a track (leaf) or a directory
 */
public class TrackEntry {

	/**
	 * -1 marks both an absent id, which isValid tests, and an absent parent, which isTop tests.
	 */
	private final static long INVALID_ID = -1;

	private final long id;
	private final long parentID;
	private final String name;
	private final boolean leaf;

	public TrackEntry() {
		this(INVALID_ID, null, INVALID_ID, true);
	}

	public TrackEntry(long id, String name,	long parentID, boolean leaf) {
		this.id =  id;
		this.parentID = parentID;
		this.name = name;
		this.leaf = leaf;
	}

	@Override
	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	public boolean equals(Object o) {
		if (this == o)
			return true;
		return o instanceof TrackEntry && (this.id == ((TrackEntry) o).id);
	}

	public long getID() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public long getParentID() {
		return this.parentID;
	}

	@Override
	public int hashCode() {
		// Folds the id's high and low 32 bits together and then adds 527; for example, id 5 hashes
		// to 532.
		return (int) (this.id ^ (this.id >>> 32)) + 31 * 17;
	}

	public boolean isLeaf() {
		return this.leaf;
	}

	public boolean isTop() {
		return this.parentID == INVALID_ID;
	}

	public boolean isValid() {
		return this.id != INVALID_ID;
	}

}
