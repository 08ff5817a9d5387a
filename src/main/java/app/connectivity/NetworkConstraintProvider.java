/*
 * Supplies a NetworkConstraint to callers through one getter.
 */
package app.connectivity;

import com.gallavio.network.NetworkConstraint;

public interface NetworkConstraintProvider {
    NetworkConstraint getConstraint();
}
