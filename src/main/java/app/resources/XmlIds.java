/*
 * Maps the seven names below, such as prefs_general and paths, to consecutive compile-time
 * constant identifiers from 0x7f0e0000 to 0x7f0e0006.
 */
package app.resources;

public final class XmlIds {
  public static final int network_security_config= 0x7f0e0000;
  public static final int paths= 0x7f0e0001;
  public static final int pref_headers= 0x7f0e0002;
  public static final int prefs_general= 0x7f0e0003;
  public static final int prefs_map= 0x7f0e0004;
  public static final int prefs_tracks= 0x7f0e0005;
  public static final int prefs_update= 0x7f0e0006;
}
