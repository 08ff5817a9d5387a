/*
 * Uploads a small JPEG for a signed-in user, runs a refresh, and opens the puzzle screen, whose
 * grid adapter holds one piece per cell of the rows-by-columns grid. The test first checks that
 * the pieces start out of order. It then puts them in place one position at a time through the
 * activity's swap callback, and finally waits for the puzzle to report itself solved.
 */
package com.gallavio.android.activities.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.recyclerview.widget.RecyclerView;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import puzzle.PuzzlePiece;

/**
 * The puzzle (PuzzleActivity, opened as the home screen's puzzle card opens it): a picture of the
 * user's library cut into shuffled pieces; putting every piece in its place solves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

    @Test
    public void thePuzzleOfALibraryPictureIsSolvedBySwappingPieces() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000); // room for the downloaded preview
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            byte[] jpeg = CloudPictures.image("jpg", 40, 30);
            app.upload("picture", "day.jpg", "image/jpeg", jpeg);
            // The refresh started here is what the SingleRefreshWork wait below completes, so the
            // uploaded picture is known to the app before the puzzle opens.
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");

            ScreenRoute.forgetStarted();
            PuzzleActivity screen = ScreenRoute.<PuzzleActivity>open(Controller.ScreenID.PUZZLE_SCREEN_ID, null).get();
            RecyclerView grid = screen.findViewById(R.id.puzzle_gridview);
            SignedInApp.await(() -> grid.getAdapter() != null, "the puzzle");
            PuzzlePieceAdapter pieces = (PuzzlePieceAdapter) grid.getAdapter();
            // The piece count must equal the rows times columns configured in resources, for
            // example 3 × 3 gives 9 pieces.
            assertEquals(screen.getResources().getInteger(R.integer.puzzle_rows_count)
                    * screen.getResources().getInteger(R.integer.puzzle_columns_count), pieces.getItemCount());
            assertFalse(pieces.getPuzzle().isSolved()); // shuffled

            // Fills positions in order: for each place it finds, at or after that place, the piece
            // whose original position is that place, and swaps it in. For pieces ordered [2, 0,
            // 1], place 0 swaps positions 1 and 0 to give [0, 2, 1], then place 1 swaps 2 and 1 to
            // give [0, 1, 2].
            for (int place = 0; place < pieces.getItemCount(); place++) {
                // The piece list is read again for every place so that each search sees the order
                // after the previous swap.
                List<PuzzlePiece> now = pieces.getPuzzle().getPieces();
                for (int at = place; at < now.size(); at++) {
                    // A piece already at its place gives at == place and is skipped, so no swap is
                    // made for it.
                    if (now.get(at).getOriginalPosition() == place && at != place) {
                        screen.onPiecesSwapped(at, place); // as the drag listener reports a drop
                        SignedInApp.await(() -> true, "the swap");
                        break;
                    }
                }
            }
            // Waits rather than asserts, because the solved state is polled until it holds.
            SignedInApp.await(() -> pieces.getPuzzle().isSolved(), "the puzzle solved");
        }
    }
}
