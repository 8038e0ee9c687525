package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;

import java.util.Properties;

public class ExprOptionValidator implements CloneableValidator {

	protected String expr;

	@Override
	public CloneableValidator clone() {
		return new ExprOptionValidator ( expr );
	}

	/**
	 * Sets the regular expression from the first argument.
	 * @param args				A known regular expression for this option.
	 */
	@Override
	public void construct ( String[] args) {
		// Only the first argument is used. An empty array throws ArrayIndexOutOfBoundsException.
		expr = args[0];
	}

	/**
	 * Constructor
	 * @param expr				A known regular expression for this option.
	 */
	public ExprOptionValidator( String expr ) {	
		this.expr = expr;
	}
	
	@Override
	public void setRuntimeProperties(Properties properties) {
	}
	
	@Override
	public void setOptionValueMap(OptionValueMap optionValueMap) {
		// ignoring this...
	}
	
	/**
	 * Validates the argument against its regular expression.
	 * 
	 * @param value	String to validate.
	 * @return	true if the string passes, otherwise false.
	 */
	@Override
	public boolean isValid( String value ) {
		return validate(value).first;
	}

	
	/**
	 * Validates the argument against its regular expression.
	 * 
	 * @param value	String to validate.
	 * @return	a pair of true and an empty string if the string passes, otherwise false and an explanation.
	 */
	@Override
	public Pair<Boolean,String> validate ( String value ) {
		// String.matches must match the whole value, not just a part of it. A null value throws
		// NullPointerException here.
		boolean result = value.matches(expr);
		String why = "";
		
		if ( ! result ) {
			// On failure the message quotes both the value and the expression. On success why
			// stays empty.
			why = "'" + value + "' does not match regular expression '" + expr + "'.";
		}
		
		return new Pair<Boolean,String> ( result, why );
	}
}
