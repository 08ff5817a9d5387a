/*
 * Holds the editor's settings and crosses into the editor's intent as a Parcelable. The caller
 * fills it through the setters, and the editor rebuilds it through CREATOR and reads the getters.
 * Sharing and the save toast default to on, while closing after save and the custom action default
 * to off.
 */
package com.altarel.realtimes.photoutils.editor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the caller of the photo editor asks of it: the saved file's name, whether it closes after
 * saving, shows a toast, offers sharing and the custom action. Travels in the editor's intent.
 */
public class PhotoEditorOptions implements Parcelable {

    private boolean closeAfterSave;
    private boolean customActionEnabled;
    /**
     * These defaults hold only for the no-argument constructor; the parcel constructor replaces
     * every field with the parcelled value.
     */
    private boolean sharingEnabled = true;
    private boolean showToastAfterSave = true;
    private String fileName;
    /**
     * Only the parcel constructor assigns this, so a freshly built instance carries 0.
     */
    private int saveButtonTextOverrideId;

    public PhotoEditorOptions() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: four flags as ints, where
     * non-zero means true, then the name, then the id. Changing one side alone shifts every later
     * field.
     */
    protected PhotoEditorOptions(Parcel in) {
        closeAfterSave = in.readInt() != 0;
        customActionEnabled = in.readInt() != 0;
        sharingEnabled = in.readInt() != 0;
        showToastAfterSave = in.readInt() != 0;
        fileName = in.readString();
        saveButtonTextOverrideId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(closeAfterSave ? 1 : 0);
        dest.writeInt(customActionEnabled ? 1 : 0);
        dest.writeInt(sharingEnabled ? 1 : 0);
        dest.writeInt(showToastAfterSave ? 1 : 0);
        // A null file name survives the round trip, since readString gives null back for a null
        // written here.
        dest.writeString(fileName);
        dest.writeInt(saveButtonTextOverrideId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild the object, or an array of them, from
     * a parcel.
     */
    public static final Creator<PhotoEditorOptions> CREATOR = new Creator<PhotoEditorOptions>() {
        @Override
        public PhotoEditorOptions createFromParcel(Parcel in) {
            return new PhotoEditorOptions(in);
        }

        @Override
        public PhotoEditorOptions[] newArray(int size) {
            return new PhotoEditorOptions[size];
        }
    };

    public void setCloseAfterSave(boolean closeAfterSave) {
        this.closeAfterSave = closeAfterSave;
    }

    public boolean shouldCloseAfterSave() {
        return closeAfterSave;
    }

    public void setCustomActionEnabled(boolean customActionEnabled) {
        this.customActionEnabled = customActionEnabled;
    }

    public boolean getCustomActionEnabled() {
        return customActionEnabled;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setShowToastAfterSave(boolean showToastAfterSave) {
        this.showToastAfterSave = showToastAfterSave;
    }

    public boolean shouldShowToastAfterSave() {
        return showToastAfterSave;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSaveButtonTextOverrideId() {
        return saveButtonTextOverrideId;
    }
}
