/*
 * Checks three rules of the folders model without any screen or server content: the path of a
 * fresh FolderListState, cutting a path back to one of its folders, and the selection limit given
 * to FoldersViewModel. The model test sends actions through a PublishSubject bound to the model
 * and reads both its state and its effect stream.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.folders.DefaultFileDeleter;
import com.gallavio.folders.DefaultFileDownloader;
import com.gallavio.folders.FolderAction;
import com.gallavio.folders.FolderPath;
import com.gallavio.folders.FolderPathEntry;
import com.gallavio.folders.FolderSearch;
import com.gallavio.folders.FolderSelectAction;
import com.gallavio.folders.FoldersViewRepository;

import app.wiring.AppFactory;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the folders screen: the first (empty) path, paths to a parent, and the selection limit. */
@RunWith(RobolectricTestRunner.class)
public class FoldersRulesTest {

    @Test
    public void theFirstStateRendersAsAnUnsharedRootWithoutAParent() {
        // The screen renders FolderListState() before any folder has loaded (its menu reads isShared).
        FolderPath first = new FolderListState().getCurrentPath();
        assertTrue(first.isRootFolder());
        assertFalse(first.isShared());
        assertFalse(first.hasParent());
    }

    @Test
    public void aBreadcrumbLeadsToThePathUpToThatFolder() {
        // Builds the path A/B/C; pathToParent(b) then cuts it back so that B is the last folder.
        FolderPathEntry a = new FolderPathEntry("A", "1", false);
        FolderPathEntry b = new FolderPathEntry("B", "2", true);
        FolderPath path = FolderPath.Companion.create(a, true).pathToChildFolder(b)
                .pathToChildFolder(new FolderPathEntry("C", "3", false));
        FolderPath toB = path.pathToParent(b);
        // The cut path ends at B's guid "2" and still has A above it, so hasParent holds.
        assertEquals("2", toB.guid());
        assertTrue(toB.isShared());
        assertTrue(toB.hasParent());
    }

    @Test
    public void selectionStopsAtThePageSizeAndAFreedSlotCanBeTaken() {
        // The trailing 2 is the selection limit.
        FoldersViewModel model = new FoldersViewModel(new FoldersViewRepository(FolderSearch.EmptyFolderSearch.INSTANCE,
                new DefaultFileDeleter(), new DefaultFileDownloader(), AppFactory.createMediaSapi(),
                AppFactory.getFolderClient(), ServerCaps.fromController(Controller.getInstance()), () -> "Zefiro"), 2);
        PublishSubject<FolderAction> intents = PublishSubject.create();
        // The effect observer subscribes before bind, so no effect emitted by the first actions is
        // missed.
        TestObserver<FoldersViewModel.Effect> effects = model.getEvents().test();
        model.bind(intents, null);

        intents.onNext(new FolderSelectAction("1"));
        intents.onNext(new FolderSelectAction("2"));
        // A third guid goes over the limit of 2: it is refused and exactly one
        // TooMuchItemsSelected effect is emitted.
        intents.onNext(new FolderSelectAction("3"));
        assertEquals(Set.of("1", "2"), model.getState().getSelectedFolderGuids());
        effects.assertValueCount(1);
        assertTrue(effects.values().get(0) instanceof FoldersViewModel.Effect.TooMuchItemsSelected);

        // Selecting "1" again toggles it off, leaving {"2"}, so "3" now fits and the set becomes
        // {"2", "3"}.
        intents.onNext(new FolderSelectAction("1"));
        intents.onNext(new FolderSelectAction("3"));
        assertEquals(Set.of("2", "3"), model.getState().getSelectedFolderGuids());
        assertTrue(model.getState().isMultiselectMode());
    }
}
