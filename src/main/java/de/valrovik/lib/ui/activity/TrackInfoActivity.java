/*
 * Shows the details of one track entry and returns to the caller when the user asks to load it.
 * createIntent packs the entry and a may-load flag into one bundle under the "TrackEntry" extra.
 * onCreate reads both back and hands them to the fragment, along with the track description
 * presenter and the link handler. It also titles the screen with the entry's name. The fragment
 * then calls onLoadRequested, which finishes with a result carrying the entry.
 */
package de.valrovik.lib.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.resources.IdRes;
import app.resources.LayoutRes;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.track.TrackEntryBundles;
import de.valrovik.lib.ui.ActivityResults;
import de.valrovik.lib.ui.ActivityUriActionHandler;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.TrackInfoFragment;

public class TrackInfoActivity extends AppBaseActivity implements TrackInfoFragment.LoadListener {

    private ActivityUriActionHandler linkHandler;
    private TrackEntry trackEntry;

    public static Intent createIntent(Context ctx, TrackEntry entry, boolean mayLoad) {
        Intent result = new Intent(ctx, TrackInfoActivity.class);
        // The mayLoad flag travels in the same bundle as the entry and reaches the fragment's
        // showEntry unchanged.
        result.putExtra("TrackEntry", TrackEntryBundles.toBundle(entry, mayLoad));
        return result;
    }

    /**
     * Initializes the activity, showing the info of the track entry passed in the intent. Also registers a handler for links
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_trackinfo);
        // Set up the action bar.
        setupActionBar();
        linkHandler = new ActivityUriActionHandler(this);
        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra("TrackEntry");
        trackEntry = TrackEntryBundles.readEntry(b);
        boolean mayLoad = TrackEntryBundles.isLoadRequested(b);
        TrackInfoFragment fragment = (TrackInfoFragment) getSupportFragmentManager().findFragmentById(IdRes.trackInfoFragment);
        fragment.setPresenter(getAppFacade().getTrackDescriptions());
        fragment.showEntry(trackEntry, mayLoad);
        fragment.setLinkListener(linkHandler);
        setTitle(trackEntry.getName());
    }

    @Override
    public void onLoadRequested() {
        // The entry read in onCreate is handed back through ActivityResults; TrackBrowseActivity
        // passes such a non-cancelled result on to its own caller.
        ActivityResults.finishLoadTrack(this, trackEntry);
    }

}
