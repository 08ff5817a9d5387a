// Stand-in for the IMG.LY SDK's HistoryState (outside code): the undo/redo history of an editor
// session, handed to the tool panels when it changes ("HistoryState.UNDO", ".REDO",
// ".HISTORY_CREATED"). The SDK's history is not rebuilt: nothing is recorded here.
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

public class HistoryState extends ImglyState {

    public HistoryState() {
        super();
    }
}
