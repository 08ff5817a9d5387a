/*
 * Holds fixed tables of integer attribute ids: one int array for each styleable group, numbered
 * STYLEABLE_1 to STYLEABLE_38, and named int constants that each select one position in one of
 * those arrays. The class has no methods, so the only link between a constant and its array is the
 * name and the number it holds. For example, STYLEABLE_6[STYLEABLE_6_INDEX_37] reads position 37
 * of STYLEABLE_6 and yields 2130969785. Every array lists its ids in strictly ascending order, and
 * every index constant is smaller than the length of the array named in it. Because positions are
 * hard-coded, inserting or removing an id in an array means raising or lowering every constant
 * that points past that place.
 */
package app.res2;

/**
 * Styled attribute id arrays and the indices of their entries.
 * Each STYLEABLE_n_INDEX_i field holds the position i inside the array STYLEABLE_n.
 */
public final class AttrIds {
    /**
     * The constants are not grouped by array. Those for one array are spread through the list:
     * STYLEABLE_5's run from 3 to 16 starts here, and its 0 to 2 appear much further down. To find
     * every constant for one array, search by its prefix instead of reading a block.
     */
    public static final int STYLEABLE_5_INDEX_3 = 3;
    /**
     * STYLEABLE_6[37] is 2130969785. The same id sits at STYLEABLE_5[16], STYLEABLE_17[17],
     * STYLEABLE_23[0], STYLEABLE_28[21] and STYLEABLE_37[55]. So an id does not have one fixed
     * position, and an index constant gives the right entry only in the array named in it.
     */
    public static final int STYLEABLE_6_INDEX_37 = 37;
    /**
     * STYLEABLE_15 has three entries, and constants exist for all of them (0, 1 and 2). Index 0
     * reads 16843017.
     */
    public static final int STYLEABLE_15_INDEX_0 = 0;
    /**
     * 28 is the last valid position of the 29-entry STYLEABLE_34 and reads 2130969908.
     * STYLEABLE_34 has constants for 2 to 24 and 26 to 28. Positions 0, 1 and 25 can only be
     * reached by a literal index.
     */
    public static final int STYLEABLE_34_INDEX_28 = 28;
    /**
     * STYLEABLE_37 is the largest array, with 65 entries. Its constants cover 0 to 54 and 57 to
     * 64, so positions 55 and 56 (2130969785 and 2130969788) have no named constant. This one
     * reads STYLEABLE_37[34], which is 2130969210.
     */
    public static final int STYLEABLE_37_INDEX_34 = 34;
    public static final int STYLEABLE_5_INDEX_4 = 4;
    public static final int STYLEABLE_6_INDEX_39 = 39;
    public static final int STYLEABLE_15_INDEX_1 = 1;
    /**
     * STYLEABLE_21 and STYLEABLE_22 hold the same two ids in the same order, so index 0 yields
     * 2130968929 in either array. They are still two separate array objects built by their own
     * initializers, so a write into one leaves the other unchanged.
     */
    public static final int STYLEABLE_22_INDEX_0 = 0;
    public static final int STYLEABLE_29_INDEX_0 = 0;
    public static final int STYLEABLE_37_INDEX_35 = 35;
    public static final int STYLEABLE_5_INDEX_5 = 5;
    public static final int STYLEABLE_6_INDEX_40 = 40;
    public static final int STYLEABLE_15_INDEX_2 = 2;
    public static final int STYLEABLE_22_INDEX_1 = 1;
    public static final int STYLEABLE_35_INDEX_0 = 0;
    public static final int STYLEABLE_37_INDEX_36 = 36;
    public static final int STYLEABLE_5_INDEX_6 = 6;
    public static final int STYLEABLE_6_INDEX_41 = 41;
    public static final int STYLEABLE_30_INDEX_0 = 0;
    public static final int STYLEABLE_35_INDEX_1 = 1;
    public static final int STYLEABLE_37_INDEX_37 = 37;
    public static final int STYLEABLE_5_INDEX_7 = 7;
    /**
     * STYLEABLE_16 has a single entry, so 0 is its only valid index. Any other value would throw
     * ArrayIndexOutOfBoundsException when used.
     */
    public static final int STYLEABLE_16_INDEX_0 = 0;
    public static final int STYLEABLE_23_INDEX_0 = 0;
    public static final int STYLEABLE_35_INDEX_2 = 2;
    public static final int STYLEABLE_37_INDEX_38 = 38;
    public static final int STYLEABLE_5_INDEX_8 = 8;
    public static final int STYLEABLE_7_INDEX_0 = 0;
    public static final int STYLEABLE_23_INDEX_1 = 1;
    public static final int STYLEABLE_31_INDEX_0 = 0;
    public static final int STYLEABLE_35_INDEX_3 = 3;
    public static final int STYLEABLE_37_INDEX_39 = 39;
    public static final int STYLEABLE_5_INDEX_9 = 9;
    public static final int STYLEABLE_7_INDEX_1 = 1;
    public static final int STYLEABLE_17_INDEX_0 = 0;
    public static final int STYLEABLE_35_INDEX_4 = 4;
    public static final int STYLEABLE_37_INDEX_40 = 40;
    public static final int STYLEABLE_5_INDEX_10 = 10;
    public static final int STYLEABLE_7_INDEX_2 = 2;
    public static final int STYLEABLE_17_INDEX_1 = 1;
    public static final int STYLEABLE_24_INDEX_0 = 0;
    public static final int STYLEABLE_32_INDEX_0 = 0;
    public static final int STYLEABLE_35_INDEX_5 = 5;
    public static final int STYLEABLE_37_INDEX_41 = 41;
    public static final int STYLEABLE_5_INDEX_11 = 11;
    public static final int STYLEABLE_7_INDEX_3 = 3;
    public static final int STYLEABLE_17_INDEX_2 = 2;
    public static final int STYLEABLE_24_INDEX_1 = 1;
    public static final int STYLEABLE_32_INDEX_1 = 1;
    public static final int STYLEABLE_35_INDEX_6 = 6;
    public static final int STYLEABLE_37_INDEX_42 = 42;
    public static final int STYLEABLE_5_INDEX_12 = 12;
    public static final int STYLEABLE_7_INDEX_4 = 4;
    public static final int STYLEABLE_17_INDEX_3 = 3;
    public static final int STYLEABLE_24_INDEX_2 = 2;
    public static final int STYLEABLE_32_INDEX_2 = 2;
    public static final int STYLEABLE_35_INDEX_7 = 7;
    public static final int STYLEABLE_37_INDEX_43 = 43;
    public static final int STYLEABLE_5_INDEX_13 = 13;
    public static final int STYLEABLE_7_INDEX_5 = 5;
    public static final int STYLEABLE_17_INDEX_4 = 4;
    public static final int STYLEABLE_32_INDEX_3 = 3;
    public static final int STYLEABLE_35_INDEX_8 = 8;
    public static final int STYLEABLE_37_INDEX_44 = 44;
    public static final int STYLEABLE_5_INDEX_14 = 14;
    public static final int STYLEABLE_7_INDEX_6 = 6;
    public static final int STYLEABLE_17_INDEX_5 = 5;
    public static final int STYLEABLE_25_INDEX_0 = 0;
    public static final int STYLEABLE_32_INDEX_4 = 4;
    public static final int STYLEABLE_35_INDEX_9 = 9;
    public static final int STYLEABLE_37_INDEX_45 = 45;
    public static final int STYLEABLE_5_INDEX_15 = 15;
    public static final int STYLEABLE_17_INDEX_6 = 6;
    public static final int STYLEABLE_25_INDEX_1 = 1;
    public static final int STYLEABLE_32_INDEX_5 = 5;
    public static final int STYLEABLE_35_INDEX_10 = 10;
    public static final int STYLEABLE_37_INDEX_46 = 46;
    public static final int STYLEABLE_5_INDEX_16 = 16;
    /**
     * STYLEABLE_8 has two entries, 2130969002 and 2130969005. This constant and
     * STYLEABLE_8_INDEX_1 cover both of them.
     */
    public static final int STYLEABLE_8_INDEX_0 = 0;
    public static final int STYLEABLE_17_INDEX_7 = 7;
    public static final int STYLEABLE_25_INDEX_2 = 2;
    public static final int STYLEABLE_32_INDEX_6 = 6;
    /**
     * The STYLEABLE_35 constants run 0 to 10, then 12, then 14, so positions 11, 13 and 15 have no
     * name. Index 12 reads 2130969266, the first id above the 16.8-million range in that array.
     */
    public static final int STYLEABLE_35_INDEX_12 = 12;
    public static final int STYLEABLE_37_INDEX_47 = 47;
    public static final int STYLEABLE_8_INDEX_1 = 1;
    public static final int STYLEABLE_17_INDEX_8 = 8;
    public static final int STYLEABLE_32_INDEX_7 = 7;
    public static final int STYLEABLE_35_INDEX_14 = 14;
    public static final int STYLEABLE_37_INDEX_48 = 48;
    /**
     * The STYLEABLE_6 constants cover 0 to 37 and 39 to 41 of its 42 entries. Position 38
     * (2130969788) has no constant.
     */
    public static final int STYLEABLE_6_INDEX_0 = 0;
    public static final int STYLEABLE_17_INDEX_9 = 9;
    public static final int STYLEABLE_26_INDEX_0 = 0;
    public static final int STYLEABLE_32_INDEX_8 = 8;
    public static final int STYLEABLE_37_INDEX_49 = 49;
    public static final int STYLEABLE_6_INDEX_1 = 1;
    public static final int STYLEABLE_9_INDEX_0 = 0;
    public static final int STYLEABLE_17_INDEX_10 = 10;
    public static final int STYLEABLE_26_INDEX_1 = 1;
    public static final int STYLEABLE_32_INDEX_9 = 9;
    public static final int STYLEABLE_36_INDEX_0 = 0;
    public static final int STYLEABLE_37_INDEX_50 = 50;
    public static final int STYLEABLE_6_INDEX_2 = 2;
    public static final int STYLEABLE_9_INDEX_1 = 1;
    public static final int STYLEABLE_17_INDEX_11 = 11;
    public static final int STYLEABLE_26_INDEX_2 = 2;
    public static final int STYLEABLE_37_INDEX_51 = 51;
    public static final int STYLEABLE_6_INDEX_3 = 3;
    public static final int STYLEABLE_9_INDEX_2 = 2;
    public static final int STYLEABLE_17_INDEX_12 = 12;
    public static final int STYLEABLE_33_INDEX_0 = 0;
    public static final int STYLEABLE_37_INDEX_0 = 0;
    public static final int STYLEABLE_37_INDEX_52 = 52;
    public static final int STYLEABLE_6_INDEX_4 = 4;
    public static final int STYLEABLE_17_INDEX_13 = 13;
    public static final int STYLEABLE_27_INDEX_0 = 0;
    public static final int STYLEABLE_33_INDEX_1 = 1;
    public static final int STYLEABLE_37_INDEX_1 = 1;
    public static final int STYLEABLE_37_INDEX_53 = 53;
    public static final int STYLEABLE_6_INDEX_5 = 5;
    public static final int STYLEABLE_10_INDEX_0 = 0;
    public static final int STYLEABLE_17_INDEX_14 = 14;
    public static final int STYLEABLE_27_INDEX_1 = 1;
    public static final int STYLEABLE_33_INDEX_2 = 2;
    public static final int STYLEABLE_37_INDEX_2 = 2;
    public static final int STYLEABLE_37_INDEX_54 = 54;
    public static final int STYLEABLE_6_INDEX_6 = 6;
    public static final int STYLEABLE_10_INDEX_1 = 1;
    public static final int STYLEABLE_17_INDEX_15 = 15;
    public static final int STYLEABLE_27_INDEX_2 = 2;
    public static final int STYLEABLE_33_INDEX_3 = 3;
    public static final int STYLEABLE_37_INDEX_3 = 3;
    /**
     * Here the STYLEABLE_37 constants resume after 54 and skip 55 and 56. Index 57 reads
     * 2130969838, the first of five consecutive ids that end at index 61 (2130969842).
     */
    public static final int STYLEABLE_37_INDEX_57 = 57;
    public static final int STYLEABLE_6_INDEX_7 = 7;
    public static final int STYLEABLE_10_INDEX_2 = 2;
    public static final int STYLEABLE_17_INDEX_16 = 16;
    public static final int STYLEABLE_27_INDEX_3 = 3;
    public static final int STYLEABLE_33_INDEX_4 = 4;
    public static final int STYLEABLE_37_INDEX_4 = 4;
    public static final int STYLEABLE_37_INDEX_58 = 58;
    public static final int STYLEABLE_6_INDEX_8 = 8;
    public static final int STYLEABLE_10_INDEX_3 = 3;
    /**
     * The STYLEABLE_17 constants cover 0 to 16 and then jump to 19 and 20. Entries 17 and 18
     * (2130969785 and 2130969788) are not named. Index 19 reads 2130969863.
     */
    public static final int STYLEABLE_17_INDEX_19 = 19;
    public static final int STYLEABLE_27_INDEX_4 = 4;
    public static final int STYLEABLE_33_INDEX_5 = 5;
    public static final int STYLEABLE_37_INDEX_5 = 5;
    public static final int STYLEABLE_37_INDEX_59 = 59;
    public static final int STYLEABLE_6_INDEX_9 = 9;
    public static final int STYLEABLE_10_INDEX_4 = 4;
    public static final int STYLEABLE_17_INDEX_20 = 20;
    public static final int STYLEABLE_27_INDEX_5 = 5;
    public static final int STYLEABLE_33_INDEX_6 = 6;
    public static final int STYLEABLE_37_INDEX_6 = 6;
    public static final int STYLEABLE_37_INDEX_60 = 60;
    public static final int STYLEABLE_6_INDEX_10 = 10;
    public static final int STYLEABLE_10_INDEX_5 = 5;
    public static final int STYLEABLE_27_INDEX_6 = 6;
    public static final int STYLEABLE_33_INDEX_7 = 7;
    public static final int STYLEABLE_37_INDEX_7 = 7;
    public static final int STYLEABLE_37_INDEX_61 = 61;
    public static final int STYLEABLE_6_INDEX_11 = 11;
    public static final int STYLEABLE_10_INDEX_6 = 6;
    public static final int STYLEABLE_18_INDEX_0 = 0;
    public static final int STYLEABLE_27_INDEX_7 = 7;
    public static final int STYLEABLE_37_INDEX_8 = 8;
    public static final int STYLEABLE_37_INDEX_62 = 62;
    /**
     * STYLEABLE_1[0] is 16842964, the same id found at position 0 of STYLEABLE_17 and
     * STYLEABLE_28. Constants 0 to 7 cover all eight entries of STYLEABLE_1.
     */
    public static final int STYLEABLE_1_INDEX_0 = 0;
    public static final int STYLEABLE_6_INDEX_12 = 12;
    public static final int STYLEABLE_10_INDEX_7 = 7;
    public static final int STYLEABLE_18_INDEX_1 = 1;
    public static final int STYLEABLE_27_INDEX_8 = 8;
    public static final int STYLEABLE_34_INDEX_2 = 2;
    public static final int STYLEABLE_37_INDEX_9 = 9;
    public static final int STYLEABLE_37_INDEX_63 = 63;
    public static final int STYLEABLE_1_INDEX_1 = 1;
    public static final int STYLEABLE_6_INDEX_13 = 13;
    public static final int STYLEABLE_10_INDEX_8 = 8;
    public static final int STYLEABLE_18_INDEX_2 = 2;
    public static final int STYLEABLE_27_INDEX_9 = 9;
    public static final int STYLEABLE_34_INDEX_3 = 3;
    public static final int STYLEABLE_37_INDEX_10 = 10;
    public static final int STYLEABLE_37_INDEX_64 = 64;
    public static final int STYLEABLE_1_INDEX_2 = 2;
    public static final int STYLEABLE_6_INDEX_14 = 14;
    public static final int STYLEABLE_10_INDEX_9 = 9;
    public static final int STYLEABLE_27_INDEX_10 = 10;
    public static final int STYLEABLE_34_INDEX_4 = 4;
    public static final int STYLEABLE_37_INDEX_11 = 11;
    public static final int STYLEABLE_1_INDEX_3 = 3;
    public static final int STYLEABLE_6_INDEX_15 = 15;
    public static final int STYLEABLE_10_INDEX_10 = 10;
    /**
     * The STYLEABLE_19 constants start at 1 and skip 5. Positions 0 (16843277) and 5 (2130969653)
     * have no name, and the rest reach up to index 9.
     */
    public static final int STYLEABLE_19_INDEX_1 = 1;
    public static final int STYLEABLE_34_INDEX_5 = 5;
    public static final int STYLEABLE_37_INDEX_12 = 12;
    /**
     * STYLEABLE_38 has three entries, and constants exist for 0, 1 and 2. Index 0 reads 16842804,
     * which is also the first entry of STYLEABLE_6 and STYLEABLE_25.
     */
    public static final int STYLEABLE_38_INDEX_0 = 0;
    public static final int STYLEABLE_1_INDEX_4 = 4;
    public static final int STYLEABLE_6_INDEX_16 = 16;
    public static final int STYLEABLE_10_INDEX_11 = 11;
    public static final int STYLEABLE_19_INDEX_2 = 2;
    /**
     * STYLEABLE_28 has 23 entries, but its constants only go from 0 to 20. Index 0 reads 16842964,
     * and positions 21 and 22 are not named.
     */
    public static final int STYLEABLE_28_INDEX_0 = 0;
    public static final int STYLEABLE_34_INDEX_6 = 6;
    public static final int STYLEABLE_37_INDEX_13 = 13;
    public static final int STYLEABLE_38_INDEX_1 = 1;
    public static final int STYLEABLE_1_INDEX_5 = 5;
    public static final int STYLEABLE_6_INDEX_17 = 17;
    public static final int STYLEABLE_10_INDEX_12 = 12;
    public static final int STYLEABLE_19_INDEX_3 = 3;
    public static final int STYLEABLE_28_INDEX_1 = 1;
    public static final int STYLEABLE_34_INDEX_7 = 7;
    public static final int STYLEABLE_37_INDEX_14 = 14;
    public static final int STYLEABLE_38_INDEX_2 = 2;
    public static final int STYLEABLE_1_INDEX_6 = 6;
    public static final int STYLEABLE_6_INDEX_18 = 18;
    public static final int STYLEABLE_10_INDEX_13 = 13;
    public static final int STYLEABLE_19_INDEX_4 = 4;
    public static final int STYLEABLE_28_INDEX_2 = 2;
    public static final int STYLEABLE_34_INDEX_8 = 8;
    public static final int STYLEABLE_37_INDEX_15 = 15;
    public static final int STYLEABLE_1_INDEX_7 = 7;
    public static final int STYLEABLE_6_INDEX_19 = 19;
    public static final int STYLEABLE_10_INDEX_14 = 14;
    public static final int STYLEABLE_19_INDEX_6 = 6;
    public static final int STYLEABLE_28_INDEX_3 = 3;
    public static final int STYLEABLE_34_INDEX_9 = 9;
    public static final int STYLEABLE_37_INDEX_16 = 16;
    public static final int STYLEABLE_6_INDEX_20 = 20;
    public static final int STYLEABLE_10_INDEX_15 = 15;
    public static final int STYLEABLE_19_INDEX_7 = 7;
    public static final int STYLEABLE_28_INDEX_4 = 4;
    public static final int STYLEABLE_34_INDEX_10 = 10;
    public static final int STYLEABLE_37_INDEX_17 = 17;
    /**
     * STYLEABLE_2 has two entries, 2130969508 and 2130969509. This constant and
     * STYLEABLE_2_INDEX_1 address them.
     */
    public static final int STYLEABLE_2_INDEX_0 = 0;
    public static final int STYLEABLE_6_INDEX_21 = 21;
    public static final int STYLEABLE_10_INDEX_16 = 16;
    public static final int STYLEABLE_19_INDEX_8 = 8;
    public static final int STYLEABLE_28_INDEX_5 = 5;
    public static final int STYLEABLE_34_INDEX_11 = 11;
    public static final int STYLEABLE_37_INDEX_18 = 18;
    public static final int STYLEABLE_2_INDEX_1 = 1;
    public static final int STYLEABLE_6_INDEX_22 = 22;
    public static final int STYLEABLE_10_INDEX_17 = 17;
    public static final int STYLEABLE_19_INDEX_9 = 9;
    public static final int STYLEABLE_28_INDEX_6 = 6;
    public static final int STYLEABLE_34_INDEX_12 = 12;
    public static final int STYLEABLE_37_INDEX_19 = 19;
    public static final int STYLEABLE_6_INDEX_23 = 23;
    public static final int STYLEABLE_10_INDEX_18 = 18;
    public static final int STYLEABLE_28_INDEX_7 = 7;
    public static final int STYLEABLE_34_INDEX_13 = 13;
    public static final int STYLEABLE_37_INDEX_20 = 20;
    /**
     * Constants 0 to 6 cover all seven entries of STYLEABLE_3. Index 0 reads 2130968859.
     */
    public static final int STYLEABLE_3_INDEX_0 = 0;
    public static final int STYLEABLE_6_INDEX_24 = 24;
    public static final int STYLEABLE_10_INDEX_19 = 19;
    public static final int STYLEABLE_20_INDEX_0 = 0;
    public static final int STYLEABLE_28_INDEX_8 = 8;
    public static final int STYLEABLE_34_INDEX_14 = 14;
    public static final int STYLEABLE_37_INDEX_21 = 21;
    public static final int STYLEABLE_3_INDEX_1 = 1;
    public static final int STYLEABLE_6_INDEX_25 = 25;
    public static final int STYLEABLE_20_INDEX_1 = 1;
    public static final int STYLEABLE_28_INDEX_9 = 9;
    public static final int STYLEABLE_34_INDEX_15 = 15;
    public static final int STYLEABLE_37_INDEX_22 = 22;
    public static final int STYLEABLE_3_INDEX_2 = 2;
    public static final int STYLEABLE_6_INDEX_26 = 26;
    /**
     * STYLEABLE_11 holds two consecutive ids, 2130969445 and 2130969446, at indices 0 and 1.
     */
    public static final int STYLEABLE_11_INDEX_0 = 0;
    public static final int STYLEABLE_20_INDEX_2 = 2;
    public static final int STYLEABLE_28_INDEX_10 = 10;
    public static final int STYLEABLE_34_INDEX_16 = 16;
    public static final int STYLEABLE_37_INDEX_23 = 23;
    public static final int STYLEABLE_3_INDEX_3 = 3;
    public static final int STYLEABLE_6_INDEX_27 = 27;
    public static final int STYLEABLE_11_INDEX_1 = 1;
    public static final int STYLEABLE_20_INDEX_3 = 3;
    public static final int STYLEABLE_28_INDEX_11 = 11;
    public static final int STYLEABLE_34_INDEX_17 = 17;
    public static final int STYLEABLE_37_INDEX_24 = 24;
    public static final int STYLEABLE_3_INDEX_4 = 4;
    public static final int STYLEABLE_6_INDEX_28 = 28;
    public static final int STYLEABLE_20_INDEX_4 = 4;
    public static final int STYLEABLE_28_INDEX_12 = 12;
    public static final int STYLEABLE_34_INDEX_18 = 18;
    public static final int STYLEABLE_37_INDEX_25 = 25;
    public static final int STYLEABLE_3_INDEX_5 = 5;
    public static final int STYLEABLE_6_INDEX_29 = 29;
    public static final int STYLEABLE_12_INDEX_0 = 0;
    public static final int STYLEABLE_20_INDEX_5 = 5;
    public static final int STYLEABLE_28_INDEX_13 = 13;
    public static final int STYLEABLE_34_INDEX_19 = 19;
    public static final int STYLEABLE_37_INDEX_26 = 26;
    public static final int STYLEABLE_3_INDEX_6 = 6;
    public static final int STYLEABLE_6_INDEX_30 = 30;
    public static final int STYLEABLE_12_INDEX_1 = 1;
    public static final int STYLEABLE_20_INDEX_6 = 6;
    public static final int STYLEABLE_28_INDEX_14 = 14;
    public static final int STYLEABLE_34_INDEX_20 = 20;
    public static final int STYLEABLE_37_INDEX_27 = 27;
    public static final int STYLEABLE_6_INDEX_31 = 31;
    public static final int STYLEABLE_20_INDEX_7 = 7;
    public static final int STYLEABLE_28_INDEX_15 = 15;
    public static final int STYLEABLE_34_INDEX_21 = 21;
    public static final int STYLEABLE_37_INDEX_28 = 28;
    /**
     * STYLEABLE_4 has one entry, 2130969402, so 0 is its only valid index.
     */
    public static final int STYLEABLE_4_INDEX_0 = 0;
    public static final int STYLEABLE_6_INDEX_32 = 32;
    public static final int STYLEABLE_13_INDEX_0 = 0;
    public static final int STYLEABLE_20_INDEX_8 = 8;
    public static final int STYLEABLE_28_INDEX_16 = 16;
    public static final int STYLEABLE_34_INDEX_22 = 22;
    public static final int STYLEABLE_37_INDEX_29 = 29;
    public static final int STYLEABLE_6_INDEX_33 = 33;
    public static final int STYLEABLE_20_INDEX_9 = 9;
    public static final int STYLEABLE_28_INDEX_17 = 17;
    public static final int STYLEABLE_34_INDEX_23 = 23;
    public static final int STYLEABLE_37_INDEX_30 = 30;
    /**
     * This completes the STYLEABLE_5 constants, which cover positions 0 to 16 of 18. Index 0 reads
     * 16843039, and position 17 has no constant.
     */
    public static final int STYLEABLE_5_INDEX_0 = 0;
    public static final int STYLEABLE_6_INDEX_34 = 34;
    public static final int STYLEABLE_14_INDEX_0 = 0;
    public static final int STYLEABLE_28_INDEX_18 = 18;
    public static final int STYLEABLE_34_INDEX_24 = 24;
    public static final int STYLEABLE_37_INDEX_31 = 31;
    public static final int STYLEABLE_5_INDEX_1 = 1;
    public static final int STYLEABLE_6_INDEX_35 = 35;
    public static final int STYLEABLE_14_INDEX_1 = 1;
    /**
     * STYLEABLE_21_INDEX_0 has the same value as STYLEABLE_22_INDEX_0. Because the two arrays hold
     * identical contents, either constant reads 2130968929 from either array.
     */
    public static final int STYLEABLE_21_INDEX_0 = 0;
    public static final int STYLEABLE_28_INDEX_19 = 19;
    /**
     * STYLEABLE_34_INDEX_26 follows 24 directly, so STYLEABLE_34[25] (2130969905) has no named
     * constant. Index 26 reads 2130969906.
     */
    public static final int STYLEABLE_34_INDEX_26 = 26;
    public static final int STYLEABLE_37_INDEX_32 = 32;
    public static final int STYLEABLE_5_INDEX_2 = 2;
    public static final int STYLEABLE_6_INDEX_36 = 36;
    public static final int STYLEABLE_21_INDEX_1 = 1;
    public static final int STYLEABLE_28_INDEX_20 = 20;
    public static final int STYLEABLE_34_INDEX_27 = 27;
    public static final int STYLEABLE_37_INDEX_33 = 33;
    /**
     * Eight ids in ascending order, indexed by STYLEABLE_1_INDEX_0 to _7. For example,
     * STYLEABLE_1_INDEX_5 gives 2130969514.
     */
    public static final int[] STYLEABLE_1 = new int[]{ 	/* 0 */    16842964
     , 	/* 1 */    16843919
     , 	/* 2 */    16844096
     , 	/* 3 */    2130969189
     , 	/* 4 */    2130969213
     , 	/* 5 */    2130969514
     , 	/* 6 */    2130969515
     , 	/* 7 */    2130969860};

