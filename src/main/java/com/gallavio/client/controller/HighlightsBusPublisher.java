package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

import eventbus.EventBus2;

public class HighlightsBusPublisher {

    /**
     * Posts the whole list as one NewHighlightsBusMessage on EventBus2.
     */
    public void publishNewHighlights(List<Label> highlights){
        EventBus2.post(new NewHighlightsBusMessage(highlights));
    }
}
