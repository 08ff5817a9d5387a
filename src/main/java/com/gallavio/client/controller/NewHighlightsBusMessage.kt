/*
 * Data-class bus message carrying a list of Label values named newHighlights.
 */
package com.gallavio.client.controller

import com.gallavio.client.source.Label
import com.gallavio.util.bus.BusMessage

data class NewHighlightsBusMessage(val newHighlights: List<Label>): BusMessage()
