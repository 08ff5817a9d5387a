// Stand-in for the PhotoEditor SDK's editor activity base (outside code): an AppCompatActivity
// that builds the editor session's StateHandler from the settings list its start intent carries,
// and keeps the intent's result broadcast name and permission.
package ly.img.android.pesdk.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class ImgLyActivity extends AppCompatActivity {

    /** Null unless the start intent names a broadcast for the result. */
    protected String broadcastName;
    protected String broadcastPermission;

    private StateHandler stateHandler;

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    /**
     * Reads the start intent; throws when it carries no settings list.
     */
    protected void initStateHandler() {
        ImgLyIntent imgLyIntent = ImgLyIntent.create(getIntent(), getClass());
        broadcastName = imgLyIntent.getBroadcastName();
        broadcastPermission = imgLyIntent.getBroadcastPermission();
        stateHandler = new StateHandler(this, imgLyIntent.getSettingsList());
    }

    /**
     * The product the session's settings list was made for.
     */
    protected IMGLYProduct getProduct() {
        return stateHandler.getProduct();
    }
}
