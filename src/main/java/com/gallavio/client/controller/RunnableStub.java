package com.gallavio.client.controller;

/**
 * A no-op Runnable for places that need one but have no work to run.
 */
public class RunnableStub implements Runnable{
    //the run() implementation has to be overridden in order to add functionalities
    @Override
    public void run() {
    }
}