    /**
     * Two ids, reached through STYLEABLE_2_INDEX_0 and _1.
     */
    public static final int[] STYLEABLE_2 = new int[]{ 	/* 0 */    2130969508
     , 	/* 1 */    2130969509};

    /**
     * Seven ascending ids, all named by STYLEABLE_3_INDEX_0 to _6. Index 6 is the last and reads
     * 2130970073.
     */
    public static final int[] STYLEABLE_3 = new int[]{ 	/* 0 */    2130968859
     , 	/* 1 */    2130968870
     , 	/* 2 */    2130968872
     , 	/* 3 */    2130969314
     , 	/* 4 */    2130969569
     , 	/* 5 */    2130969656
     , 	/* 6 */    2130970073};

    /**
     * A single id. STYLEABLE_4_INDEX_0 is the only constant that points into it.
     */
    public static final int[] STYLEABLE_4 = new int[]{ 	/* 0 */    2130969402};

    /**
     * 18 ascending ids. STYLEABLE_5_INDEX_3 reads 2130968879. The last two entries, 2130969785 and
     * 2130969788, are also the whole of STYLEABLE_23, at positions 0 and 1 there.
     */
    public static final int[] STYLEABLE_5 = new int[]{ 	/* 0 */    16843039
     , 	/* 1 */    16843840
     , 	/* 2 */    2130968867
     , 	/* 3 */    2130968879
     , 	/* 4 */    2130968880
     , 	/* 5 */    2130968881
     , 	/* 6 */    2130968882
     , 	/* 7 */    2130968883
     , 	/* 8 */    2130968885
     , 	/* 9 */    2130968886
     , 	/* 10 */    2130968887
     , 	/* 11 */    2130969288
     , 	/* 12 */    2130969671
     , 	/* 13 */    2130969673
     , 	/* 14 */    2130969674
     , 	/* 15 */    2130969677
     , 	/* 16 */    2130969785
     , 	/* 17 */    2130969788};

