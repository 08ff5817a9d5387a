package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;

import app.sync.refresh.SourceRegistry;

/**
 * Second-phase setup for components built before the registry and controller exist.
 */
public interface ControllerListener {
	
	/**
	 * Attach useful stuff not available at construction time to the component
	 * @param registry the source registry to load sources from
	 * @param controller the top level controller
	 */
	void attach (SourceRegistry registry, Controller controller);

}
