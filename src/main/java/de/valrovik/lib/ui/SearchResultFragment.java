/*
 * Shows the current search results in a list and turns a row tap into an action on the tapped
 * result: playing its audio, opening an info screen, or offering a dialog of actions such as show
 * on map, set home position, load track and info. The SearchController holds the selection that
 * every helper reads. onItemClick therefore stores it first, and the dialog callback and
 * onActivityResult act on it later. The setters supply the controller, loader, sensor source and
 * target activity. showResults needs an attached activity whose layout contains the result list.
 * The list's scroll state is saved in onSaveInstanceState and reapplied in onResume.
 */
package de.valrovik.lib.ui;

import android.support.v4.app.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.ArrayRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.SensorSource;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.search.SearchController;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.searchinfo.SearchResultDisplay;
import de.valrovik.lib.searchinfo.SearchResultLoader;
import de.valrovik.lib.ui.activity.TrackInfoActivity;

public class SearchResultFragment extends Fragment
		implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

	/**
	 * Keyed by action string id, it tells LocaleHelper.buildMenuItems which entries of the action
	 * array to include. The set-home flag is seeded in onCreateView, and all three flags are
	 * rewritten on every tap that opens the dialog.
	 */
	private final SparseBooleanArray menuVisibility = new SparseBooleanArray(3);
	/**
	 * Cleared before each dialog and passed to buildMenuItems. onClick reads it as a map from
	 * dialog row index to action string id, and gets -1 for an index that is not in it, which
	 * matches no action.
	 */
	private final SparseIntArray menuActions = new SparseIntArray();

    private SearchResultLoader resultLoader;
    private SensorSource poiActions;
	private SearchController searchManager;
	private Class<?> targetActivity;
	/**
	 * Held in a field so that a state read in onActivityCreated or saved in onSaveInstanceState
	 * can be applied later, in onResume, once the list exists.
	 */
	private Parcelable listState;

	/**
	 * When true, a tap skips the action dialog and goes straight to openInfo.
	 */
	boolean showInfoDirectly;
	/**
	 * Set home position is offered only when this is true and the selected result is not a track.
	 */
	boolean homePosAllowed;

	/**
	 * Looks the list up in the host activity's layout rather than in this fragment's view, so it
	 * needs an attached activity.
	 */
	private ListView getResultList() {
		Activity activity = getActivity();
		return activity.findViewById(IdRes.resultList);
	}

	/**
	 * Only ranked results of the POI category are asked about; their rank is passed to the native
	 * glue to decide whether they are audio-only.
	 */
	private boolean isAudioOnlySelected() {
		SearchResult selectedResult = searchManager.getSelectedResult();
		// category 1 results may be audio-only POIs
		if (selectedResult != null && selectedResult.getCategory() == SearchResult.CAT_POI) {
            if (selectedResult.isRanked() && JNIGlue.getInstance().isAudioOnlyPOI(selectedResult.getRank())) {
                return true;
            }
        }
        return false;
	}

	private boolean isTrackSelected() {
		SearchResult selectedResult = searchManager.getSelectedResult();
		if (selectedResult != null && selectedResult.getCategory() == SearchResult.CAT_TRACK) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when no result is selected; the same holds for showOnMap.
	 */
	private void setHomePosition() {
		SearchResult sr = searchManager.getSelectedResult();
		if (sr != null) {
			poiActions.setHomePosition(sr.getCoord());
		}
	}

	private void showOnMap() {
		SearchResult sr = searchManager.getSelectedResult();
		if (sr != null) {
			poiActions.showOnMap(sr.getCoord(),
					sr.getName());
		}
	}

	/**
	 * Tracks open the track info screen; every other result opens targetActivity. Request code 1
	 * must match the case handled in onActivityResult.
	 */
	private void openInfo() {
		SearchResult selected = searchManager.getSelectedResult();
		if (selected != null) {
			Intent intent;
			if (isTrackSelected()) {
				intent = TrackInfoActivity.createIntent(getActivity(), searchManager.getSelectedTrack(), true);
			} else {
				intent = new Intent(getActivity(), targetActivity);
			}
			startActivityForResult(intent, 1);
		}
	}

	@Override public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		// The bundle is null on first creation, so listState stays unset and nothing is restored.
		if (state != null) {
			listState = state.getParcelable("listState");
		}
	}

	@Override public void onActivityResult(int req, int res, Intent data) {
		switch (req) {
			case 1:
				// Any non-cancel result from the info screen finishes the host activity with the
				// same code and data. Codes 2 and 3 first run their action on the selected result.
				if (res != Activity.RESULT_CANCELED) {
					// 2: show on map, 3: set as home position
					if (res == 2) {
						showOnMap();
					} else if (res == 3) {
						setHomePosition();
					}
					// The reset comes after showOnMap and setHomePosition because both read the
					// selected result from the controller.
					searchManager.reset();
					ActivityResults.finishWithResult(getActivity(), res, data);
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppRegistry.getAppComponent().injectSearchResultFragment(this);
		// Seeds the flag before any tap; onItemClick overwrites it for each dialog, taking the
		// selected result's kind into account.
		menuVisibility.put(StringIds.actionSetHomePos, homePosAllowed);
		return inflater.inflate(LayoutRes.fragment_searchresult, container, false);
	}

	public void setTargetActivity(Class<?> targetActivity) {
		this.targetActivity = targetActivity;
	}

    public void setResultLoader(SearchResultLoader resultLoader) {
        this.resultLoader = resultLoader;
    }

    public void setPoiActions(SensorSource poiActions) {
        this.poiActions = poiActions;
    }

	public void setSearchManager(SearchController searchManager) {
		this.searchManager = searchManager;
	}

	/**
	 * Builds a fresh adapter on each call. Distances and directions are measured from basePos, and
	 * taps on rows go to onItemClick.
	 */
	public void showResults(DirectedCoord basePos) {
        ListView resultList = getResultList();
		resultList.setOnItemClickListener(this);
		resultList.setAdapter(new ResultAdapter(getActivity(), basePos, searchManager.getResults()));
	}

	@Override public void onResume()  {
		super.onResume();
		if (listState != null) {
			getResultList().onRestoreInstanceState(listState);
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ListView list = getResultList();
		// Also kept in the field, so a later onResume of this same instance restores the position
		// just saved.
		listState = list.onSaveInstanceState();
		outState.putParcelable("listState", listState);
	}

	/**
	 * One SearchResultDisplay is shared by every row. getView loads a result into it and then
	 * bindRow reads from it, so each row must finish binding before the next setResult.
	 */
	private class ResultAdapter extends ArrayAdapter<SearchResult> {

		private final Context context;
		private final SearchResultDisplay display;

		public ResultAdapter(Context context, DirectedCoord basePos, SearchResult[] values) {
			super(context, LayoutRes.row_search_result, values);
			this.display = new SearchResultDisplay(basePos, context.getResources());
			this.context = context;
		}

		private void bindRow(View row) {
			bindIcon(row.findViewById(IdRes.resultIcon));
			bindText(row.findViewById(IdRes.resultName),
					display.getTitle());
			bindText(row.findViewById(IdRes.resultInfo),
					display.getDefaultText());
			bindText(row.findViewById(IdRes.resultDist),
					display.getDistanceLabel());
			bindDirection(row.findViewById(IdRes.resultDir));
		}

		/**
		 * A null view means the row layout lacks this part. INVISIBLE keeps the arrow's space so
		 * rows stay aligned; the icon instead uses GONE and frees its space.
		 */
		private void bindDirection(DirectionView dirView) {
			if (dirView == null) {
				return;
			}
			if (display.hasDirection()) {
				dirView.setVisibility(View.VISIBLE);
				dirView.setBearing(display.getRelativeBearing());
			} else {
				dirView.setVisibility(View.INVISIBLE);
			}
		}

		private void bindIcon(ImageView icon) {
			if (icon == null) {
				return;
			}
			if (display.hasIcon()) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageBitmap(display.getIcon());
			} else {
				icon.setVisibility(View.GONE);
			}
		}

		private void bindText(TextView label, String text) {
			if (label == null) {
				return; // optional part not contained in this view
			}
			label.setText(text);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			if (convertView == null) {
				LayoutInflater inflater =
						(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(LayoutRes.row_search_result, parent, false);
			} else {
				rowView = convertView;
			}
			SearchResult item = getItem(position);
			// For a null item the row is returned unbound, so a recycled row keeps whatever it
			// showed before.
			if (item!= null) {
				display.setResult(item);
				bindRow(rowView);
			}
			return rowView;
		}
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		// which is the row index in the dialog as built. Because hidden entries are left out, the
		// same index can mean different actions, so it is mapped back through menuActions.
		int action = menuActions.get(which, -1);
		if (action == StringIds.actionInfo) {
			// Info does not finish the activity here; that happens in onActivityResult when the
			// info screen returns.
			openInfo();
		} else if (action == StringIds.actionShowInMap) {
			showOnMap();
			ActivityResults.finishShowOnMap(getActivity());
		} else if (action == StringIds.actionSetHomePos) {
			setHomePosition();
			ActivityResults.finishSetHomePosition(getActivity());
		} else if (action == StringIds.load) {
			ActivityResults.finishLoadTrack(getActivity(), searchManager.getSelectedTrack());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The selection must be stored before the loader, the audio check and the dialog helpers
		// read it.
		searchManager.setSelectedIndex(position);
		resultLoader.prepare(poiActions.getCurrentPosition());
		resultLoader.startLoading();
		if (isAudioOnlySelected()) {
			int rank = searchManager.getSelectedResult().getRank();
			String[] uriStrings = JNIGlue.getInstance().poiAudioLinks(rank);
			// With no audio links the tap falls through to the usual info or dialog handling.
			if (uriStrings.length > 0) {
				ActivityResults.finishPlayAudio(getActivity(), Uri.parse(uriStrings[0]));
				return;
			}
		}
		if (showInfoDirectly) {
			openInfo();
		} else {
			boolean trackSelected = isTrackSelected();
			menuActions.clear();
			// For a track, map and home entries are hidden and load is shown; for other results it
			// is the reverse, with home also gated by homePosAllowed.
			menuVisibility.put(StringIds.actionShowInMap, !trackSelected);
			menuVisibility.put(StringIds.actionSetHomePos, homePosAllowed && !trackSelected);
			menuVisibility.put(StringIds.load, trackSelected);
			CharSequence[] options = LocaleHelper.buildMenuItems(getResources(),
					ArrayRes.actionOptions, menuVisibility, menuActions);
			AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(StringIds.action_).
					setItems(options, this).create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
	}
}
