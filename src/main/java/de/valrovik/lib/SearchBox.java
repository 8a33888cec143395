package de.valrovik.lib;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A search text field with its search button. A search is triggered by the button or by the
 * search/enter key of the keyboard; the keyboard is then hidden and the listener told.
 */
public class SearchBox implements View.OnClickListener, TextView.OnEditorActionListener {

	public interface Listener {
		void onSearchBoxChanged(SearchBox searchBox);
	}

	private final Activity activity;
	private final Listener listener;
	private final EditText searchText;

	/**
	 * The type bound makes one activity both the source of the keyboard service and the listener.
	 */
	public <T extends Activity & Listener> SearchBox(T activity, View searchButton, EditText searchText) {
		this.activity = activity;
		this.listener = activity;
		this.searchText = searchText;
		searchButton.setOnClickListener(this);
		searchText.setOnEditorActionListener(this);
	}

	public String getText() {
		return searchText.getText().toString();
	}

	public void setText(String text) {
		searchText.setText(text);
	}

	@Override
	public void onClick(View v) {
		search();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// event is null for IME actions without a key event, so it is checked before use.
		boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		// Returning false leaves other actions to the default handling.
		if (actionId != EditorInfo.IME_ACTION_SEARCH && !enterKey) {
			return false;
		}
		// The enter key reports down and up; only the down event starts the search.
		if (!enterKey || event.getAction() == KeyEvent.ACTION_DOWN) {
			search();
		}
		// Consumed, including the enter key's up event, so no other handler gets it.
		return true;
	}

	private void search() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard however it was opened. It is hidden before the listener runs.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		listener.onSearchBoxChanged(this);
	}
}
