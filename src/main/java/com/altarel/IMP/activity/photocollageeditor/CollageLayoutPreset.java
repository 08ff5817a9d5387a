/*
 * Keeps a fixed, process-wide registry of collage layout presets, each pairing a string name with
 * a resource id. The static block fills the list once when the class loads, in order from "ipa1"
 * to "ipa33". Lookups by name, the full list and the default all read that one list. The
 * constructor is private, so the list holds every preset there is.
 * PhotoCollageUtils.createTiledPaint decodes a preset's resource id into a repeating fill.
 */
package com.altarel.IMP.activity.photocollageeditor;

import res.PresetIds;

import java.util.ArrayList;
import java.util.List;

public final class CollageLayoutPreset
{
    /**
     * Shared registry, filled only by the static block and never reassigned afterwards.
     */
    private static ArrayList<CollageLayoutPreset> PRESETS;

    static
    {
        // Starts with room for 32 entries, so the 33rd add makes the list grow once.
        PRESETS = new ArrayList<CollageLayoutPreset>(32);

        PRESETS.add(new CollageLayoutPreset("ipa1", PresetIds.preset1));
        PRESETS.add(new CollageLayoutPreset("ipa2", PresetIds.preset2));
        PRESETS.add(new CollageLayoutPreset("ipa3", PresetIds.preset3));
        PRESETS.add(new CollageLayoutPreset("ipa4", PresetIds.preset4));
        PRESETS.add(new CollageLayoutPreset("ipa5", PresetIds.preset5));
        PRESETS.add(new CollageLayoutPreset("ipa6", PresetIds.preset6));
        PRESETS.add(new CollageLayoutPreset("ipa7", PresetIds.preset7));
        PRESETS.add(new CollageLayoutPreset("ipa8", PresetIds.preset8));
        PRESETS.add(new CollageLayoutPreset("ipa9", PresetIds.preset9));
        PRESETS.add(new CollageLayoutPreset("ipa10", PresetIds.preset10));
        PRESETS.add(new CollageLayoutPreset("ipa11", PresetIds.preset11));
        PRESETS.add(new CollageLayoutPreset("ipa12", PresetIds.preset12));
        PRESETS.add(new CollageLayoutPreset("ipa13", PresetIds.preset13));
        PRESETS.add(new CollageLayoutPreset("ipa14", PresetIds.preset14));
        PRESETS.add(new CollageLayoutPreset("ipa15", PresetIds.preset15));
        PRESETS.add(new CollageLayoutPreset("ipa16", PresetIds.preset16));
        PRESETS.add(new CollageLayoutPreset("ipa17", PresetIds.preset17));
        PRESETS.add(new CollageLayoutPreset("ipa18", PresetIds.preset18));
        PRESETS.add(new CollageLayoutPreset("ipa19", PresetIds.preset19));
        PRESETS.add(new CollageLayoutPreset("ipa20", PresetIds.preset20));
        PRESETS.add(new CollageLayoutPreset("ipa21", PresetIds.preset21));
        PRESETS.add(new CollageLayoutPreset("ipa22", PresetIds.preset22));
        PRESETS.add(new CollageLayoutPreset("ipa23", PresetIds.preset23));
        PRESETS.add(new CollageLayoutPreset("ipa24", PresetIds.preset24));
        PRESETS.add(new CollageLayoutPreset("ipa25", PresetIds.preset25));
        PRESETS.add(new CollageLayoutPreset("ipa26", PresetIds.preset26));
        PRESETS.add(new CollageLayoutPreset("ipa27", PresetIds.preset27));
        PRESETS.add(new CollageLayoutPreset("ipa28", PresetIds.preset28));
        PRESETS.add(new CollageLayoutPreset("ipa29", PresetIds.preset29));
        PRESETS.add(new CollageLayoutPreset("ipa30", PresetIds.preset30));
        PRESETS.add(new CollageLayoutPreset("ipa31", PresetIds.preset31));
        PRESETS.add(new CollageLayoutPreset("ipa32", PresetIds.preset32));
        PRESETS.add(new CollageLayoutPreset("ipa33", PresetIds.preset33));
    }

    private String name;
    private int resourceId;

    /**
     * Private, so the registry below is the only source of presets and there is never more than
     * one object per entry.
     */
    private CollageLayoutPreset(String name, int resourceId)
    {
        super();

        this.name = name;
        this.resourceId = resourceId;
    }

    /**
     * Linear scan in registration order. It returns the first preset whose name equals the
     * argument, or null when none matches, which includes a null argument because equals(null) is
     * false.
     */
    public static CollageLayoutPreset findByName(String name)
    {
        for (CollageLayoutPreset preset : PRESETS)
        {
            if (preset.getName().equals(name))
                return preset;
        }

        return null;
    }

    /**
     * Returns the registry list itself, not a copy, so any change a caller makes is seen by every
     * later lookup and by getDefault.
     */
    public static List<CollageLayoutPreset> getAll()
    {
        return PRESETS;
    }

    /**
     * The first registered preset, "ipa1". The list always has 33 entries after class loading, so
     * this cannot fail on an empty list.
     */
    public static CollageLayoutPreset getDefault()
    {
        return PRESETS.get(0);
    }

    public String getName()
    {
        return this.name;
    }

    public int getResourceId()
    {
        return this.resourceId;
    }
}
