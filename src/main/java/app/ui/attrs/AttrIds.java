/*
 * Groups attribute id arrays with int constants that name positions inside them, so values read in
 * array order can be picked out by name.
 */
package app.ui.attrs;

public final class AttrIds {
  public static final int A_INDEX_0 = 0;

  public static final int A_INDEX_1 = 1;

  public static final int A_INDEX_2 = 2;

  public static final int A_INDEX_3 = 3;

  public static final int A_INDEX_4 = 4;

  public static final int A_INDEX_5 = 5;

  public static final int A_INDEX_6 = 6;

  public static final int A_INDEX_7 = 7;

  public static final int A_INDEX_8 = 8;

  /**
   * Nine entries, matching A_INDEX_0 through A_INDEX_8.
   */
  public static final int[] ATTRS_A = new int[] {
      16842960, 2130969138, 2130969203, 2130969211, 2130969435,
      2130969709,
      2130969710, 2130969711, 2130969712 };

  /**
   * Four entries, matching K_INDEX_0 through K_INDEX_3.
   */
  public static final int[] ATTRS_K = new int[] { 16842755,
      16843245, 2130968841, 2130969655 };

  /**
   * P_INDEX_1 through P_INDEX_3 name positions 1 to 3, and position 0 has no named constant.
   */
  public static final int[] ATTRS_P = new int[] { 16844014, 2130968787, 2130969599,
      2130970068 };

  public static final int[] ATTRS_T = new int[] { 2130969837 };

  /**
   * Two entries, matching V_INDEX_0 and V_INDEX_1. ATTRS_T's single entry is T_INDEX_0.
   */
  public static final int[] ATTRS_V = new int[] { 16842753,
      16842960 };

  public static final int K_INDEX_0 = 0;

  public static final int K_INDEX_1 = 1;

  public static final int K_INDEX_2 = 2;

  public static final int K_INDEX_3 = 3;

  public static final int P_INDEX_1 = 1;

  public static final int P_INDEX_2 = 2;

  public static final int P_INDEX_3 = 3;

  public static final int T_INDEX_0 = 0;

  public static final int V_INDEX_0 = 0;

  public static final int V_INDEX_1 = 1;
}
