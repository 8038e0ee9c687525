/*
 * Groups child options under one hidden container that passes actualize, resets, string assignment
 * and option-book wiring on to each child. Its emission is the prefix followed by the non-empty
 * child emissions joined by the separator, or empty when the group is suppressed or no child emits
 * anything. It keeps no value of its own, so load does nothing and store yields an empty pair.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.DynamicString;
import com.microchip.crownking.opt.util.StringJoiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ComplexOption extends Option
{
	@Override
	public ComplexOption clone()
	{
		ComplexOption clone = new ComplexOption(id, name.getTemplate(), desc.getTemplate(), emissionPrefix.getTemplate(), emissionSeparator.getTemplate());
		cloneMembers(clone);
		return clone;
	}
	
	protected void cloneMembers(ComplexOption clone)
	{
		super.cloneMembers(clone);
	}
	
	@Override
	public String toString()
	{
		return "ComplexOption";
	}

	
	DynamicString emissionPrefix = new DynamicString();
	DynamicString emissionSeparator = new DynamicString();
	
	List<Option> options;
	
	public ComplexOption(String id, String name, String desc, String emissionPrefix, String emissionSeparator)
	{
		super(id, name, desc);
		
		isHidden = true;
		
		this.emissionPrefix.setTemplate(emissionPrefix);
		this.emissionSeparator.setTemplate(emissionSeparator);
		
		options = new ArrayList<Option>();
	}
	
	@Override
	public void actualize(Properties contextProps)
	{
		super.actualize(contextProps);
		
		emissionPrefix.evaluate(contextProps);
		emissionSeparator.evaluate(contextProps);
		
		for(Option option : options)
			option.actualize(contextProps);
	}

	@Override
	public void hardReset()
	{
		softReset();
	}

	@Override
	public void softReset()
	{
		// Both resets only recompute the grayed and suppressed flags from their reset conditions,
		// then reset each child.
		isGrayed = isGrayedOnResetAntecedent.getConditionalValue(isGrayedOnResetConsequent);
		isSuppressed =  isSuppressedOnResetAntecedent.getConditionalValue(isSuppressedOnResetConsequent);
		
		for(Option option : options)
			option.reset();

	}
	
	@Override
	public void assign(String value)
	{
		for(Option option : options)
			option.assign(value);
	}

	@Override
	public String emit()
	{
		if(isSuppressed)
			return "";
		
		// Empty child emissions are dropped so no stray separators appear: prefix "-W", separator
		// "," and child emissions "a", "", "b" give "-Wa,b".
		List<String> emissions = new ArrayList<String>();
		for(Option option : options)
		{
			String emission = option.emit();
			if(emission.length() > 0)
				emissions.add(emission);
		}
		
		if(emissions.isEmpty())
			return "";
		
		return
			emissionPrefix.getValue() + 
			StringJoiner.join(emissions, emissionSeparator.getValue());
	}
	
	
	@Override
	public String emit(Version version)
	{
		// An unsupported version silences the whole group before any child is asked.
		if(!isSupported(version))
			return "";
		
		if(isSuppressed)
			return "";
		
		List<String> emissions = new ArrayList<String>();
		for(Option option : options)
		{
			String emission = option.emit(version);
			if(emission.length() > 0)
				emissions.add(emission);
		}
		
		if(emissions.isEmpty())
			return "";
		
		return
			emissionPrefix.getValue() + 
			StringJoiner.join(emissions, emissionSeparator.getValue());
	}

	@Override
	public void load(String value)
	{

	}

	@Override
	public Pair<String, String> store()
	{
		return new Pair<String, String>("", "");
	}

	@Override
	public void addOption(Option option)
	{
		options.add(option);
	}
	
	@Override
	public void setOptionBook(OptionBook optionBook)
	{
		for(Option option : options)
			option.setOptionBook(optionBook);
	}
}
