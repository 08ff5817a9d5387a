package com.altarel.IMP.ui.viewcontroller;

/**
 * How a media content query's result is split into sections: the sectioning type (0: none) and a
 * flag that goes with it.
 */
public final class SectionSpec {
    private final int type;
    private final boolean flag;

    public SectionSpec(int type, boolean flag) {
        this.type = type;
        this.flag = flag;
    }
}
