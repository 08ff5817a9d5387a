package app.thumbnail.host;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Hands activity results on to the host fragment's child fragments. A result that arrives while
 * the host is not resumed is kept and handed on in onResume.
 */
class FragmentResultHandler {

    private final Fragment host;

    private boolean hasPendingResult;
    private int pendingRequestCode;
    private int pendingResultCode;
    private Intent pendingData;

    FragmentResultHandler(Fragment host) {
        this.host = host;
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (host.isResumed()) {
            deliver(requestCode, resultCode, data);
        } else {
            hasPendingResult = true;
            pendingRequestCode = requestCode;
            pendingResultCode = resultCode;
            pendingData = data;
        }
    }

    void onResume() {
        if (hasPendingResult) {
            hasPendingResult = false;
            deliver(pendingRequestCode, pendingResultCode, pendingData);
            pendingData = null;
        }
    }

    private void deliver(int requestCode, int resultCode, Intent data) {
        for (Fragment child : host.getChildFragmentManager().getFragments()) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }
}
