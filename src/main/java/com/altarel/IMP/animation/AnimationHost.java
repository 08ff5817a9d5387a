package com.altarel.IMP.animation;

/**
 * What a video export of the animation editor runs for (the editor's view model); its renderer
 * is handed one.
 */
public interface AnimationHost {
}