    /**
     * 42 ascending ids, the second largest array here. STYLEABLE_6_INDEX_4 reads 16843039, which
     * also sits at index 0 of STYLEABLE_5 and of STYLEABLE_33, and at index 2 of STYLEABLE_28 and
     * of STYLEABLE_37.
     */
    public static final int[] STYLEABLE_6 = new int[]{ 	/* 0 */    16842804
     , 	/* 1 */    16842901
     , 	/* 2 */    16842904
     , 	/* 3 */    16842923
     , 	/* 4 */    16843039
     , 	/* 5 */    16843087
     , 	/* 6 */    16843237
     , 	/* 7 */    2130968956
     , 	/* 8 */    2130968957
     , 	/* 9 */    2130968960
     , 	/* 10 */    2130968961
     , 	/* 11 */    2130968963
     , 	/* 12 */    2130968964
     , 	/* 13 */    2130968965
     , 	/* 14 */    2130968967
     , 	/* 15 */    2130968968
     , 	/* 16 */    2130968969
     , 	/* 17 */    2130968970
     , 	/* 18 */    2130968971
     , 	/* 19 */    2130968972
     , 	/* 20 */    2130968973
     , 	/* 21 */    2130968978
     , 	/* 22 */    2130968979
     , 	/* 23 */    2130968980
     , 	/* 24 */    2130968982
     , 	/* 25 */    2130969006
     , 	/* 26 */    2130969007
     , 	/* 27 */    2130969008
     , 	/* 28 */    2130969009
     , 	/* 29 */    2130969010
     , 	/* 30 */    2130969011
     , 	/* 31 */    2130969012
     , 	/* 32 */    2130969202
     , 	/* 33 */    2130969303
     , 	/* 34 */    2130969317
     , 	/* 35 */    2130969321
     , 	/* 36 */    2130969760
     , 	/* 37 */    2130969785
     , 	/* 38 */    2130969788
     , 	/* 39 */    2130969795
     , 	/* 40 */    2130969963
     , 	/* 41 */    2130969973};

