package com.altarel.IMP.realtimes;

import java.util.ArrayList;
import java.util.List;

/*package*/ abstract class ScoreRanker<T>
{
    /**
     * Subclasses fill items before getBest is first called.
     */
    protected abstract float primaryScore(T t);
    protected abstract float secondaryScore(T t);

    protected List<T> items = new ArrayList();
    private T best = null;

    /**
     * Only a strictly higher score replaces the current pick, so on ties the earlier pick stays.
     */
    private T pickHigherPrimary(T best)
    {
        float ps = primaryScore(best);

        // pick higher primary.
        for (T item : items)
        {
            if (item != best)
            {
                if (primaryScore(item) > ps)
                {
                    ps = primaryScore(item);
                    best = item;
                }
            }
        }
        return best;
    }

    private T pickHigherSecondary(T best)
    {
        float scoreSecondary = secondaryScore(best);
        for (T item : items)
        {
            if (item != best)
            {
                if (secondaryScore(item) > scoreSecondary)
                {
                    scoreSecondary = secondaryScore(item);
                    best = item;
                }
            }
        }
        return best;
    }

    private boolean isConfident(T item)
    {
        float ps = primaryScore(item);
        return ps > 0.5f;
    }
    /**
     * Empty gives null and one item gives that item. Otherwise the search starts from index 1 and
     * takes the highest primary. If that primary is 0.5 or less, it moves to the highest
     * secondary, starting from that pick.
     */
    private T selectBest()
    {
        T best;

        if (items.size() == 0)
        {
            best = null;    // no item selected as best.
        }
        else if (items.size() == 1)
        {
            best = (T)items.get(0); // only one item
        }
        else
        {
            best = (T)items.get(1);    // more than one choice: start from the second item.

            // pick an item with a higher primary score.
            best = pickHigherPrimary(best);

            if (!isConfident(best))
            {
                // then we pick an item with a higher secondary score.
                best = pickHigherSecondary(best);
            }
        }

        return best;
    }

    /**
     * Cached after the first non-null pick, so items added later are ignored. With no items, the
     * selection reruns on every call.
     */
    T getBest()
    {
        if (best == null)
        {
            best = selectBest();
        }
        return best;
    }

}
