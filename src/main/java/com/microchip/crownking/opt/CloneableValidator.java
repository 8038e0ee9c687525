package com.microchip.crownking.opt;

/**
 * A validator that can be copied and configured from string arguments.
 */
public interface CloneableValidator extends Option.Validator
{
	// construct either this validator (if  possible) or one of its inner validators if this is a validator list container
	public void construct(String[] args);
	
	/**
	 *  @return a clone of this
	 */
	CloneableValidator clone();
}
