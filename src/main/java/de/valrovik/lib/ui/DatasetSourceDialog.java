/*
 * Shows a list of dataset sources in an alert dialog and reports the user's choice or cancellation
 * to the host activity. setData must supply the list before the dialog is created, because
 * onCreateDialog and the adapter read it without a null check. The host must implement
 * DatasetSelectionListener; onAttach casts it, stores it and hands it this dialog. Tapping a row
 * calls onDatasetChosen and dismisses. A cancel button, back and outside taps are offered only
 * when there is exactly one source, and each of them ends in onSelectionCancelled.
 */
package de.valrovik.lib.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import app.core.common.data.source.DatasetSource;

import de.valrovik.lib.LocaleHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatasetSourceDialog extends DialogFragment {

	private static final String TAG = DatasetSourceDialog.class.getSimpleName();

	/**
	 * Filled only by setData, never by the fragment's saved state.
	 */
	private List<DatasetSource> sources;
	private DatasetSelectionListener listener;

	/**
	 * getCount and getItem read the outer list, while getView reads the adapter's own reference;
	 * onCreateDialog passes the same list to both.
	 */
	private class DatasetAdapter extends BaseAdapter {

		private final Context context;
		private final Locale locale;
		private final DateFormat dateFormat;
		private final List<DatasetSource> sources;

		public DatasetAdapter(Context context, List<DatasetSource> sources) {
			super();
			this.context = context;
			locale = LocaleHelper.getLocale(context.getResources());
			// Medium date and time, formatted in the resources' locale.
			dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
			this.sources = sources;
		}

		private View bindRow(View view, DatasetSource info) {
			TextView name = view.findViewById(IdRes.valueName);
			TextView date = view.findViewById(IdRes.valueDate);
			TextView size = view.findViewById(IdRes.valueSize);
			TextView location = view.findViewById(IdRes.valueLocation);

			// The row's name is the last segment of the path, and the location is its parent
			// directory.
			File file = new File(info.getPath());
			name.setText(file.getName());
			// When a source has no size or no date, that field shows the "unknown" string instead.
			if (info.hasSize()) {
				size.setText(LocaleHelper.formatSize(info.getSize(), locale));
			} else {
				size.setText(StringIds.valueUnknown);
			}
			if (info.hasDate()) {
				date.setText(dateFormat.format(new Date(info.getModificationTime())));
			} else {
				date.setText(StringIds.valueUnknown);
			}
			// Network sources show a network label in place of a directory.
			if (info.getKind() == DatasetSource.SourceKind.Network) {
				location.setText(StringIds.valueNetwork);
			} else {
				location.setText(file.getParent());
			}
			return view;
		}

		@Override
		public int getCount() {
			return DatasetSourceDialog.this.sources.size();
		}

		@Override
		public Object getItem(int position) {
			return DatasetSourceDialog.this.sources.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are positions, so the index that the click listener receives maps straight
			// into sources.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is rebound as it is; only a new row is inflated, without being
			// attached to the parent.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(LayoutRes.row_dataset_source, parent, false);
			}
			return bindRow(view, sources.get(position));
		}
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		try {
			// If the host does not implement the interface, the cast fails; the error is logged
			// and a new ClassCastException is thrown with the host's name.
			listener = (DatasetSelectionListener) context;
			listener.attachDialog(this);
		} catch (ClassCastException e) {
			Log.e(TAG, "onAttach caught " + e, e);
			throw new ClassCastException(context.toString()
					+ " must implement OnSelectionListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// With a single source the user may back out. With several, the dialog is not cancelable
		// and a row must be picked.
		if (sources.size() == 1) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel goes through the fragment's listener field; the local variable named
					// listener shadows it here.
					DatasetSourceDialog.this.listener.onSelectionCancelled();
					dialog.dismiss();
				}
			};
			setCancelable(true);
			builder.setNegativeButton(android.R.string.cancel, listener);
		} else {
			setCancelable(false);
		}

		DatasetAdapter adapter = new DatasetAdapter(activity, sources);
		DialogInterface.OnClickListener selectionListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped position, and with position ids it is the index into
				// sources.
				listener.onDatasetChosen(sources.get(which));
				dialog.dismiss();
			}
		};
		// The builder is kept in step with the fragment's cancelable flag set just above.
		builder.setCancelable(isCancelable());
		builder
		.setTitle(StringIds.titleDataset)
		.setSingleChoiceItems(adapter, -1, selectionListener);
		return builder.create();
	}

	/**
	 * Back or a tap outside ends the selection as the cancel button does.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// onCancel fires for back and outside taps, which exist only in the single-source case.
		listener.onSelectionCancelled();
	}

	public interface DatasetSelectionListener {

		public void onDatasetChosen(DatasetSource info);

		public void onSelectionCancelled();

		public void attachDialog(DatasetSourceDialog dialog);
	}

	public void setData(List<DatasetSource> sources) {
		// Logs the fragment instance so that the call can be matched to a dialog in the log.
		Log.i(TAG, "setData [self: " + this + "]");
		this.sources = sources;
	}
}
