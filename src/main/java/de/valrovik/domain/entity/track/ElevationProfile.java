package de.valrovik.domain.entity.track;

/**
 * Elevation along a track: point i lies getDistance(i) kilometres from the start (the unit of
 * MetaData.getLength) at getElevation(i) metres. Distances grow with the index.
 */
public class ElevationProfile {

	private final float[] distances;
	private final float[] elevations;

	public ElevationProfile(float[] distances, float[] elevations) {
		this.distances = distances;
		this.elevations = elevations;
	}

	public int size() {
		// Counts the distances only; the constructor does not check that elevations has the same
		// length.
		return this.distances.length;
	}

	public float getDistance(int index) {
		return this.distances[index];
	}

	public float getElevation(int index) {
		return this.elevations[index];
	}

	/** Distance of the last point, 0 for an empty profile. */
	public float getTotalDistance() {
		// The last distance is the total only because distances grow with the index.
		return size() == 0 ? 0.0f : this.distances[size() - 1];
	}

	/** Lowest elevation, 0 for an empty profile. */
	public float getMinElevation() {
		if (size() == 0) {
			return 0.0f;
		}
		// Seeded with the first value, not a constant, so an all-negative profile still gives its
		// true minimum.
		float min = this.elevations[0];
		for (float elevation : this.elevations) {
			min = Math.min(min, elevation);
		}
		return min;
	}

	/** Highest elevation, 0 for an empty profile. */
	public float getMaxElevation() {
		if (size() == 0) {
			return 0.0f;
		}
		// Seeded with the first value, so an all-negative profile still gives its true maximum.
		float max = this.elevations[0];
		for (float elevation : this.elevations) {
			max = Math.max(max, elevation);
		}
		return max;
	}

}
