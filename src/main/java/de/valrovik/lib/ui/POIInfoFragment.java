/*
 * Fragment that inflates the POI info layout and shows text in its ActiveTextView, routing link
 * taps through a UriActionDelegate whose listener can be set at any time; setInfoText finds the
 * view through the activity, so the fragment must be attached with its view created.
 */
package de.valrovik.lib.ui;

import android.support.v4.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.IdRes;
import app.resources.LayoutRes;

public class POIInfoFragment extends  Fragment {

    private final UriActionDelegate linkListener = new UriActionDelegate();

    public void setInfoText(CharSequence text) {
        ActiveTextView v = getActivity().findViewById(IdRes.poiInfo);
        v.setText(text);
        v.setOnLinkListener(linkListener);
    }

    public void setLinkListener(UriActionDelegate.UriActionListener l) {
        this.linkListener.setListener(l);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_poiinfo, container, false);
    }
}
