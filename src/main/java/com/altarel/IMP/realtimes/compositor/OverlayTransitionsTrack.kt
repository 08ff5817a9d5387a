/*
 * Builds a track of overlay transition ranges from a story timeline and answers which range covers
 * a given time. fromTrack keeps the sections whose transition is an overlay, skips the first one,
 * numbers the rest from 0, reflows them to at most 3000 ms and records the first overlay
 * transition. reflowSections replaces the list in place, so findSectionAt sees only the reflowed
 * ranges.
 */
package com.altarel.IMP.realtimes.compositor

import com.altarel.IMP.realtimes.RealTimesTransition
import kotlin.math.min

class OverlayTransitionsTrack(transitionOverlaySections: List<OverlaySection>)
{
    private val sections: MutableList<OverlaySection> = transitionOverlaySections.toMutableList()

    private val sectionsView: List<OverlaySection> = sections

    var transition = RealTimesTransition.BLEND
        private set

    companion object Factory
    {
        @JvmStatic
        fun fromTrack(vct: StoryTimeline): OverlayTransitionsTrack
        {
            val slideSections = vct.sections.map { it as CompositionTrackSection }

            val transitionSections = slideSections.filter { it.getTransition().isOverlay() }

            val transitionOverlaySections =
                    transitionSections.drop(1).mapIndexed { index, timelineSection ->
                        OverlaySection(index, timelineSection.start, timelineSection.end)
                    }

            val overlays = OverlayTransitionsTrack(transitionOverlaySections)

            overlays.reflowSections(3000)

            overlays.transition = slideSections.firstOrNull { it.getTransition().isOverlay() }?.getTransition() ?:
                    RealTimesTransition.BLEND

            return overlays
        }
    }

    fun findSectionAt(timeMs: Long): OverlaySection?
    {
        // Bounds are exclusive, so a time exactly at start or end matches nothing; the first match
        // in list order wins.
        return sections.find { it.start < timeMs && it.end > timeMs }
    }

    fun reflowSections(maxLengthMs: Int)
    {
        if (sections.size == 0) return

        val result = ArrayList<OverlaySection>(sections.size)

        // every section except the last is re-centred on its midpoint, limited by the gaps to its neighbours
        val lastIndex = sections.size - 1

        if (lastIndex > 0)
        {
            var prev = 0

            for (idx in 0..lastIndex)
            {
                val next = idx + 1

                val currentSection = sections[idx]
                val nextSection = sections[next]

                // Example with midpoints 1000, 5000, 6000 and a 3000 limit: section 0 gets
                // min(3000, 1000, 4000) = 1000 and becomes [500-1500]; section 1 gets min(3000,
                // 4000, 1000) = 1000 and becomes [4500-5500].
                val idealLength = min(
                        maxLengthMs,
                        min(currentSection.midpoint - prev, nextSection.midpoint - currentSection.midpoint))

                // Integer halving drops an odd millisecond, so a 1001 ms ideal length yields a
                // 1000 ms section.
                val halfIdealLength = idealLength / 2

                val section = OverlaySection(idx, currentSection.midpoint - halfIdealLength, currentSection.midpoint + halfIdealLength)

                result += section

                prev = currentSection.midpoint

                // Stopping here keeps nextSection in bounds; with a single section the loop is
                // skipped and the list ends up empty.
                if (next >= lastIndex) break
            }
        }

        sections.clear()
        sections.addAll(result)
    }

    override fun toString(): String
    {
        return " Overlay transitions (${sections.size}): " +
                sections.joinToString { it.toString() }
    }
}
