package de.valrovik.lib.ui.activity;

/**
 * Fills the three flags of HelpActivity from the providers each time an instance is injected.
 */
public final class HelpActivityMembersInjector implements b.a_2<HelpActivity>
{
    private final d.a.a_2<Boolean> noElevationProvider;
    private final d.a.a_2<Boolean> noHomePosProvider;
    private final d.a.a_2<Boolean> noTrackSearchProvider;

    public HelpActivityMembersInjector(d.a.a_2<Boolean> noElevationProvider, d.a.a_2<Boolean> noHomePosProvider, d.a.a_2<Boolean> noTrackSearchProvider)
    {
        this.noElevationProvider = noElevationProvider;
        this.noHomePosProvider = noHomePosProvider;
        this.noTrackSearchProvider = noTrackSearchProvider;
    }

    public static b.a_2<HelpActivity> create(d.a.a_2<Boolean> noElevationProvider, d.a.a_2<Boolean> noHomePosProvider, d.a.a_2<Boolean> noTrackSearchProvider)
    {
        return new HelpActivityMembersInjector(noElevationProvider, noHomePosProvider, noTrackSearchProvider);
    }

    @Override
    public void a(HelpActivity instance)
    {
        // A null instance is rejected before any provider is read.
        if (instance==null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.noElevation = noElevationProvider.a();
        instance.noHomePos = noHomePosProvider.a();
        instance.noTrackSearch = noTrackSearchProvider.a();
    }
}