    /**
     * Seven ids, all named by STYLEABLE_7_INDEX_0 to _6. Two of them, 2130969782 and 2130969816,
     * also appear in STYLEABLE_18. They sit at positions 4 and 6 here but at 1 and 2 there.
     */
    public static final int[] STYLEABLE_7 = new int[]{ 	/* 0 */    2130968955
     , 	/* 1 */    2130968974
     , 	/* 2 */    2130968975
     , 	/* 3 */    2130968976
     , 	/* 4 */    2130969782
     , 	/* 5 */    2130969815
     , 	/* 6 */    2130969816};

    /**
     * Two ids, 2130969002 and 2130969005, covered by STYLEABLE_8_INDEX_0 and _1.
     */
    public static final int[] STYLEABLE_8 = new int[]{ 	/* 0 */    2130969002
     , 	/* 1 */    2130969005};

    /**
     * Three ids. Index 1 (2130969561) is also the only entry of STYLEABLE_29.
     */
    public static final int[] STYLEABLE_9 = new int[]{ 	/* 0 */    2130969003
     , 	/* 1 */    2130969561
     , 	/* 2 */    2130969783};

    /**
     * 20 ascending ids, each with its own constant, STYLEABLE_10_INDEX_0 to _19. For example,
     * index 12 reads 2130969573 and index 19 reads 2130970023.
     */
    public static final int[] STYLEABLE_10 = new int[]{ 	/* 0 */    2130969017
     , 	/* 1 */    2130969018
     , 	/* 2 */    2130969083
     , 	/* 3 */    2130969215
     , 	/* 4 */    2130969216
     , 	/* 5 */    2130969217
     , 	/* 6 */    2130969218
     , 	/* 7 */    2130969219
     , 	/* 8 */    2130969220
     , 	/* 9 */    2130969221
     , 	/* 10 */    2130969226
     , 	/* 11 */    2130969279
     , 	/* 12 */    2130969573
     , 	/* 13 */    2130969771
     , 	/* 14 */    2130969773
     , 	/* 15 */    2130969861
     , 	/* 16 */    2130970010
     , 	/* 17 */    2130970012
     , 	/* 18 */    2130970013
     , 	/* 19 */    2130970023};

