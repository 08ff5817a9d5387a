package com.gallavio.client.ui.view;

/**
 * The faces suggestion row: which of its sections shows (the faces list, the call to enable face
 * recognition, the import or the enabling progress), or none.
 */
public interface FaceView {

    enum State {
        HIDDEN, SHOW_FACES, NOT_ACCEPTED, IMPORT_IN_PROGRESS, ACTIVATING
    }
}
