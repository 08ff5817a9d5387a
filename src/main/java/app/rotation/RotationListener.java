package app.rotation;

import com.altarel.IMP.photoeditor.rotation.EditorRotationOption;

/** Told when a button of the rotate tool's list is pressed. */
public interface RotationListener {

    void onOptionSelected(EditorRotationOption option);
}