    /**
     * Two consecutive ids at indices 0 and 1.
     */
    public static final int[] STYLEABLE_11 = new int[]{ 	/* 0 */    2130969445
     , 	/* 1 */    2130969446};

    /**
     * Two ids. Its first entry, 2130968877, is also the single entry of STYLEABLE_13.
     */
    public static final int[] STYLEABLE_12 = new int[]{ 	/* 0 */    2130968877
     , 	/* 1 */    2130968878};

    /**
     * A single-entry array that holds the same id as STYLEABLE_12[0]. It is a separate array
     * object.
     */
    public static final int[] STYLEABLE_13 = new int[]{ 	/* 0 */    2130968877};

    /**
     * Two ids, 2130969416 and 2130969518, at STYLEABLE_14_INDEX_0 and _1.
     */
    public static final int[] STYLEABLE_14 = new int[]{ 	/* 0 */    2130969416
     , 	/* 1 */    2130969518};

    /**
     * Three ids. STYLEABLE_15_INDEX_2 reads 2130969280.
     */
    public static final int[] STYLEABLE_15 = new int[]{ 	/* 0 */    16843017
     , 	/* 1 */    16843264
     , 	/* 2 */    2130969280};

    /**
     * A single id, reached only through STYLEABLE_16_INDEX_0.
     */
    public static final int[] STYLEABLE_16 = new int[]{ 	/* 0 */    16843296};

