package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import org.w3c.dom.Node;

/**
 * The class represents secondary core of a device.
 *
 */

public class SecondaryCore {
	
	private String name;
	private String source;
	private SecondaryCoreMemoryType memoryType;

	public SecondaryCore(Node coreNode) {
		init(coreNode);
	}
	
	private void init(Node coreNode) {
		// Each attribute read passes "" as its default, unlike SelectSFR, which passes null.
		name = FDOM.get2(coreNode, "name", "");
		source = FDOM.get2(coreNode, "src", "");
		String memtype = FDOM.get2(coreNode, "memtype", "");
		// The match ignores case. Any other value, including an empty one, maps to UNDEFINED, so
		// memoryType is never null.
		if ("FLASH".equalsIgnoreCase(memtype))
			memoryType = SecondaryCoreMemoryType.FLASH;
		else if ("PRAM".equalsIgnoreCase(memtype))
			memoryType = SecondaryCoreMemoryType.PRAM;
		else
			memoryType = SecondaryCoreMemoryType.UNDEFINED;
	}
	
	/**
	 * Returns name of the secondary core
	 * @return The name of the secondary core
	 */
	public String getName() {
		return name;
	}
	/**
	 * Returns the source ("src" attribute) of the secondary core.
	 * @return The source of the secondary core
	 */
	public String getSource() {
		return source;
	}
	/**
	 * Returns a type of memory used by the secondary core (e.g. Flash, Pram)
	 * @return type of memory used by the secondary core (e.g. Flash, Pram)
	 */
	public SecondaryCoreMemoryType getMemoryType() {
		return memoryType;
	}
}
