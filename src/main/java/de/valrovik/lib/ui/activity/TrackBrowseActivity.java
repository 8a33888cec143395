/*
 * Lets the user walk a track folder tree and pick a track to load. The fragment shows the
 * TrackBrowser's current folder, and back and home move through that tree. Choosing an entry opens
 * TrackInfoActivity with request code 1, and any non-cancelled result from it goes straight on to
 * this activity's caller. A load asked for directly goes through the TrackManager, with this
 * activity registered as track listener until the loaded or cleared event finishes it. The chosen
 * entry survives recreation through four bundle keys.
 */
package de.valrovik.lib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.resources.IdRes;
import app.resources.LayoutRes;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.track.TrackBrowser;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.ui.ActivityResults;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.TrackBrowseFragment;
import de.valrovik.lib.ui.TrackInfoFragment;

public class TrackBrowseActivity extends AppBaseActivity implements TrackBrowseFragment.TrackSelectionListener, TrackInfoFragment.LoadListener, TrackManager.TrackListener {

    private TrackBrowser browser;
    private TrackEntry trackEntry;

    /**
     * Rebuilds the entry only when all four keys written by saveTrackEntry are present. If any key
     * is missing, the field keeps its current value, so a partial bundle never yields a
     * half-filled entry.
     */
    private void restoreTrackEntry(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("TrackEntry.id") //
                && savedInstanceState.containsKey("TrackEntry.parent") //
                && savedInstanceState.containsKey("TrackEntry.name") //
                && savedInstanceState.containsKey("TrackEntry.leaf")) {
            trackEntry = new TrackEntry(savedInstanceState.getLong("TrackEntry.id"), savedInstanceState.getString("TrackEntry.name"),
                    savedInstanceState.getLong("TrackEntry.parent"), savedInstanceState.getBoolean("TrackEntry.leaf"));
        }
    }

    /**
     * Needs a non-null trackEntry; onSaveInstanceState checks that before calling.
     */
    private void saveTrackEntry(Bundle outState) {
        outState.putLong("TrackEntry.id", trackEntry.getID());
        outState.putLong("TrackEntry.parent", trackEntry.getParentID());
        outState.putString("TrackEntry.name", trackEntry.getName());
        outState.putBoolean("TrackEntry.leaf", trackEntry.isLeaf());
    }

    @Override
    public void onTrackCleared() {
        // The listener is removed first, so no later track event reaches this activity after it
        // has finished with a canceled result.
        TrackManager trackManager = getAppFacade().getTrackManager();
        trackManager.removeTrackListener(this);
        ActivityResults.finishCanceled(this);
    }

    @Override
    public void onTrackLoaded(long trackID) {
        TrackManager trackManager = getAppFacade().getTrackManager();
        trackManager.removeTrackListener(this);
        ActivityResults.finishOk(this);
    }

    @Override
    public void onTrackSelected(TrackEntry entry) {
        trackEntry = entry;
        //Create info activity
        Intent intent = TrackInfoActivity.createIntent(this, entry, true);
        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 1:
                // A cancelled info screen leaves the browser open at its folder; any other result
                // code and its data go unchanged to this activity's caller.
                if (resultCode != RESULT_CANCELED) {
                    //A track information activity wants a track to be loaded
                    setResult(resultCode, resultData);
                    // Return to the map view
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // At the top folder, back leaves the activity as usual; deeper down it only moves up one
        // folder.
        if (browser.getCurrent().isTop()) {
            super.onBackPressed();
        } else {
            browser.openParent();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_trackbrowse);
        // Set up the action bar.
        setupActionBar();
        if (savedInstanceState != null) {
            restoreTrackEntry(savedInstanceState);
        }

        TrackManager trackManager = getAppFacade().getTrackManager();
        browser = trackManager.getBrowser();
        TrackBrowseFragment fragment = (TrackBrowseFragment) getSupportFragmentManager().findFragmentById(IdRes.trackBrowseFragment);
        fragment.setBrowser(browser);
        // A fresh screen browses from the dataset's root; a recreated one keeps the folder.
        if (savedInstanceState == null || !browser.getCurrent().isValid()) {
            browser.start(JNIGlue.getInstance());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home resets the browser, and the item is still passed to the superclass afterwards.
        if (id == android.R.id.home) {
            browser.reset();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate already restores the entry from the same bundle, so this only fills it when it
        // is still null.
        if (trackEntry == null) {
            restoreTrackEntry(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackEntry != null) {
            saveTrackEntry(outState);
        }
    }

    @Override
    public void onLoadRequested() {
        TrackManager trackManager = getAppFacade().getTrackManager();
        // Registering first ensures that onTrackLoaded or onTrackCleared finishes the activity. A
        // track that is already loaded is unloaded before the chosen entry is loaded.
        trackManager.addTrackListener(this);
        if (trackManager.isLoaded()) {
            trackManager.unloadTrack();
        }
        trackManager.loadTrack(trackEntry);
    }

    @Override
    protected void onDestroy() {
        // A load still pending when the screen goes no longer reports to it.
        getAppFacade().getTrackManager().removeTrackListener(this);
        super.onDestroy();
    }

    @Override
    public void onTrackShown(long trackID) {
    }

    @Override
    public void onTrackHidden(long trackID) {
    }

}
