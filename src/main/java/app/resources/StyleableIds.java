/*
 * Pairs each integer array with index constants naming its positions. For example, TriState_state
 * = 2 selects 0x7f020002, the third entry of TriState.
 */
package app.resources;

public final class StyleableIds {
  public static final int[] TriState= new int[]{
	0x01010107, 0x7f020001, 0x7f020002 };
  public static final int TriState_android_button= 0;
  public static final int TriState_sequence= 1;
  public static final int TriState_state= 2;

  public static final int[] TreeView= new int[]{
	0x7f020000 };
  public static final int TreeView_levelIndent= 0;
}
