/*
 * Dagger members injector for InfoActivity. It keeps a String provider and a SpecialContentInfo
 * provider, and on each injectMembers call it assigns their current values to the activity's
 * appPackage and specialContentInfo fields. Passing null throws NullPointerException before either
 * provider is asked.
 */
package de.valrovik.lib.ui.activity;

import dagger.MembersInjector;
import de.valrovik.lib.SpecialContentInfo;
import javax.inject.Provider;

public final class InfoActivityMembersInjector implements MembersInjector<InfoActivity>
{
    private final Provider<String> appPackageProvider;
    private final Provider<SpecialContentInfo> specialContentInfoProvider;

    public InfoActivityMembersInjector(Provider<String> appPackageProvider, Provider<SpecialContentInfo> specialContentInfoProvider)
    {
        this.appPackageProvider = appPackageProvider;
        this.specialContentInfoProvider = specialContentInfoProvider;
    }

    public static MembersInjector<InfoActivity> create(Provider<String> appPackageProvider, Provider<SpecialContentInfo> specialContentInfoProvider)
    {
        return new InfoActivityMembersInjector(appPackageProvider, specialContentInfoProvider);
    }

    @Override
    public void injectMembers(InfoActivity instance)
    {
        if (instance==null)
        {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.appPackage = appPackageProvider.get();
        instance.specialContentInfo = specialContentInfoProvider.get();
    }
}
