// Stand-in for the IMG.LY SDK's UiConfigTheme (outside code): the theme the editor screen uses.
package ly.img.android.pesdk.ui.model.state;

import android.os.Parcel;

import com.gallavio.zefiro.R;

import ly.img.android.pesdk.backend.model.state.manager.Settings;

public class UiConfigTheme extends Settings<Enum<?>> {

    private int theme = R.style.AppTheme;

    public UiConfigTheme() {
        super();
    }

    protected UiConfigTheme(Parcel in) {
        super(in);
        if (in != null) {
            theme = in.readInt();
        }
    }

    /**
     * @return the style resource of the editor's theme
     */
    public int getTheme() {
        return theme;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(theme);
    }

    public static final Creator<UiConfigTheme> CREATOR = new Creator<UiConfigTheme>() {
        @Override
        public UiConfigTheme createFromParcel(Parcel source) {
            return new UiConfigTheme(source);
        }

        @Override
        public UiConfigTheme[] newArray(int size) {
            return new UiConfigTheme[size];
        }
    };
}
