/*
 * Holds the text and display settings of a crouton message, plus an optional Condition that
 * decides which ScreenView may show it and an optional Action to run on that view. The display
 * values start at fixed defaults, and only gravity, style resource, filter and action have
 * setters.
 */
package com.gallavio.client.ui;

import app.screen.ScreenView;

public class CroutonContent {

    /**
     * Shared empty instance built with the private constructor, so its text is null and it has no
     * filter and no action.
     */
    public static final CroutonContent NO_CROUTON = new CroutonContent();

    /**
     * Incremented once each time the public constructor runs.
     */
    private static Long idCounter = 0l;

    public enum CroutonCategory {
        CONNECTIVITY_WARNING,
        ERROR_NOTIFICATION,
        HINT,
        CHROMECAST_CASTING
    }

    public interface Condition {
        boolean accepts(ScreenView screenView);
    }

    public interface Action {
        boolean run(ScreenView screenView);
    }

    private int textColor = 0xFF;
    private int gravity = -1;
    private String text;
    private int styleRes = -1;
    private int backgroundColor = -1;
    private int alpha = 255;
    private Condition filter;
    private Action action;

    public CroutonContent(String text, CroutonCategory category) {
        this.text = text;
        synchronized (idCounter) {
            idCounter++;
        }
    }

    private CroutonContent() {
    }

    public int getTextColor() {
        return textColor;
    }

    public int getGravity() {
        return gravity;
    }

    public int getStyleRes() {
        return styleRes;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getAlpha() {
        return alpha;
    }

    public String getText() {
        return text;
    }

    /**
     * With no filter set this returns false, so a crouton without a Condition is accepted by no
     * screen.
     */
    public boolean accepts(ScreenView screenView) {
        return filter != null ? filter.accepts(screenView) : false;
    }

    /**
     * The boolean returned by the Action is discarded; with no action set this does nothing.
     */
    public void run(ScreenView screenView) {
        if (action != null) {
            action.run(screenView);
        }
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setStyleRes(int styleRes) {
        this.styleRes = styleRes;
    }

    public Condition getFilter() {
        return filter;
    }

    public Action getAction() {
        return action;
    }

    public void setFilter(Condition filter) {
        this.filter = filter;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "Crouton = " + getText();
    }
}
