package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shared-link loader the app builds from a screen's loader arguments: without a link id, or
 * with one that is not a number, it loads an empty list and asks the server nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkItemsLoaderTest {

    @Test
    public void aMissingLinkIdLoadsNoItems() {
        ItemsLoader loader = ItemsLoaderFactory.Factory.createLoader(
                new com.gallavio.media.loader.ItemsLoaderInfo(
                        com.gallavio.media.loader.ItemsLoaderInfo.LoaderType.LoadItemsFromLink, new HashMap<>()));
        assertTrue(loader.loadItems().blockingFirst().isEmpty());
    }

    @Test
    public void aLinkIdThatIsNoNumberLoadsNoItems() {
        HashMap<String, String> arguments = new HashMap<>();
        arguments.put(LinkItemsLoader.LINK_ID_ARGUMENT, "abc");
        assertEquals(0, LinkItemsLoader.Factory.createLoader(arguments).loadItems().toList().blockingGet().get(0).size());
    }
}
