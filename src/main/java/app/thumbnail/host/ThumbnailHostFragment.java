/*
 * Fragment that hands activity results and resume events to a FragmentResultHandler built for it
 * in onCreate. Both forwarding callbacks rely on onCreate having run first, since the handler
 * field is set only there.
 */
package app.thumbnail.host;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ThumbnailHostFragment extends Fragment {

    private FragmentResultHandler stateLayer;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        stateLayer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateLayer = new FragmentResultHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        stateLayer.onResume();
    }
}
