package com.gallavio.android.controller;

import android.view.Menu;

import j.b_2;

import yb.j_2;

/**
 * Posts one bus message when action mode is created and another when it is destroyed; the create
 * and prepare callbacks return false.
 */
public class ActionModeBusCallback implements b_2.a_2 {

    @Override
    public boolean a(b_2 mode, Menu menu) {
        j_2.p().B(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.INSTANCE);
        return false;
    }

    @Override
    public boolean d(b_2 mode, Menu menu) {
        return false;
    }

    @Override
    public void b(b_2 mode) {
        j_2.p().B(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.INSTANCE);
    }
}