    /**
     * 21 ascending ids. Positions 1 to 4 hold four consecutive values, 16843191 to 16843194, which
     * are also STYLEABLE_20's first four entries. STYLEABLE_17_INDEX_20 reads 2130969864.
     */
    public static final int[] STYLEABLE_17 = new int[]{ 	/* 0 */    16842964
     , 	/* 1 */    16843191
     , 	/* 2 */    16843192
     , 	/* 3 */    16843193
     , 	/* 4 */    16843194
     , 	/* 5 */    16843237
     , 	/* 6 */    2130968867
     , 	/* 7 */    2130968868
     , 	/* 8 */    2130969094
     , 	/* 9 */    2130969189
     , 	/* 10 */    2130969316
     , 	/* 11 */    2130969318
     , 	/* 12 */    2130969319
     , 	/* 13 */    2130969320
     , 	/* 14 */    2130969322
     , 	/* 15 */    2130969323
     , 	/* 16 */    2130969760
     , 	/* 17 */    2130969785
     , 	/* 18 */    2130969788
     , 	/* 19 */    2130969863
     , 	/* 20 */    2130969864};

    /**
     * Three ids, all named. STYLEABLE_18_INDEX_2 reads 2130969816.
     */
    public static final int[] STYLEABLE_18 = new int[]{ 	/* 0 */    2130968954
     , 	/* 1 */    2130969782
     , 	/* 2 */    2130969816};

