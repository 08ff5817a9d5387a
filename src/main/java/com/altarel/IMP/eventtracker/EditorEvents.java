package com.altarel.IMP.eventtracker;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;

/**
 * What the user did inside one photo editor tool, collected until the tool's result is applied and
 * then handed to the session's BroadcastEvent.
 */
public final class EditorEvents {

    private EditorEvents() {
    }

    /** The adjust tool: which controls were moved and the colour filter chosen. */
    public static class EditEventTracker {
        boolean brightnessChanged;
        boolean sharpnessChanged;
        boolean saturationChanged;
        int autoEnhanceToggles;
        ColorFilterOption colorFilter = ColorFilterOption.NONE;

        public void onBrightnessChanged() {
            brightnessChanged = true;
        }

        public void onSharpnessChanged() {
            sharpnessChanged = true;
        }

        public void onSaturationChanged() {
            saturationChanged = true;
        }

        public void onAutoEnhanceToggled() {
            autoEnhanceToggles++;
        }

        public void setColorFilter(ColorFilterOption option) {
            colorFilter = option;
        }
    }

    /** The rotate tool: how often each quarter turn and flip was used. */
    public static class RotationTracker {
        int rotateLeft;
        int rotateRight;
        int flipVertical;
        int flipHorizontal;

        public void onRotateLeft() {
            rotateLeft++;
        }

        public void onRotateRight() {
            rotateRight++;
        }

        public void onFlipVertical() {
            flipVertical++;
        }

        public void onFlipHorizontal() {
            flipHorizontal++;
        }
    }
}
