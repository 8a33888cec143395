package de.valrovik.lib.searchinfo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import app.resources.DrawableRes;
import app.resources.StringIds;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.DatasetInfo;
import de.valrovik.lib.HttpClient;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.DistanceFormatter;

/**
 * Manage data for display of the status of the current search.
 * Result categories: 0 position, 1 POI, 2 place, 3 street, 5 waypoint, 6 track.
 */
public class SearchResultDisplay {

  private final Bitmap waypointIcon;
  private final Bitmap streetIcon;
  private final Bitmap selectedIcon;
  private final Bitmap trackIcon;
  private final SparseArray<String> labels;
  private final Resources resources;
  private final DirectedCoord position;
  /**
   * Most accessors dereference result without a check; call hasResult() first or they throw
   * NullPointerException.
   */
  public SearchResult result = null;
  public double distance = 0.0;
  public double bearing = 0.0;

  private final HttpClient iconProvider;

  /**
   * Icons are decoded once here, so creating a display costs several bitmap decodes.
   */
  public SearchResultDisplay(DirectedCoord position, Resources r) {
    this.position = position;
    resources = r;
    iconProvider = AppRegistry.getAppFacade().getHttpClient();
    labels = DatasetInfo.getPoiTypeLabels(LocaleHelper.getLocale(r));
    selectedIcon = BitmapFactory.decodeResource(r, DrawableRes.ic_sel_position);
    streetIcon = BitmapFactory.decodeResource(r, DrawableRes.ic_street);
    waypointIcon = BitmapFactory.decodeResource(r, DrawableRes.ic_waypoint);
    trackIcon = BitmapFactory.decodeResource(r, DrawableRes.ic_track);
  }

  /**
   * Format a distance.
   *
   * @return The distance.
   */
  private String formatDistance(double dist) {
    return DistanceFormatter.formatDistanceAuto(dist, LocaleHelper.getLocale(resources));
  }

  /**
   * Get the short name of the direction of a bearing.
   *
   * @return The direction name.
   */
  private String directionName(double bearing) {
    // Adding 22.5 centres each 45 degree sector on its direction; IEEEremainder gives -180 to 180,
    // the added 180 shifts this to 0 to 360. Example: bearing 0 gives 22.5, then 202.5 / 45 = 4,
    // the north entry.
    int i = (int)
        ((Math.IEEEremainder(bearing + 22.5, 360.0) + 180.0) / 45.0) % 8;
    //   ^-- 360° is mapped to [0:8[
    return resources.getString(new int[]{
        StringIds.dirShortSouth, StringIds.dirShortSouthWest, StringIds.dirShortWest,
        StringIds.dirShortNorthWest, StringIds.dirShortNorth,
        StringIds.dirShortNorthEast, StringIds.dirShortEast, StringIds.dirShortSouthEast
    }[i]);
  }

  private String formatCoord(Coord coord) {
    double lat = coord.getLatitude();
    double lon = coord.getLongitude();
    // Absolute values are paired with a hemisphere letter, so -33.9 latitude shows as 33.9 with
    // the south label.
    return resources.getString(
        StringIds.coordName,
        Math.abs(lat), resources.getString((lat < 0) ? StringIds.dirShortSouth : StringIds.dirShortNorth),
        Math.abs(lon), resources.getString((lon < 0) ? StringIds.dirShortWest : StringIds.dirShortEast));
  }

  /**
   * Get the formatted distance and bearing of the search result.
   *
   * @return A formatted string.
   */
  public String getDistanceLabel() {
    String rc = formatDistance(distance);
    // The direction is only appended when the rounded distance is at least 1.
    if (hasDirection())
      rc = rc + " " + directionName(bearing);
    return rc;
  }

  /**
   * Get the title of the result.
   * This usually is the name of the result, but the coordinates for an unresolved position.
   *
   * @return The title.
   */
  public String getTitle() {
    // Category 0 is an unresolved position, which has coordinates but no name.
    return (result.getCategory() == SearchResult.CAT_COORD)
        ? formatCoord(result.getCoord())
        : result.getName();
  }

