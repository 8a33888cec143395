/*
 * Contract for selecting, checking, querying and clearing the active dataset, with Times reporting
 * a dataset's timestamp.
 */
package de.valrovik.lib;

@SuppressWarnings("unused")
public interface DatasetService {

	class Times {

		/**
		 * Only the source time is kept; generationTime is dropped.
		 */
		public Times(long sourceTime, long generationTime) {
			this.timestamp = sourceTime;
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		private final long timestamp;

	}

	boolean checkDataset(String datasetPath);

	void clearDataset();

	String datasetPath();

	Times datasetTimes();

	Times datasetTimesOf(String datasetPath);

	String datasetVersion();

	boolean hasDataset();

	boolean setDataset(String directoryPath);

}
