/*
 * Stand-in for the RealTimes SDK's quality choice for media fetched from external providers
 * (com.altarel.realtimes.sdksupport): STORY asks for a size fit for a story.
 */
package com.altarel.realtimes.sdksupport;

public enum ExternalMediaQualityOptions {
    STORY
}
