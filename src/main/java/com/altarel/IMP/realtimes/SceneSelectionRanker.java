/*
 * Gives ScoreRanker its candidates and scores. Photos score by face value first and by vivacity
 * second, while non-photos score 0 on both.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

/**
 * Ranks scene selections by faces, then by vivacity.
 */
public class SceneSelectionRanker extends ScoreRanker<SceneSelection>
{
    @Override
    protected float primaryScore(SceneSelection sceneSelection)
    {
        MediaItem item = sceneSelection.getSegment().getMediaItem();
        return item.isPhoto() ?  item.getFaces() : 0;
    }

    @Override
    protected float secondaryScore(SceneSelection sceneSelection)
    {
        MediaItem item = sceneSelection.getSegment().getMediaItem();
        return item.isPhoto() ?  item.getVivacity() : 0;
    }

    /**
     * Only entries that are selected and whose segment is selectable become candidates; getBest
     * never sees any others.
     */
    SceneSelectionRanker(List<SceneSelection> source)
    {
        // initialize with source media item.
        for (SceneSelection sr : source)
        {
            Segment segment = sr.getSegment();
            if (sr.isSelected() && segment.isSelectable())
            {
                items.add(sr);
            }
        }
    }
}
