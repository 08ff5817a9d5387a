/*
 * Label provider limited to labels of type music; by default it reads the Controller's labels.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import com.gallavio.client.source.Labels

class MusicSearchLabelProvider(
    labels: Labels = Controller.getInstance().labels
): BaseSearchLabelProvider(labels, "music")
