/*
 * Browses a folder tree of tracks. A TrackBrowser supplies the children of the current folder,
 * which are sorted with folders first and shown by an adapter. The adapter adds a folder-up row
 * below the top level and requests metadata for each track through the native glue. Tapping a
 * folder opens it, tapping the up row opens the parent, and tapping a track reports it to the host
 * activity, which must implement TrackSelectionListener. setBrowser looks the list up in the
 * activity, so it must run after the activity's view exists. Each later onReady callback refills
 * the adapter.
 */
package de.valrovik.lib.ui;

import android.support.v4.app.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.platform.ExecutorProvider;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import de.valrovik.domain.entity.track.MetaData;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.GetTrackMetaData;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.track.TrackBrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackBrowseFragment extends Fragment
		implements AdapterView.OnItemClickListener, TrackBrowser.Listener {

	private static final String TAG = TrackBrowseFragment.class.getSimpleName();
	private TrackBrowser browser;
	private TrackListAdapter adapter;
	/**
	 * Sorted copy of the browser's children. The same list is handed to the adapter, and
	 * onItemClick indexes into it, so its order must match the rows shown.
	 */
	private List<TrackEntry> entries;
	private TrackSelectionListener listener;

	private void setupList() {
		Activity activity = getActivity();
		ListView listView = activity.findViewById(IdRes.trackSel);
		adapter = new TrackListAdapter(activity, browser);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		try {
			listener = (TrackSelectionListener) context;
		} catch (ClassCastException e) {
			Log.e(TAG, "onAttach caught " + e, e);
			throw new ClassCastException(context.toString()
					+ " must implement OnSelectionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(LayoutRes.fragment_tracksel, container, false);
	}


	public void setBrowser(TrackBrowser browser) {
		this.browser = browser;
		// The adapter is created before the fragment registers as listener because onReady writes
		// into it.
		setupList();
		browser.setListener(this);
	}

	@Override public void onFailed() {
		Log.w(TAG, "onBrowseError");
	}

	@Override public void onReady() {
		// The children are copied into a new ArrayList, so sorting does not reorder the browser's
		// own collection.
		entries = new ArrayList<>(browser.getChildren());
		// Folders come before tracks, and names are compared case-insensitively within each group.
		// For example, folder "b", track "c" and track "A" sort as b, A, c.
		Collections.sort(entries, new Comparator<TrackEntry>(){
			@Override
			public int compare(TrackEntry e1, TrackEntry e2) {
				if (e1.isLeaf() == e2.isLeaf()) {
					return e1.getName().compareToIgnoreCase(e2.getName());
				}
				return e1.isLeaf() ? 1 : -1;
			}
		});
		adapter.setEntries(entries);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Below the top level, row 0 is the up row. Example: position 0 becomes -1 and opens the
		// parent, while position 1 becomes 0 and maps to entries.get(0).
		if (!browser.getCurrent().isTop()) {
			position--; // skip the folder-up row
		}
		if (position < 0) {
			browser.openParent();
		} else {
			TrackEntry entry = entries.get(position);
			if (entry.isLeaf()) {
				listener.onTrackSelected(entry);
			} else {
				browser.openEntry(entry);
			}
		}
	}

	public interface TrackSelectionListener {
		void onTrackSelected(TrackEntry entry);
	}


	private class TrackListAdapter extends ArrayAdapter<TrackEntry> implements
			GetTrackMetaData.Callback {

		/**
		 * Guards the metadata map and the batch flag, which are shared between setEntries on the
		 * UI side and onTrackMetaData, which may run on another thread.
		 */
		private final Object lock = new Object();
		private final ColorStateList textColor;
		private final TrackBrowser browser;
		private List<TrackEntry> items;
		private Map<TrackEntry, MetaData> metaDataByEntry;
		/**
		 * 1 when a folder-up row is shown above the entries, 0 at the top level; set together with
		 * items in setEntries.
		 */
		private int topOffset;
		/**
		 * True only while setEntries runs. A callback arriving then just stores its metadata,
		 * since setEntries calls notifyDataSetChanged itself at the end.
		 */
		private boolean batchUpdating;

		public TrackListAdapter(Context context, TrackBrowser browser) {
			super(context, LayoutRes.fragment_tracksel);
			this.browser = browser;
			Resources res = TrackBrowseFragment.this.getResources();
			textColor = res.getColorStateList(android.R.color.primary_text_light);
		}

		private MetaData getMetaData(TrackEntry entry) {
			synchronized (lock) {
				return metaDataByEntry.get(entry);
			}
		}

		/**
		 * Used for the folder-up row and for folder rows: the metadata fields are hidden and the
		 * centered title is shown. A null title shows the empty string resource. Only the up row
		 * is truly centered; folders are left-aligned.
		 */
		private View bindSpecialRow(View row, int iconResId, int moreResId, String title) {
			ImageView icon = row.findViewById(IdRes.icon);
			ImageView more = row.findViewById(IdRes.more);
			TextView titleLeft = row.findViewById(IdRes.pathName);
			TextView titleCenter = row.findViewById(IdRes.pathNameCentered);
			TextView length = row.findViewById(IdRes.length);
			TextView altGain = row.findViewById(IdRes.altGain);

			icon.setImageResource(iconResId);
			more.setImageResource(moreResId);
			length.setVisibility(View.GONE);
			altGain.setVisibility(View.GONE);
			more.setVisibility(View.VISIBLE);
			titleLeft.setVisibility(View.GONE);
			titleCenter.setVisibility(View.VISIBLE);
			if (title == null) {
				titleCenter.setText(StringIds.empty);
			} else {
				titleCenter.setText(title);
				titleCenter.setTextColor(textColor);
			}
			titleCenter.setGravity(iconResId == DrawableRes.action_up ? Gravity.CENTER : (Gravity.CENTER_VERTICAL | Gravity.LEFT));
			return row;
		}

		private View bindEntry(View row, TrackEntry te) {
			// A null entry stands for the folder-up row, as produced by getView at position 0 when
			// topOffset is 1.
			if (te == null) {
				bindSpecialRow(row, DrawableRes.action_up, DrawableRes.action_up,
						getContext().getString(StringIds.folderUp));
				return row;
			}
			if (te.isLeaf()) {
				// Until its callback arrives a track holds the blank placeholder, so its
				// has-checks fail and length, gain and preview stay null.
				MetaData md = getMetaData(te);
				Double length = null;
				Double altGain = null;
				byte[] preview = null;
				if (md != null) {
					if (md.hasLength()) {
						length = md.getLength();
					}
					if (md.hasAltGain()) {
						altGain = md.getAltGain();
					}
					if (md.hasPreview()) {
						preview = md.getPreview().getBytes();
					}
				}
				bindLeafRow(row, preview, te.getName(), length, altGain);
				return row;
			}
			bindSpecialRow(row, DrawableRes.ic_folder, DrawableRes.action_enter, te.getName());
			return row;
		}

		/**
		 * Binds a track row. Rows are recycled between folders and tracks, so every view's
		 * visibility and content is set on each call, not only the parts that have data.
		 */
		private View bindLeafRow(View row, byte[] preview, String title, Double length,
				Double altGain) {
			ImageView icon = row.findViewById(IdRes.icon);
			ImageView more = row.findViewById(IdRes.more);
			TextView titleLeft = row.findViewById(IdRes.pathName);
			TextView titleCenter = row.findViewById(IdRes.pathNameCentered);
			TextView lengthView = row.findViewById(IdRes.length);
			TextView altGainView = row.findViewById(IdRes.altGain);

			if (preview == null) {
				icon.setImageResource(DrawableRes.ic_file);
			} else {
				Bitmap bitmap = BitmapFactory.decodeByteArray(preview, 0, preview.length);
				Resources res = getContext().getResources();
				BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
				drawable.setFilterBitmap(true);
				icon.setImageDrawable(drawable);
			}
			more.setImageResource(android.R.color.transparent);
			more.setVisibility(View.GONE);
			// without length or altitude info the title is shown centered
			boolean noInfo = title == null || (length == null && altGain == null);
			TextView titleTo = noInfo ? titleCenter : titleLeft;
			TextView titleFrom = noInfo ? titleLeft : titleCenter;
			if (title == null) {
				titleTo.setText(StringIds.empty);
			} else {
				titleTo.setText(title);
				titleTo.setTextColor(textColor);
			}
			titleTo.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			titleTo.setVisibility(View.VISIBLE);
			titleFrom.setVisibility(View.GONE);
			if (length == null) {
				// INVISIBLE rather than GONE keeps the row layout stable whether or not the value
				// is known.
				lengthView.setVisibility(View.INVISIBLE);
			} else {
				lengthView.setVisibility(View.VISIBLE);
				String formatted = DistanceFormatter
						.formatDistanceAuto(length * 1000, getContext());
				lengthView.setText(getContext().getString(StringIds.labelLength, formatted));
			}
			if (altGain == null) {
				altGainView.setVisibility(View.INVISIBLE);
			} else {
				altGainView.setVisibility(View.VISIBLE);
				String formatted = DistanceFormatter.formatMeters(altGain, getContext());
				altGainView.setText(getContext().getString(StringIds.labelAltGain, formatted));
			}
			return row;
		}

		@Override
		public TrackEntry getItem(int position) {
			// Returns null past the end of the list or before any entries are set.
			return items != null && position < items.size() ? items.get(position) : null;
		}

		public void setEntries(List<TrackEntry> entries) {
			synchronized (lock) {
				// The batch flag is set under the lock, so a callback that runs during the loop on
				// this thread skips its own refresh.
				batchUpdating = true;
				items = entries;
				topOffset = browser.getCurrent().isTop() ? 0 : 1;
				// A fresh map drops the previous folder's metadata. Each track gets a blank
				// placeholder before its request is sent, so a row drawn before the reply still
				// finds an entry.
				metaDataByEntry = new HashMap<>();
				MetaData.Builder blank = new MetaData.Builder();
				for (TrackEntry e : entries) { // metadata jen k souborům
					if (e.isLeaf()) {
						metaDataByEntry.put(e, blank.build());
						JNIGlue.getInstance().trackMetaData(e, this);
					}
				}
				notifyDataSetChanged();
				batchUpdating = false;
			}
		}

		@Override
		public int getCount() {
			// Example: three entries below the top level give four rows, the first being the up
			// row.
			return items == null ? 0 : items.size() + topOffset;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			if (convertView == null) {
				LayoutInflater inflater =
						(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(LayoutRes.row_tracksel, parent, false);
			} else {
				rowView = convertView;
			}
			// With the up row present, position 0 binds null and the others shift down by one;
			// otherwise positions map directly to items.
			TrackEntry entry = position == 0 && topOffset > 0 ? null : items.get(position - topOffset);
			return bindEntry(rowView, entry);
		}

		/**
		 * A metadata request that does not apply to this entry is only logged, so the row keeps
		 * its blank placeholder.
		 */
		@Override public void onErrorWrongKind(TrackEntry entry) {
			Log.w(TAG, "MetaData: wrong kind for " + entry.getName());
		}

		/**
		 * Stores the real metadata in place of the placeholder. A redraw is then queued unless
		 * setEntries is still running.
		 */
		@Override public void onTrackMetaData(TrackEntry entry, MetaData metaData) {
			synchronized (lock) {
				metaDataByEntry.put(entry, metaData);
				if (!batchUpdating) {
					// The list is told on the UI thread, whatever thread delivers the callback.
					ExecutorProvider.getMainExecutor().execute(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}
		}
	}
}
