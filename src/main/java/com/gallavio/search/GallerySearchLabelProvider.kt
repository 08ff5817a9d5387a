/*
 * Label provider limited to labels of type gallery; by default it reads the Controller's labels.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import com.gallavio.client.source.Labels

class GallerySearchLabelProvider(
    labels: Labels = Controller.getInstance().labels
): BaseSearchLabelProvider(labels, "gallery")
