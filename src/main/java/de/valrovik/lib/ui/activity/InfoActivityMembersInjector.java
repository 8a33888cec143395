package de.valrovik.lib.ui.activity;

import de.valrovik.lib.SpecialContentInfo;

/**
 * Fills the package name and the special content info of InfoActivity from the providers at
 * injection time.
 */
public final class InfoActivityMembersInjector implements b.a_2<InfoActivity>
{
    private final d.a.a_2<String> appPackageProvider;
    private final d.a.a_2<SpecialContentInfo> specialContentInfoProvider;

    public InfoActivityMembersInjector(d.a.a_2<String> appPackageProvider, d.a.a_2<SpecialContentInfo> specialContentInfoProvider)
    {
        this.appPackageProvider = appPackageProvider;
        this.specialContentInfoProvider = specialContentInfoProvider;
    }

    public static b.a_2<InfoActivity> create(d.a.a_2<String> appPackageProvider, d.a.a_2<SpecialContentInfo> specialContentInfoProvider)
    {
        return new InfoActivityMembersInjector(appPackageProvider, specialContentInfoProvider);
    }

    @Override
    public void a(InfoActivity instance)
    {
        // A null instance is rejected before any provider is read.
        if (instance==null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.appPackage = appPackageProvider.a();
        instance.specialContentInfo = specialContentInfoProvider.a();
    }
}