    /**
     * Ten ascending ids. The named indices are 1 to 4 and 6 to 9, and index 9 reads 2130970101.
     */
    public static final int[] STYLEABLE_19 = new int[]{ 	/* 0 */    16843277
     , 	/* 1 */    2130969127
     , 	/* 2 */    2130969128
     , 	/* 3 */    2130969129
     , 	/* 4 */    2130969130
     , 	/* 5 */    2130969653
     , 	/* 6 */    2130969738
     , 	/* 7 */    2130970099
     , 	/* 8 */    2130970100
     , 	/* 9 */    2130970101};

    /**
     * Ten ids, each with a constant. Indices 0 to 3 match STYLEABLE_17[1..4]. Index 9, 2130969423,
     * also appears at STYLEABLE_27[8] and STYLEABLE_28[19].
     */
    public static final int[] STYLEABLE_20 = new int[]{ 	/* 0 */    16843191
     , 	/* 1 */    16843192
     , 	/* 2 */    16843193
     , 	/* 3 */    16843194
     , 	/* 4 */    2130969400
     , 	/* 5 */    2130969409
     , 	/* 6 */    2130969410
     , 	/* 7 */    2130969417
     , 	/* 8 */    2130969418
     , 	/* 9 */    2130969423};

    /**
     * Two ids, identical in value and order to STYLEABLE_22.
     */
    public static final int[] STYLEABLE_21 = new int[]{ 	/* 0 */    2130968929
     , 	/* 1 */    2130970070};

    /**
     * Same contents as STYLEABLE_21. The constants STYLEABLE_22_INDEX_0 and _1 hold the same
     * numbers as STYLEABLE_21's constants.
     */
    public static final int[] STYLEABLE_22 = new int[]{ 	/* 0 */    2130968929
     , 	/* 1 */    2130970070};

    /**
     * Two ids, 2130969785 and 2130969788. The same pair appears in several larger arrays, for
     * example at STYLEABLE_6[37] and STYLEABLE_6[38].
     */
    public static final int[] STYLEABLE_23 = new int[]{ 	/* 0 */    2130969785
     , 	/* 1 */    2130969788};

    /**
     * Three ids. This array differs from STYLEABLE_25 only at index 0: 16843958 here, 16842804
     * there.
     */
    public static final int[] STYLEABLE_24 = new int[]{ 	/* 0 */    16843958
     , 	/* 1 */    16844159
     , 	/* 2 */    2130969517};

    /**
     * Three ids, sharing positions 1 and 2 with STYLEABLE_24. Index 0 reads 16842804.
     */
    public static final int[] STYLEABLE_25 = new int[]{ 	/* 0 */    16842804
     , 	/* 1 */    16844159
     , 	/* 2 */    2130969517};

    /**
     * Three ascending ids, reached by STYLEABLE_26_INDEX_0 to _2.
     */
    public static final int[] STYLEABLE_26 = new int[]{ 	/* 0 */    2130969647
     , 	/* 1 */    2130969868
     , 	/* 2 */    2130970011};

    /**
     * Eleven ids, all named. Index 10 (2130969596) is also STYLEABLE_28[20], and index 0
     * (2130968867) is also STYLEABLE_5[2].
     */
    public static final int[] STYLEABLE_27 = new int[]{ 	/* 0 */    2130968867
     , 	/* 1 */    2130969189
     , 	/* 2 */    2130969399
     , 	/* 3 */    2130969404
     , 	/* 4 */    2130969405
     , 	/* 5 */    2130969408
     , 	/* 6 */    2130969421
     , 	/* 7 */    2130969422
     , 	/* 8 */    2130969423
     , 	/* 9 */    2130969433
     , 	/* 10 */    2130969596};

    /**
     * 23 ascending ids with named indices 0 to 20. Index 20 reads 2130969596.
     */
    public static final int[] STYLEABLE_28 = new int[]{ 	/* 0 */    16842964
     , 	/* 1 */    16842973
     , 	/* 2 */    16843039
     , 	/* 3 */    2130969189
     , 	/* 4 */    2130969296
     , 	/* 5 */    2130969399
     , 	/* 6 */    2130969401
     , 	/* 7 */    2130969403
     , 	/* 8 */    2130969404
     , 	/* 9 */    2130969405
     , 	/* 10 */    2130969406
     , 	/* 11 */    2130969409
     , 	/* 12 */    2130969410
     , 	/* 13 */    2130969411
     , 	/* 14 */    2130969412
     , 	/* 15 */    2130969413
     , 	/* 16 */    2130969414
     , 	/* 17 */    2130969415
     , 	/* 18 */    2130969420
     , 	/* 19 */    2130969423
     , 	/* 20 */    2130969596
     , 	/* 21 */    2130969785
     , 	/* 22 */    2130969788};

    /**
     * A single id, equal to STYLEABLE_9[1].
     */
    public static final int[] STYLEABLE_29 = new int[]{ 	/* 0 */    2130969561};

    /**
     * A single id, reached only through STYLEABLE_30_INDEX_0.
     */
    public static final int[] STYLEABLE_30 = new int[]{ 	/* 0 */    2130969390};

    /**
     * A single id, reached only through STYLEABLE_31_INDEX_0.
     */
    public static final int[] STYLEABLE_31 = new int[]{ 	/* 0 */    2130968884};

    /**
     * Ten ascending ids with constants 0 to 9. Index 4 reads 2130969093 and index 5 reads
     * 2130969095.
     */
    public static final int[] STYLEABLE_32 = new int[]{ 	/* 0 */    2130969089
     , 	/* 1 */    2130969090
     , 	/* 2 */    2130969091
     , 	/* 3 */    2130969092
     , 	/* 4 */    2130969093
     , 	/* 5 */    2130969095
     , 	/* 6 */    2130969096
     , 	/* 7 */    2130969097
     , 	/* 8 */    2130969098
     , 	/* 9 */    2130969099};

