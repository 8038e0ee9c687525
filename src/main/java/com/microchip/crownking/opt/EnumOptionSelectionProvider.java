package com.microchip.crownking.opt;

import java.util.List;

/**
 * EnumOptionSelectionProvider is an interface for getting a list of EnumOption
 * Selections.
 *  
 */
public interface EnumOptionSelectionProvider {
	
	/**
	 * Retrieves a list of all selections according to the provider's rules.
	 * 
	 * @return the provided selections
	 */
	List<EnumOption.Selection> getSelections();
}
