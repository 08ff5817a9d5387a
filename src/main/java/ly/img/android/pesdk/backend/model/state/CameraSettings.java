/*
 * Holds four optional label strings, a mirrored flag (default true), a four-float background color
 * and a payload class, and carries them through Android parcels. The parcel constructor reads the
 * fields after the superclass state, in exactly the order writeToParcel writes them. Neither side
 * checks a count or tag, so any change to one side's order must be mirrored in the other.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

/**
 * {@link CameraSettings} manage all settings wanted by the user.
 */
public class CameraSettings extends ImglySettings {

  private String primaryLabel = null;
  private String secondaryLabel = null;
  private String tertiaryLabel = null;
  private String quaternaryLabel = null;
  private boolean mirrored = true;
  /**
   * Defaults to the four components 0, 0, 0, 1.
   */
  private float[] backgroundColor = new float[]{0, 0, 0, 1f};
  private Class<Object> payloadClass;


  /**
   * Creates empty {@link CameraSettings} for internal usage
   */
  public CameraSettings() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.primaryLabel);
    dest.writeString(this.secondaryLabel);
    dest.writeString(this.tertiaryLabel);
    dest.writeString(this.quaternaryLabel);
    // The boolean is stored as one byte, 1 or 0; the reader treats any nonzero byte as true.
    dest.writeByte(this.mirrored ? (byte) 1 : (byte) 0);
    // payloadClass is written before backgroundColor, unlike the field declaration order, and the
    // parcel constructor reads them in this same sequence.
    dest.writeSerializable(this.payloadClass);
    dest.writeFloatArray(this.backgroundColor);
  }

  @SuppressWarnings("unchecked")
  protected CameraSettings(Parcel in) {
    super(in);
    this.primaryLabel = in.readString();
    this.secondaryLabel = in.readString();
    this.tertiaryLabel = in.readString();
    this.quaternaryLabel = in.readString();
    this.mirrored = in.readByte() != 0;
    this.payloadClass = (Class<Object>) in.readSerializable();
    // createFloatArray reads the length prefix written by writeFloatArray, so a null array comes
    // back as null.
    this.backgroundColor = in.createFloatArray();
  }

  public static final Parcelable.Creator<CameraSettings> CREATOR = new Parcelable.Creator<CameraSettings>() {
    @Override
    public CameraSettings createFromParcel(Parcel source) {
      return new CameraSettings(source);
    }

    @Override
    public CameraSettings[] newArray(int size) {
      return new CameraSettings[size];
    }
  };

  @Override
  public boolean isHistoryEnabled() {
    return false;
  }
}
