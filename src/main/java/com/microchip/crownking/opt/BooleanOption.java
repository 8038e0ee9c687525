/*
 * Models an on/off option whose current value decides which of two emission strings it produces
 * and which of two modifier lists fires. The default value, preferred value and both emissions
 * start as templates that actualize evaluates against context properties, and hard and soft resets
 * then seed the value from the preferred or the default result. Assigning a value runs the
 * matching modifiers, which call back into an OptionBook to set other options by id or by group,
 * so setOptionBook hands the book to every modifier in both lists. Load and store persist the
 * value as an id and text pair.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.DynamicBoolean;
import com.microchip.crownking.opt.util.DynamicString;
import com.microchip.crownking.opt.util.PermissiveBooleanConversion;
import com.microchip.crownking.opt.util.ServiceProviderCloner;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BooleanOption extends Option
{
	@Override
	public BooleanOption clone()
	{
		// Passes the unevaluated templates, not their evaluated results, to the constructor.
		BooleanOption clone = new BooleanOption(id, name.getTemplate(), desc.getTemplate(), defaultValue.getTemplate(), preferredValue.getTemplate(), falseEmission.getTemplate(), trueEmission.getTemplate());
		cloneMembers(clone);
		return clone;
	}
	
	protected void cloneMembers(BooleanOption clone)
	{
		super.cloneMembers(clone);
		
		clone.value = value;
		
		for(Modifier modifier : falseModifiers)
			clone.falseModifiers.add(ServiceProviderCloner.clone(modifier));
		for(Modifier modifier : trueModifiers)
			clone.trueModifiers.add(ServiceProviderCloner.clone(modifier));
		
		clone.hasModifiers = hasModifiers;
	}
	
	@Override
	public String toString()
	{
		return "BooleanOption";
	}

	protected DynamicBoolean defaultValue = new DynamicBoolean("false");
	protected DynamicBoolean preferredValue = new DynamicBoolean("false");
	protected boolean value = false;
	protected DynamicString falseEmission = new DynamicString();
	protected DynamicString trueEmission = new DynamicString();
	/**
	 * Modifiers run by fireModifiers: the first list when the value is false, the second when it
	 * is true.
	 */
	protected List<Modifier> falseModifiers, trueModifiers;
	protected boolean hasModifiers = false;

	public BooleanOption(String id, String name, String desc, String defaultValue, String preferredValue, String falseEmission, String trueEmission)
	{
		super(id, name, desc);
		this.defaultValue.setTemplate(defaultValue);
		this.preferredValue.setTemplate(preferredValue);
		this.falseEmission.setTemplate(falseEmission);
		this.trueEmission.setTemplate(trueEmission);
		falseModifiers = new ArrayList<Modifier>();
		trueModifiers = new ArrayList<Modifier>();
	}

	/**
	 * The one boolean fills both the default and preferred templates, so hard and soft resets
	 * agree; true gives templates "true" and "true".
	 */
	public BooleanOption(String id, String name, String desc, boolean defaultValue, String falseEmission, String trueEmission)
	{
		this(id, name, desc, defaultValue ? "true" : "false", defaultValue ? "true" : "false", falseEmission, trueEmission);
	}

	@Override
	public void actualize(Properties contextProps)
	{
		super.actualize(contextProps);
		
		defaultValue.evaluate(contextProps);
		preferredValue.evaluate(contextProps);
		trueEmission.evaluate(contextProps);
		falseEmission.evaluate(contextProps);

		for(Modifier modifier : falseModifiers)
			modifier.setRuntimeProperties(contextProps);
		for(Modifier modifier : trueModifiers)
			modifier.setRuntimeProperties(contextProps);
	}

	public boolean getDefaultValue()
	{
		return defaultValue.getValue();
	}

	public boolean getValue()
	{
		return value;
	}
	@Override
	public Boolean getValueAsBoolean()
	{
		return value;
	}
	
	public String getFalseEmission()
	{
		return falseEmission.getValue();
	}

	public String getTrueEmission()
	{
		return trueEmission.getValue();
	}
	
	public void addModifier(boolean value, Modifier modifier)
	{
		if(!value)
			falseModifiers.add(modifier);
		else
			trueModifiers.add(modifier);
		// The flag is set on every call and never cleared in this class, so it stays true once a
		// modifier of either polarity has been added.
		hasModifiers = true;
	}
	
	@Override
	public void hardReset()
	{
		super.reset();
		// Hard reset seeds from the preferred value, while soft reset below uses the default
		// value.
		value = preferredValue.getValue();
	}
	
	@Override
	public void softReset()
	{
		super.reset();
		value = defaultValue.getValue();
	}

	@Override
	public String emit()
	{
		if(isSuppressed)
			return "";
		
		if(!value)
			return falseEmission.getValue();
		return trueEmission.getValue();
	}

	@Override
	public void load(String value)
	{
		// Text that str2bool does not recognize gives null and leaves the current value as it was;
		// unlike assign, load runs no modifiers.
		Boolean b = PermissiveBooleanConversion.str2bool(value);
		if(b != null)
			this.value = b;
	}

	@Override
	public Pair<String, String> store()
	{
		return new Pair<String, String>(id, value ? "true" : "false");
	}

	@Override
	public void assign(boolean value)
	{
		this.value = value;	
		// fireModifiers picks its list from the field, so the field must be set first.
		fireModifiers();
	}

	@Override
	public boolean hasModifiers()
	{
		return hasModifiers;
	}
	
	@Override
	public void fireModifiers()
	{
		// A suppressed option still takes the value in assign but runs no modifiers.
		if(isSuppressed)
			return;
		
		if(!value)
			for(Modifier modifier : falseModifiers)
				modifier.modify();
		else
			for(Modifier modifier : trueModifiers)
				modifier.modify();
	}

	@Override
	public void setOptionBook(OptionBook optionBook)
	{
		for(Modifier modifier : falseModifiers)
			modifier.setOptionBook(optionBook);
		for(Modifier modifier : trueModifiers)
			modifier.setOptionBook(optionBook);
	}

	/**
	 * Modifier that sets the option named by idref to this boolean through the book.
	 */
	public static class Assigner extends Modifier
	{
		@Override
		public Assigner clone()
		{
			Assigner clone = new Assigner();
			clone.idref = idref;
			clone.value = value;
			return clone;
		}
		
		public Assigner()
		{
			
		}
		
		protected boolean value;
		
		public boolean getValue()
		{
			return value;
		}

		public void setValue(boolean value)
		{
			this.value = value;
		}
		
		@Deprecated
		public Assigner(OptionBook book, String idref, boolean value)
		{
			super(book, idref);
			this.value = value;
		}
		
		@Override
		public void modify()
		{
			book.assignOption(idref, value);
		}
	}
	
	public static class GroupAssigner extends Modifier
	{
		@Override
		public GroupAssigner clone()
		{
			GroupAssigner clone = new GroupAssigner();
			clone.idref = idref;
			clone.value = value;
			return clone;
		}
		
		public GroupAssigner()
		{
			
		}
		
		protected boolean value;
		
		public void setValue(boolean value)
		{
			this.value = value;
		}
		
		
		@Deprecated
		public GroupAssigner(OptionBook book, String groupidref, boolean value)
		{
			super(book, groupidref);
			this.value = value;
		}
		
		@Override
		public void modify()
		{
			// Here idref holds a group id; every option in the book whose group ID equals it gets
			// the value, and a BooleanOption member then fires its own modifiers too.
			String groupidref = idref;
			for(Option option : book.getOptions())
				if(option.getGroupID().equals(groupidref))
					option.assign(value);
		}
	}
}
