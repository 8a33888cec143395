/*
 * Dagger members injector for HelpActivity. create wraps three Boolean providers, and
 * injectMembers copies a value from each into the activity's noElevation, noHomePos and
 * noTrackSearch fields. A null activity is rejected with NullPointerException before any provider
 * is asked.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class HelpActivityMembersInjector implements MembersInjector<HelpActivity>
{
    private final Provider<Boolean> noElevationProvider;
    private final Provider<Boolean> noHomePosProvider;
    private final Provider<Boolean> noTrackSearchProvider;

    public HelpActivityMembersInjector(Provider<Boolean> noElevationProvider, Provider<Boolean> noHomePosProvider, Provider<Boolean> noTrackSearchProvider)
    {
        this.noElevationProvider = noElevationProvider;
        this.noHomePosProvider = noHomePosProvider;
        this.noTrackSearchProvider = noTrackSearchProvider;
    }

    public static MembersInjector<HelpActivity> create(Provider<Boolean> noElevationProvider, Provider<Boolean> noHomePosProvider, Provider<Boolean> noTrackSearchProvider)
    {
        return new HelpActivityMembersInjector(noElevationProvider, noHomePosProvider, noTrackSearchProvider);
    }

    @Override
    public void injectMembers(HelpActivity instance)
    {
        if (instance==null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each provider's get runs once per field on every injection, in the order shown.
        instance.noElevation = noElevationProvider.get();
        instance.noHomePos = noHomePosProvider.get();
        instance.noTrackSearch = noTrackSearchProvider.get();
    }
}
