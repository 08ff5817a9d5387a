package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

/**
 * Seven label callbacks. Each receives the label the action applies to.
 */
public interface LabelActionListener2 {

    void onLabelAction1(Label label);

    void onLabelAction2(Label label);

    void onLabelAction3(Label label);

    void onLabelAction4(Label label);

    void onLabelAction5(Label label);

    void onLabelAction6(Label label);

    void onLabelAction7(Label label);

}
