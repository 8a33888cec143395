/*
 * Maps style and theme names to integer identifiers with no methods or state. Like the other id
 * constants, their values are copied into callers at compile time.
 */
package app.resources;

public final class StyleIds {
  public static final int AppBaseTheme= 0x7f0c0001;
  /**
   * AppBaseStyle_Progress holds the lowest value, 0x7f0c0000, though it is declared second,
   * because values follow the names in character-code order.
   */
  public static final int AppBaseStyle_Progress= 0x7f0c0000;
  public static final int AppBaseTheme_NoTitle= 0x7f0c0002;
  public static final int AppStyle_Progress= 0x7f0c0003;
  public static final int AppTheme= 0x7f0c0004;
  public static final int AppTheme_NoTitle= 0x7f0c0005;
  public static final int menu_icon_help= 0x7f0c0006;
  public static final int menu_icon_home= 0x7f0c0007;
  public static final int menu_icon_info= 0x7f0c0008;
  public static final int menu_icon_load= 0x7f0c0009;
  public static final int menu_icon_map= 0x7f0c000a;
  public static final int menu_icon_recording_start= 0x7f0c000b;
  public static final int menu_icon_refresh= 0x7f0c000c;
  public static final int menu_icon_search= 0x7f0c000d;
  public static final int menu_icon_settings= 0x7f0c000e;
  public static final int menu_icon_show= 0x7f0c000f;
  public static final int menu_icon_track= 0x7f0c0010;
  public static final int menu_icon_unload= 0x7f0c0011;
  public static final int text_mediacontrol= 0x7f0c0012;
}
