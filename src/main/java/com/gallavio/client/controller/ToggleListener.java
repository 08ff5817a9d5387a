package com.gallavio.client.controller;

/**
 * Receives the active state of a first and a second toggle.
 */
public interface ToggleListener {
    void setMontageTooltipVisible(boolean active);

    void setPlayMontageVisible(boolean active);
}
