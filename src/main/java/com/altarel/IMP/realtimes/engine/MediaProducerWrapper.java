/*
 * Pairs a producer with a type tag fixed by which public constructor built it, so a playback
 * listener can tell the kinds apart and cast getProducer back accordingly.
 */
package com.altarel.IMP.realtimes.engine;

import audio.playback.NarrationRecorder;

/**
 * Tells the playback listeners which producer of a composition called them: the producer itself
 * and what kind it is.
 */
public class MediaProducerWrapper {

    public enum MediaProducerType {
        audioPlayer,
        audioRecorder,
        visualExtractor,
        compositionPlayer,
        encoder
    }

    private final Object producer;

    private final MediaProducerType type;

    public MediaProducerWrapper(AudioPlayer producer) {
        this(producer, MediaProducerType.audioPlayer);
    }

    public MediaProducerWrapper(NarrationRecorder producer) {
        this(producer, MediaProducerType.audioRecorder);
    }

    public MediaProducerWrapper(VisualExtractor producer) {
        this(producer, MediaProducerType.visualExtractor);
    }

    public MediaProducerWrapper(CompositionPlayer producer) {
        this(producer, MediaProducerType.compositionPlayer);
    }

    public MediaProducerWrapper(RealTimesEncoder producer) {
        this(producer, MediaProducerType.encoder);
    }

    /**
     * The only place the fields are set; each public overload picks the tag, so the tag always
     * matches the class passed in.
     */
    private MediaProducerWrapper(Object producer, MediaProducerType type) {
        this.producer = producer;
        this.type = type;
    }

    public Object getProducer() {
        return producer;
    }

    public MediaProducerType getType() {
        return type;
    }

    /**
     * The kind and the producer, for logs.
     */
    public String getName() {
        // Uses the producer's toString, which for a class without its own gives the class name and
        // hash code.
        return type + ":" + producer;
    }
}
