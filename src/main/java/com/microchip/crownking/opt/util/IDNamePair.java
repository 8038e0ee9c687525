package com.microchip.crownking.opt.util;

// An item of a tree or combo box: shows the name, stands for the ID.
public class IDNamePair
{
	protected String id;
	protected String name;


	public IDNamePair(String id, String name)
	{
		this.id = id;
		this.name = name;
	}


	public String getID()
	{
		return id;
	}


	/**
	 * Returns the name because list and tree renderers display an item's toString.
	 */
	@Override public String toString()
	{
		return name;
	}
}
