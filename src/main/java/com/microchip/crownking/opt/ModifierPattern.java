package com.microchip.crownking.opt;

import java.util.ArrayList;
import java.util.List;

public class ModifierPattern extends Pattern {

	String name;
	
	List<Option.Modifier> modifiers;
	
	public ModifierPattern ( String expr, String name ) {
		
		super ( expr, null );
		
		this.name = name;

		modifiers = new ArrayList<Option.Modifier>();
	}
	
	// fires all modifiers and returns 1 when the token matches the expression, otherwise returns 0
	@Override
	public int match ( OptionBook book, String token, String nextToken ) {

		// An empty expression never matches, not even an empty token. A non-empty one must match
		// the whole token. nextToken and book are not consulted.
		if ( expr.length() > 0 && token.matches ( expr ) ) {

			// Modifiers fire in the order they were added.
			for ( Option.Modifier modifier : modifiers ) {
				modifier.modify();
			}

			return 1;
		}
		
		return 0;
	}	

	public String getName() {
		return name;
	}
	
	/**
	 * Adds a Modifier to the current ModifierPattern.
	 */
	public void addModifier ( Option.Modifier modifier ) {
		modifiers.add(modifier);
	}
}
