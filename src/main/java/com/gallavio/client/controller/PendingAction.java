/*
 * Holds a fixed name and kind with a runnable that may be replaced later; the two-argument
 * constructor leaves it null.
 */
package com.gallavio.client.controller;

/**
 * A named action of a given kind, with an optional runnable.
 */
public class PendingAction {
    private final String name;
    private final int kind;
    /**
     * Only mutable field; getAction returns null when no runnable was given or set.
     */
    private Runnable action;

    public PendingAction(String name, int kind) {
        this(name, kind, null);
    }

    public Runnable getAction() {
        return action;
    }

    public int getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    public PendingAction(String name, int kind, Runnable action) {
        this.name = name;
        this.kind = kind;
        this.action = action;
    }
}
