package app.media4;

import com.altarel.realtimes.ElementalStory;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.StoryGrouper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements a story-based picker
 */
public class StoryPicker extends PhotoCurator {

	private int maxItems;
	
	public StoryPicker(int maxItems) {
		this.maxItems = maxItems;
	}
		
	@Override
	public MediaItemGroups curate(List<MediaItem> sourceItems) {

		// Sorts the caller's list in place. The filters below run before grouping, so stories are
		// built only from what sourceItems still holds after them.
		Collections.sort(sourceItems, creationDateComparator);

		List<MediaItem> duplicates = removeDuplicates(sourceItems);

		List<MediaItem> blurry = removeBlurry(sourceItems);

		List<MediaItem> nonPersonal = removeNonPersonal(sourceItems);

		List<ElementalStory> stories = StoryGrouper.groupStories(sourceItems);
		List<MediaItem> storyPicks = collectTopStories(stories);
		// collectTopStories adds at most maxItems picks, so reaching this branch means the budget
		// is already full and no filling is needed.
		if (storyPicks.size() >= maxItems) {
			return new MediaItemGroups(storyPicks, blurry, duplicates, nonPersonal);
		}

		// add to the storyPicks as long as there are more eligible stories
		fillWithBestStories(storyPicks, stories);

		// fill remaining summary space with best of remaining
		fillFromRemaining(storyPicks, stories);

		MediaItemGroups result = new MediaItemGroups(storyPicks, blurry, duplicates, nonPersonal);
		return result;
	}

	void fillWithBestStories(List<MediaItem> summaryItems, List<ElementalStory> stories) {
		// number of remaining entries we can mine for more stories
		int remainingStoryBoundary = (int) (maxItems * .66);
		// With maxItems 10 the boundary is (int) 6.6 = 6. The loop ends when the summary reaches 6
		// or a whole pass adds nothing.
		boolean mightFindMore = true;
		while (mightFindMore && summaryItems.size() < remainingStoryBoundary) {
			// sort the list on each pass
			Collections.sort(stories, storyOrder);
			mightFindMore = false;
			// The sort is by item count, descending, so larger eligible stories are taken first on
			// every pass.
			for (int i = 0; i < stories.size() && summaryItems.size() < remainingStoryBoundary; i++) {
				if (isEligibleStory(stories.get(i)) && !summaryItems.contains(stories.get(i).getRepresentative())) {
					// add the story and mark that might be more
					summaryItems.add(stories.get(i).getRepresentative());
					mightFindMore = true;
				}
			}
		}
	}

	// decides whether to use a story as a source story
	boolean isEligibleStory(ElementalStory s) {
		// Stays false unless all three checks pass.
		boolean result = false;
		// at least 3 items and no more than a third dupes
		if (s.getItemCount() >= 3) {
			// Example: with 9 total items, duplicates must be below 2.97, so at most 2 are
			// allowed.
			if (s.getDuplicateCount() < s.getTotalCount() * .33) {
				// don't bother if we'd go over budget
				return (int)(maxItems * .33) >= s.getDuplicateCount();
			}
		}
		return result;
	}

	/**
	 * Adds the best remaining items of all stories until the summary is full.
	 */
	void fillFromRemaining(List<MediaItem> summaryItems, List<ElementalStory> stories) {
		// now get anything left
		List<MediaItem> remaining = new ArrayList<MediaItem>();
		for (ElementalStory s : stories) {
			remaining.addAll(s.getItems());
		}
		// Items come from every story, ordered by the inherited curation score comparator.
		Collections.sort(remaining, mediaItemCurationScoreComparator);
		for (int i = 0; i < remaining.size() && summaryItems.size() < maxItems; i++) {
			if (!summaryItems.contains(remaining.get(i))) {
				summaryItems.add(remaining.get(i));
			}
		}
	}

	/**
	 * Takes one representative per story of at least 3 items, largest stories first, up to
	 * maxItems. Sorts the caller's stories list in place.
	 */
	List<MediaItem> collectTopStories(List<ElementalStory> stories) {
		List<MediaItem> result = new ArrayList<MediaItem>();
		Collections.sort(stories, storyOrder);
		for (ElementalStory s : stories) {
			if (s.getTotalCount() >= 3  && result.size() < maxItems) {
				result.add(s.getRepresentative());
			}
		}
		return result;
	}

	/** sort by number of items descending
	 */
	private static Comparator<ElementalStory> storyOrder = new Comparator<ElementalStory>() {
		@Override
		public int compare(ElementalStory o1, ElementalStory o2) {
			return o2.getItemCount() - o1.getItemCount();
		}
	};
	
}
