package com.microchip.crownking.edc;

/**
 * There are three states: LEGACY, not NO, marks undefined support.
 */
public enum SecureSegmentSupport {
  // Secure segment is supported on a particular device (device has it)
  YES,
  // Secure segment is not supported on a particular device (device does not have it)
  NO,
  // Secure segment support is undefined
  LEGACY
}
