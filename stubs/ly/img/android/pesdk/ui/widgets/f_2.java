// Stand-in for the IMG.LY SDK's exit dialog (outside code): asks whether to leave the editor.
package ly.img.android.pesdk.ui.widgets;

import android.app.Activity;

import com.gallavio.zefiro.R;

public class f_2 extends e_2 {

    public f_2(Activity activity) {
        super(activity);
    }

    @Override
    protected int getMessage() {
        return R.string.pe4_exit_editor;
    }
}
