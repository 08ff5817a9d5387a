package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A piece of an audio track: the audio of its source from sourceOffset, placed at startTime to
 * endTime of the story (ms). sourceLength is the length of the source (ms; negative when
 * unknown). An Xdown effect fades the section down to silence over its last effectDuration ms.
 */
public class AudioTrackSection extends TrackSection {

    public enum AudioEffect {
        None,
        Xdown
    }

    private final int sourceLength;
    private final AudioEffect effect;
    private final int effectDuration;

    public AudioTrackSection(URL source, int sourceOffset, int sourceLength, int startTime, int endTime,
                             AudioEffect effect, int effectDuration) {
        super(source, sourceOffset, startTime, endTime);
        this.sourceLength = sourceLength;
        this.effect = effect;
        this.effectDuration = effectDuration;
    }

    /**
     * A section that fills the story from 0 to duration.
     */
    public AudioTrackSection(URL source, int sourceOffset, int duration, AudioEffect effect, int effectDuration) {
        this(source, sourceOffset, duration, 0, duration, effect, effectDuration);
    }

    public int getSourceLength() {
        return sourceLength;
    }

    /**
     * The path a player opens: the file's path, or the whole address of a stream.
     */
    public String getSourcePath() {
        return getSourceType() == SourceType.file ? getFilePath() : getSource().toString();
    }

    /**
     * The volume (0..1) at story time ms: 1, except in the last effectDuration ms of an Xdown
     * section, where it falls linearly to 0 at endTime.
     */
    public float getVolumeAt(int ms) {
        if (effect != AudioEffect.Xdown || effectDuration <= 0) {
            return 1f;
        }
        int left = getEndTime() - ms;
        if (left >= effectDuration) {
            return 1f;
        }
        return Math.max(0f, left / (float) effectDuration);
    }
}
