/*
 * Single callback through which a list of server capability features is delivered.
 */
package app.upgrade;

import com.gallavio.client.controller.ServerCaps;

import java.util.List;

public interface FeatureListener {
    void handleFeatures(List<ServerCaps.Feature> features);
}
