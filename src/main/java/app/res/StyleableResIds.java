/*
 * Holds Android styleable data: int arrays of attribute ids, and int constants giving positions
 * within them, so an index constant names the slot its attribute occupies in the array with the
 * same prefix. Each array is in ascending id order, so its name is also its smallest id, and
 * platform ids (0x0101....) come before app ids (0x7f04....) where both occur. An index constant
 * only means something together with its array, so reordering or inserting into an array shifts
 * the attribute that every later index reads.
 */
package app.res;

// Styleable attribute arrays, each named after the hex id of its first attribute,
// and the indices into them, named after their array and position.
public final class StyleableResIds {
    /**
     * Index 4 of styleable_7f040125 reads 2130969537, its fifth attribute; the array's name checks
     * out as 0x7f040125 = 2130706432 + 262144 + 293 = 2130968869, its first element.
     */
    public static final int styleable_7f040125_4 = 4;
    /**
     * styleable_0101007f holds 21 platform ids at positions 0 to 20, so index 21 is its first app
     * id, 2130969909; its indices run up to 36, the last of its 37 slots.
     */
    public static final int styleable_0101007f_21 = 21;
    public static final int styleable_7f040125_5 = 5;
    public static final int styleable_0101007f_22 = 22;
    public static final int styleable_7f040125_6 = 6;
    public static final int styleable_0101007f_23 = 23;
    public static final int styleable_0101007f_24 = 24;
    public static final int styleable_7f040567_0 = 0;
    public static final int styleable_0101007f_25 = 25;
    public static final int styleable_7f040567_1 = 1;
    public static final int styleable_0101007f_26 = 26;
    public static final int styleable_0101007f_27 = 27;
    public static final int styleable_7f04025e_0 = 0;
    public static final int styleable_0101007f_28 = 28;
    public static final int styleable_7f04025e_1 = 1;
    public static final int styleable_0101007f_29 = 29;
    public static final int styleable_7f04025e_2 = 2;
    public static final int styleable_0101007f_30 = 30;
    public static final int styleable_7f04025e_3 = 3;
    public static final int styleable_0101007f_31 = 31;
    public static final int styleable_7f04025e_4 = 4;
    public static final int styleable_0101007f_32 = 32;
    public static final int styleable_7f04025e_5 = 5;
    public static final int styleable_0101007f_33 = 33;
    public static final int styleable_0101007f_34 = 34;
    public static final int styleable_7f040118_0 = 0;
    public static final int styleable_0101007f_35 = 35;
    public static final int styleable_7f040118_1 = 1;
    public static final int styleable_0101007f_36 = 36;
    public static final int styleable_7f040118_2 = 2;
    public static final int styleable_7f040118_3 = 3;
    public static final int styleable_7f04058e_0 = 0;
    public static final int styleable_7f040118_4 = 4;
    public static final int styleable_7f04058e_1 = 1;
    public static final int styleable_7f040118_5 = 5;
    public static final int styleable_7f04058e_2 = 2;
    public static final int styleable_7f040118_6 = 6;
    public static final int styleable_7f04058e_3 = 3;
    public static final int styleable_7f040118_7 = 7;
    public static final int styleable_7f04058e_4 = 4;
    public static final int styleable_7f040118_8 = 8;
    public static final int styleable_7f04058e_5 = 5;
    public static final int styleable_7f04058e_6 = 6;
    public static final int styleable_7f040439_0 = 0;
    public static final int styleable_7f04058e_7 = 7;
    public static final int styleable_7f040439_1 = 1;
    public static final int styleable_7f04058e_8 = 8;
    public static final int styleable_7f04058e_9 = 9;
    public static final int styleable_7f0400d1_0 = 0;
    public static final int styleable_7f040480_0 = 0;
    public static final int styleable_7f04058e_10 = 10;
    public static final int styleable_7f0400d1_1 = 1;
    public static final int styleable_7f04058e_11 = 11;
    public static final int styleable_7f040327_0 = 0;
    public static final int styleable_7f04058e_12 = 12;
    public static final int styleable_7f0404a5_0 = 0;
    public static final int styleable_7f040327_1 = 1;
    /**
     * styleable_7f040327 has 29 slots, and position 25 holds 2130969905; its ids skip 2130969893
     * and 2130969904, so an index cannot be worked out by subtracting a base from an id and must
     * be read from the array.
     */
    public static final int styleable_7f040327_25 = 25;
    public static final int styleable_7f040101_0 = 0;
    public static final int styleable_7f04014f_0 = 0;
    public static final int styleable_7f040101_1 = 1;
    public static final int styleable_7f04014f_1 = 1;
    /**
     * The array's first id: 0x0101007f = 16777216 + 65536 + 127 = 16842879.
     */
    public static final int styleable_0101007f_0 = 0;
    public static final int styleable_7f040101_2 = 2;
    public static final int styleable_7f04014f_2 = 2;
    public static final int styleable_0101007f_1 = 1;
    public static final int styleable_7f040101_3 = 3;
    public static final int styleable_7f04014f_3 = 3;
    public static final int styleable_0101007f_2 = 2;
    public static final int styleable_7f040101_4 = 4;
    public static final int styleable_7f04014f_4 = 4;
    public static final int styleable_0101007f_3 = 3;
    public static final int styleable_7f040101_5 = 5;
    public static final int styleable_7f04014f_5 = 5;
    public static final int styleable_0101007f_4 = 4;
    public static final int styleable_7f040101_6 = 6;
    public static final int styleable_7f04014f_6 = 6;
    public static final int styleable_0101007f_5 = 5;
    public static final int styleable_7f040101_7 = 7;
    public static final int styleable_7f04014f_7 = 7;
    public static final int styleable_0101007f_6 = 6;
    public static final int styleable_7f040101_8 = 8;
    public static final int styleable_7f04014f_8 = 8;
    public static final int styleable_0101007f_7 = 7;
    public static final int styleable_7f040101_9 = 9;
    public static final int styleable_0101007f_8 = 8;
    public static final int styleable_7f04047e_0 = 0;
    public static final int styleable_0101007f_9 = 9;
    public static final int styleable_7f04047e_1 = 1;
    public static final int styleable_0101007f_10 = 10;
    public static final int styleable_0101007f_11 = 11;
    public static final int styleable_7f04010c_0 = 0;
    public static final int styleable_0101007f_12 = 12;
    public static final int styleable_7f04010c_1 = 1;
    public static final int styleable_0101007f_13 = 13;
    public static final int styleable_0101007f_16 = 16;
    public static final int styleable_7f040125_0 = 0;
    public static final int styleable_0101007f_17 = 17;
    public static final int styleable_7f040125_1 = 1;
    public static final int styleable_0101007f_18 = 18;
    public static final int styleable_7f040125_2 = 2;
    public static final int styleable_0101007f_19 = 19;
    public static final int styleable_7f040125_3 = 3;
    public static final int styleable_0101007f_20 = 20;
    /**
     * Android's obtainStyledAttributes expects its attribute array in ascending order, and every
     * array here is; a new id must go in its sorted place, moving every index constant after it up
     * by one.
     */
    public static final int[] styleable_7f0400d1 = {2130968785, 2130968786};
    public static final int[] styleable_7f0404a5 = {2130969765};
    public static final int[] styleable_7f04014f = {2130968911, 2130968912, 2130968913, 2130969022, 2130969035, 2130969036, 2130969037, 2130969697, 2130969698, 2130969699};
    public static final int[] styleable_7f04047e = {2130969726, 2130969727};
    public static final int[] styleable_7f04010c = {2130968844, 2130968845};
    public static final int[] styleable_7f040125 = {2130968869, 2130969075, 2130969424, 2130969425, 2130969537, 2130969701, 2130969702};
    public static final int[] styleable_7f040567 = {2130969959, 2130969972};
    public static final int[] styleable_7f04025e = {2130969182, 2130969507, 2130969578, 2130969606, 2130969799, 2130970088};
    public static final int[] styleable_7f040118 = {2130968856, 2130968857, 2130969282, 2130969283, 2130969284, 2130969285, 2130969689, 2130969690, 2130969691};
    public static final int[] styleable_7f040439 = {2130969657, 2130969658};
    public static final int[] styleable_7f040480 = {2130969728};
    public static final int[] styleable_7f040327 = {2130969383, 2130969386, 2130969880, 2130969881, 2130969882, 2130969883, 2130969884, 2130969885, 2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969894, 2130969895, 2130969896, 2130969897, 2130969898, 2130969899, 2130969900, 2130969901, 2130969902, 2130969903, 2130969905, 2130969906, 2130969907, 2130969908};
    /**
     * Sorting puts the 21 platform ids (16842879 to 16843685) before the 16 app ids (2130969909 to
     * 2130969924), which is why the app attributes take indices 21 to 36.
     */
    public static final int[] styleable_0101007f = {16842879, 16842965, 16842966, 16842967, 16842968, 16842969, 16842974, 16842976, 16842987, 16843003, 16843004, 16843006, 16843008, 16843009, 16843049, 16843050, 16843051, 16843302, 16843457, 16843573, 16843685, 2130969909, 2130969910, 2130969911, 2130969912, 2130969913, 2130969914, 2130969915, 2130969916, 2130969917, 2130969918, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924};
    public static final int[] styleable_7f04058e = {2130969998, 2130969999, 2130970000, 2130970001, 2130970002, 2130970003, 2130970004, 2130970005, 2130970006, 2130970051, 2130970052, 2130970053, 2130970072};
    /**
     * Ten ids, ending with 2130970007; the constants styleable_7f040101_0 to styleable_7f040101_9
     * cover every slot.
     */
    public static final int[] styleable_7f040101 = {2130968833, 2130969111, 2130969185, 2130969654, 2130969707, 2130969766, 2130969767, 2130969843, 2130969958, 2130970007};
}
