package de.valrovik.app;

import de.valrovik.app.di.AppComponent;
import de.valrovik.guide.leinebergland.R;
import de.valrovik.lib.SpecialContentInfo;
import de.valrovik.lib.app.ValrovikApplication;

public class ValroVikApp extends ValrovikApplication implements SpecialContentInfo {


  @Override
  protected int[] getSupportedZooms() {
    return new int[] {3000005};
  }


  @Override
  protected String getUpdateUrl() {
    return "https://updates.example/update/";
  }


  @Override
  protected String getDefaultKey() {
    return "LeineBergland.map.zip";
  }


  @Override
  protected de.valrovik.lib.app.AppComponent createAppComponent() {
    // The app passes itself so AppModule can later hand it out as the SpecialContentInfo.
    return AppComponent.ComponentFactory.create(this);
  }


  @Override
  public String getCopyright() {
    return getString(R.string.contactData);
  }

  @Override
  public boolean hasContent() {
    return true;
  }
}
