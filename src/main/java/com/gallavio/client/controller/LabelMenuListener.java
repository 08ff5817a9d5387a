package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

/**
 * Eight label callbacks. Each receives the label the action applies to.
 */
public interface LabelMenuListener {

    void onRenameLabel(Label label);

    void onAddToLabel(Label label);

    void onSetLabelCover(Label label);

    void onLabelOptions(Label label);

    void onLabelPicked(Label label);

    void onShareLabel(Label label);

    void onDeleteLabel(Label label);

    void onRemoveShare(Label label);

}
