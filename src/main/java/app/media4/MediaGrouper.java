/*
 * Splits media items into three lists held by MediaGroups. Callers iterate the first list alone,
 * the second and third chained, or the third alone, so the third list appears in two views.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.Iterator;
import java.util.List;

public interface MediaGrouper {
	public static class MediaGroups {
		/**
		 * Walks the whole second list, then the third; remove is unsupported and next past both
		 * ends throws from the third list's iterator.
		 */
		private class ChainedIterator implements Iterator<MediaItem> {
			private Iterator<MediaItem> secondIterator;
			private Iterator<MediaItem> thirdIterator;

			public ChainedIterator() {
				secondIterator = secondList.iterator();
				thirdIterator = thirdList.iterator();
			}

			@Override
			public MediaItem next() {
				return secondIterator.hasNext() ? secondIterator.next() : thirdIterator.next();
			}

			@Override
			public boolean hasNext() {
				return secondIterator.hasNext() || thirdIterator.hasNext();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}

		private List<MediaItem> firstList;
		private List<MediaItem> secondList;
		private List<MediaItem> thirdList;

		/**
		 * The lists are stored as given, so later changes to them show in iterators created
		 * afterwards.
		 */
		public MediaGroups(List<MediaItem> group1, List<MediaItem> group2, List<MediaItem> group3) {
			firstList = group1;
			secondList = group2;
			thirdList = group3;
		}

		public Iterator<MediaItem> firstIterator() {
			return firstList.iterator();
		}

		public Iterator<MediaItem> chainedIterator() {
			return new ChainedIterator();
		}

		public Iterator<MediaItem> thirdIterator() {
			return thirdList.iterator();
		}
	}

	public MediaGroups group(List<MediaItem> mediaItems);
}
