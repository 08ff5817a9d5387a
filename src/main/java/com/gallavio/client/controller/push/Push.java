package com.gallavio.client.controller.push;

/**
 * Types of push notifications.
 */
public enum Push {
  /**
   * Constant names are lowercase, so valueOf() accepts only these exact lowercase strings.
   */
  family,
  familystatus,
  label,
  openurl,
  subscription,
  potd,
  highlights,
  wakeup
}
