/*
 * Keeps three camera options (HDR on or off, flash mode and camera facing) as preference entries
 * keyed by the PROPERTIES enum, with defaults false, FlashMode.AUTO and CameraFacing.BACK. Both
 * constructors build a BooleanPref or EnumPref for each key, so a parcel-restored instance gets
 * the same three entries. Parcelling adds nothing beyond the superclass state.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.acs.constants.CameraFacing;
import ly.img.android.acs.constants.FlashMode;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.utils.BooleanPref;
import ly.img.android.pesdk.utils.EnumPref;
import ly.img.android.pesdk.utils.PrefManger;

/**
 * {@link CameraState} manage all settings wanted by the user.
 */
public class CameraState extends ImglySettings {

  private enum PROPERTIES implements PrefManger.PrefKey {
    HDR_ON(false),
    FLASH_MODE(FlashMode.AUTO),
    CAMERA_FACING(CameraFacing.BACK),
    ;

    final PrefManger.PrefConfig config;

    PROPERTIES(Object defaultValue) {
      // Each key's preference name is the enum constant's name, such as "FLASH_MODE", paired with
      // its default value.
      this.config = new PrefManger.PrefConfig(this.name(), defaultValue);
    }

    @Override
    public PrefManger.PrefConfig getConfig() {
      return config;
    }
  }


  /**
   * Creates empty {@link CameraState} for internal usage
   */
  public CameraState() {
    // The pref objects built here are not stored in any field of this class.
    new BooleanPref(PROPERTIES.HDR_ON);
    new EnumPref<FlashMode>(PROPERTIES.FLASH_MODE);
    new EnumPref<CameraFacing>(PROPERTIES.CAMERA_FACING);
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // No fields are written beyond the superclass state.
    super.writeToParcel(dest, flags);
  }

  protected CameraState(Parcel in) {
    super(in);
    // These repeat the default constructor's three pref constructions after restoring the
    // superclass state.
    new BooleanPref(PROPERTIES.HDR_ON);
    new EnumPref<FlashMode>(PROPERTIES.FLASH_MODE);
    new EnumPref<CameraFacing>(PROPERTIES.CAMERA_FACING);
  }

  public static final Creator<CameraState> CREATOR = new Creator<CameraState>() {
    @Override
    public CameraState createFromParcel(Parcel source) {
      return new CameraState(source);
    }

    @Override
    public CameraState[] newArray(int size) {
      return new CameraState[size];
    }
  };

  @Override
  public boolean isHistoryEnabled() {
    return false;
  }
}