  /**
   * Get the icon assigned to the current result.
   * @return The icon as a bitmap, or <code>null</code>.
   */
  public Bitmap getIcon() {
    // The hasIcon check comes first so the POI provider is only asked for indexes it reports as
    // present.
    return !hasIcon() ? null
        : (result.getCategory() == SearchResult.CAT_COORD)
        ? selectedIcon
        : (result.getCategory() == SearchResult.CAT_WAYPOINT)
        ? waypointIcon
        : (result.getCategory() == SearchResult.CAT_TRACK)
        ? trackIcon
        : (result.getCategory() == SearchResult.CAT_STREET)
        ? streetIcon
        : (result.getCategory() == SearchResult.CAT_POI)
        ? iconProvider.getIcon(result.getIndex())
        : null;
  }

  /**
   * Get the relative direction in degrees, based on the current map view direction.
   *
   * @return Azimuth relative to map view direction.
   */
  public double getRelativeBearing() {
    // May fall outside 0 to 360; callers get a plain difference with no normalisation.
    return bearing - position.getHeading();
  }

  /**
   * Get the internal constant, what kind of result has been found.
   *
   * @return The internal kind constant.
   */
  public int getResultKind() {
    return result.getRank();
  }

  public String getDefaultText() {return getText(StringIds.empty); }

  /**
   * Get the label of the current result.
   *
   * @return The label, or the text with the given default id.
   */
  public String getText(int defaultId) {
    if (!hasResult())
      return resources.getString(defaultId);
    // For POIs the index selects a type label; unknown indexes fall back to the default text.
    return (result.getCategory() == SearchResult.CAT_POI)
        ? labels.get(result.getIndex(), resources.getString(defaultId))
        : (result.getCategory() == SearchResult.CAT_COORD)
        ? resources.getString(StringIds.searchResultPosition)
        : (result.getCategory() == SearchResult.CAT_CITY)
        ? resources.getString(StringIds.searchResultPlace)
        : (result.getCategory() == SearchResult.CAT_STREET)
        ? resources.getString(StringIds.searchResultStreet)
        : (result.getCategory() == SearchResult.CAT_WAYPOINT)
        ? resources.getString(StringIds.searchResultWaypoint)
        : (result.getCategory() == SearchResult.CAT_TRACK)
        ? resources.getString(StringIds.searchResultTrack)
        : resources.getString(defaultId);
  }

  /**
   * Test if an icon for the current result is available.
   */
  public boolean hasIcon() {
    switch (result.getCategory()) {
    case SearchResult.CAT_COORD:
    case SearchResult.CAT_STREET:
    case SearchResult.CAT_WAYPOINT:
    case SearchResult.CAT_TRACK:
      return true;
    case SearchResult.CAT_POI:
      // The provider can be null here, unlike in getIcon, which relies on this check.
      return iconProvider != null && iconProvider.hasIcon(result.getIndex());
    default:
      return false;
    }
  }

  /**
   * Check whether the current result is fully ranked.
   *
   * @return <code>true</code> for ranked results.
   */
  public boolean isComplete() {
    return result.isRanked();
  }

  public void clear() {
    result = null;
  }

  public boolean hasResult() {
    return result != null;
  }

  /**
   * Test if the result is far enough away for its direction to be shown.
   *
   * @return <code>true</code> if the rounded distance is at least 1.
   */
  public boolean hasDirection() {
    // Math.round means a distance of 0.5 already counts as nearby, 0.49 does not.
    return Math.round(distance) >= 1L;
  }

  /**
   * Activate a new result and compute its distance and bearing.
   *
   * @param selection The new result.
   */
  public void setResult(SearchResult selection) {
    this.result = selection;
    // Distance and bearing are computed once here and not updated when the position moves.
    distance = position.distanceTo(selection.getCoord());
    bearing = position.bearingTo(selection.getCoord());
  }
}