    /**
     * Eight ids, all named. Index 0 is 16843039, and index 7 reads 2130969567.
     */
    public static final int[] STYLEABLE_33 = new int[]{ 	/* 0 */    16843039
     , 	/* 1 */    2130968822
     , 	/* 2 */    2130968837
     , 	/* 3 */    2130968864
     , 	/* 4 */    2130968867
     , 	/* 5 */    2130968868
     , 	/* 6 */    2130969189
     , 	/* 7 */    2130969567};

    /**
     * 29 ascending ids. Most sit in a tight run, 2130969880 to 2130969908, from index 2 to 28.
     */
    public static final int[] STYLEABLE_34 = new int[]{ 	/* 0 */    2130969383
     , 	/* 1 */    2130969386
     , 	/* 2 */    2130969880
     , 	/* 3 */    2130969881
     , 	/* 4 */    2130969882
     , 	/* 5 */    2130969883
     , 	/* 6 */    2130969884
     , 	/* 7 */    2130969885
     , 	/* 8 */    2130969886
     , 	/* 9 */    2130969887
     , 	/* 10 */    2130969888
     , 	/* 11 */    2130969889
     , 	/* 12 */    2130969890
     , 	/* 13 */    2130969891
     , 	/* 14 */    2130969892
     , 	/* 15 */    2130969894
     , 	/* 16 */    2130969895
     , 	/* 17 */    2130969896
     , 	/* 18 */    2130969897
     , 	/* 19 */    2130969898
     , 	/* 20 */    2130969899
     , 	/* 21 */    2130969900
     , 	/* 22 */    2130969901
     , 	/* 23 */    2130969902
     , 	/* 24 */    2130969903
     , 	/* 25 */    2130969905
     , 	/* 26 */    2130969906
     , 	/* 27 */    2130969907
     , 	/* 28 */    2130969908};

    /**
     * Sixteen ids. STYLEABLE_35_INDEX_14 reads 2130969930.
     */
    public static final int[] STYLEABLE_35 = new int[]{ 	/* 0 */    16842901
     , 	/* 1 */    16842902
     , 	/* 2 */    16842903
     , 	/* 3 */    16842904
     , 	/* 4 */    16842906
     , 	/* 5 */    16842907
     , 	/* 6 */    16843105
     , 	/* 7 */    16843106
     , 	/* 8 */    16843107
     , 	/* 9 */    16843108
     , 	/* 10 */    16843692
     , 	/* 11 */    16844165
     , 	/* 12 */    2130969266
     , 	/* 13 */    2130969276
     , 	/* 14 */    2130969930
     , 	/* 15 */    2130969967};

    /**
     * A single id, reached only through STYLEABLE_36_INDEX_0.
     */
    public static final int[] STYLEABLE_36 = new int[]{ 	/* 0 */    2130969965};

    /**
     * 65 ascending ids, the largest array here. Index 0 reads 16842766, and STYLEABLE_37_INDEX_64
     * reads the last entry, 2130969874. Changing its length or order affects 63 named constants.
     */
    public static final int[] STYLEABLE_37 = new int[]{ 	/* 0 */    16842766
     , 	/* 1 */    16842906
     , 	/* 2 */    16843039
     , 	/* 3 */    16843071
     , 	/* 4 */    16843088
     , 	/* 5 */    2130968899
     , 	/* 6 */    2130968900
     , 	/* 7 */    2130968901
     , 	/* 8 */    2130968902
     , 	/* 9 */    2130968903
     , 	/* 10 */    2130968904
     , 	/* 11 */    2130968905
     , 	/* 12 */    2130968906
     , 	/* 13 */    2130968907
     , 	/* 14 */    2130968908
     , 	/* 15 */    2130968909
     , 	/* 16 */    2130969100
     , 	/* 17 */    2130969101
     , 	/* 18 */    2130969102
     , 	/* 19 */    2130969103
     , 	/* 20 */    2130969104
     , 	/* 21 */    2130969105
     , 	/* 22 */    2130969194
     , 	/* 23 */    2130969195
     , 	/* 24 */    2130969196
     , 	/* 25 */    2130969197
     , 	/* 26 */    2130969198
     , 	/* 27 */    2130969199
     , 	/* 28 */    2130969204
     , 	/* 29 */    2130969205
     , 	/* 30 */    2130969206
     , 	/* 31 */    2130969207
     , 	/* 32 */    2130969208
     , 	/* 33 */    2130969209
     , 	/* 34 */    2130969210
     , 	/* 35 */    2130969214
     , 	/* 36 */    2130969298
     , 	/* 37 */    2130969299
     , 	/* 38 */    2130969300
     , 	/* 39 */    2130969301
     , 	/* 40 */    2130969306
     , 	/* 41 */    2130969307
     , 	/* 42 */    2130969310
     , 	/* 43 */    2130969311
     , 	/* 44 */    2130969682
     , 	/* 45 */    2130969683
     , 	/* 46 */    2130969684
     , 	/* 47 */    2130969685
     , 	/* 48 */    2130969686
     , 	/* 49 */    2130969703
     , 	/* 50 */    2130969704
     , 	/* 51 */    2130969705
     , 	/* 52 */    2130969717
     , 	/* 53 */    2130969718
     , 	/* 54 */    2130969719
     , 	/* 55 */    2130969785
     , 	/* 56 */    2130969788
     , 	/* 57 */    2130969838
     , 	/* 58 */    2130969839
     , 	/* 59 */    2130969840
     , 	/* 60 */    2130969841
     , 	/* 61 */    2130969842
     , 	/* 62 */    2130969872
     , 	/* 63 */    2130969873
     , 	/* 64 */    2130969874};

    /**
     * Three ids, covered by STYLEABLE_38_INDEX_0 to _2. Index 2 reads 2130969201.
     */
    public static final int[] STYLEABLE_38 = new int[]{ 	/* 0 */    16842804
     , 	/* 1 */    2130969200
     , 	/* 2 */    2130969201};
}
