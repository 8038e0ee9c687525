package com.microchip.crownking;

/**
 * A class to represent some anomalous condition.
 */
public class Anomaly extends Exception
  {
  }
