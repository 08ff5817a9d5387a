package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

import eventbus.GlobalEventBus;

public class HighlightsBusPublisher {

    /**
     * Posts the whole list as one NewHighlightsBusMessage on GlobalEventBus.
     */
    public void publishNewHighlights(List<Label> highlights){
        GlobalEventBus.post(new NewHighlightsBusMessage(highlights));
    }
}
