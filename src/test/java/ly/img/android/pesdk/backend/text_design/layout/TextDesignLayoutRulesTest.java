package ly.img.android.pesdk.backend.text_design.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.text_design.type.Words;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * How a text design breaks the layer's text into lines (TextDesign.createLayout): about sqrt(words) lines, every line
 * gets a word and the words keep their order, lines under 3 characters are merged into a neighbour, the design's case
 * rule applies, and the same seed lays the same text out the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDesignLayoutRulesTest {

    private static List<Words> lines(TextDesign design, String text, long seed) {
        design.bindStateHandler(new StateHandler(ApplicationProvider.getApplicationContext(), new PhotoEditorSettingsList()));
        design.notifyListeners(seed);
        return design.createLayout(text, 1000f).getLines();
    }

    private static List<String> words(List<Words> lines) {
        List<String> all = new ArrayList<>();
        for (Words line : lines) {
            assertTrue(line.size() > 0);
            all.addAll(line);
        }
        return all;
    }

    @Test
    public void linesKeepTheWordsMergeShortOnesAndRepeatForTheSeed() {
        List<Words> nine = lines(new TextDesignEqualWidth(), "one two three four\nfive six seven eight nine", 7L);
        // 9 words: ceil(sqrt(9)) = 3 lines, plus 0 or 1 for texts of 4 words or more; upper case, line break dropped.
        assertTrue(nine.size() == 3 || nine.size() == 4);
        assertEquals(Arrays.asList("ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE"), words(nine));
        assertEquals(nine, lines(new TextDesignEqualWidth(), "one two three four\nfive six seven eight nine", 7L));

        List<Words> letters = lines(new TextDesignEqualWidth(), "a b c d e f g h i", 3L);
        assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I"), words(letters));
        for (Words line : letters) {
            assertTrue(letters.size() == 1 || line.countNumberOfCharacters() >= 3);
        }
    }
}
