/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.gallavio.android.widget.connectivity;

public final class ConnectivityViewStateSwitchMap {
}
