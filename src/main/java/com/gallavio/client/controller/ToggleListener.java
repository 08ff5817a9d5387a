package com.gallavio.client.controller;

/**
 * Shows or hides the try-montages tooltip and the play-montage button.
 */
public interface ToggleListener {
    void setMontageTooltipVisible(boolean visible);

    void setPlayMontageVisible(boolean visible);
}
