/*
 * Drives a token-based join flow. start checks the token, builds success and fallback actions from
 * subclass hooks, and hands them with the stored credentials to connect. The message type,
 * pending, username and ready setters each call refresh, which redraws the header, message,
 * buttons and progress in that order; the token and password setters do not refresh.
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtils;

public abstract class JoinerController {

    public enum MessageType {GENERIC, SUCCESS, ERROR};

    protected MessageType messageType = MessageType.GENERIC;
    protected String username;
    protected String password;
    protected String token;
    protected boolean pending;
    protected boolean ready;

    protected JoinerController() {
    }

    /**
     * Runs the action for the token at once, skipping both connect and the empty-token check in
     * start.
     */
    public void runFor(String token) {
        createAction(token).run();
    }

    public void start(String token) {
        // A token that StringUtils.isEmpty reports as empty marks the controller not ready, which
        // triggers a refresh, and returns without connecting.
        if (StringUtils.isEmpty(token)) {
            setReady(false);
            return;
        }

        final Runnable action_s = createAction(token);
        final Runnable action_e = createFallbackAction();

        // the stored token is passed on, not the argument
        connect(username, password, this.token, action_s, action_e);
    }

    protected abstract void connect(String username, String password, String token, Runnable action_s, Runnable action_e);

    protected abstract Runnable createAction(String token);

    protected abstract Runnable createFallbackAction();

    protected void setMessageType(MessageType messageType) {
        this.messageType = messageType;
        refresh();
    }

    protected void setToken(String token) {
        this.token = token;
    }

    protected void setPassword(String password) {
        this.password = password;
    }

    protected void setPending(boolean pending) {
        this.pending = pending;
        refresh();
    }

    protected void setUsername(String username) {
        this.username = username;
        refresh();
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        refresh();
    }

    protected void refresh() {
        updateHeader();
        updateMessage();
        updateButtons();
        updateProgress();
    }

    protected abstract void updateProgress();

    protected abstract void updateButtons();

    protected abstract void updateMessage();

    protected abstract void updateHeader();

}
