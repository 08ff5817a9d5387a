package com.swrve.sdk.config;

/**
 * Stand-in for the Swrve SDK's data centre choice.
 */
public enum SwrveStack {
    US,
    EU
}
