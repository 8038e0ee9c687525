package com.microchip.crownking.edc;

/**
 * The enumeration defines memory types used by the secondary core.
 * UNDEFINED stands for a missing or unrecognized memory type.
 */

public enum SecondaryCoreMemoryType {
	FLASH,
	PRAM,
	/**
	 * SecondaryCore assigns this for any memtype other than FLASH or PRAM, including empty.
	 */
	UNDEFINED
}
