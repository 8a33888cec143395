package de.valrovik.lib.version;

public class LicenceInfo {
	private final String name;
	private final String text;
	private final Entry[] entries;

	private class Entry {
		public String label;
		public String value;

		public Entry(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}

	/**
	 * Create a new record to display licensing information.
	 *
	 * @param licName
	 *            Name of the license.
	 * @param licText
	 *            License text.
	 * @param fields
	 *            Pairs of label and value of additional information in the order of appearance.
	 */
	public LicenceInfo(String licName, String licText, String... fields) {
		// An odd trailing field has no partner and is dropped; for example five fields give two
		// entries.
		int count = fields.length / 2;
		name = licName;
		text = licText;
		entries = new Entry[count];
		for (int i = 0; i < count; i++)
			entries[i] = new Entry(fields[i * 2], fields[i * 2 + 1]);
	}

	/**
	 * Get the name of this license.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the value of a specific field.
	 *
	 * @return The value or <code>null</code>.
	 */
	public String getEntryValue(int index) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to getEntryCount() - 1;
		// null only comes from a null field.
		return entries[index].value;
	}

	/**
	 * Get the label of a specific field.
	 *
	 * @return The label or <code>null</code>.
	 */
	public String getEntryLabel(int index) {
		return entries[index].label;
	}

	/**
	 * Get the license text.
	 *
	 * @return The license text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Get the number of fields in this license description.
	 */
	public int getEntryCount() {
		return entries.length;
	}
}
