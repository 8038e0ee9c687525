/*
 * Holds a group of options under an ID and a name, plus a description and a hidden flag whose
 * values depend on context properties. setDesc and setIsHiddenOnReset store templates, and
 * actualize evaluates them against a Properties set; getDesc reads the evaluated description and
 * isHidden the flag from the last actualize. getOptionCategories hands out a clone that carries
 * the templates but no options, while getOptions returns the live list that addOption fills.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.DynamicBoolean;
import com.microchip.crownking.opt.util.DynamicString;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * <p>A named group of options, shown together by an option editor.</p>
 */
public class OptionCategory implements OptionCategoryProvider {

	protected String id;
	protected String name;
	protected DynamicString desc = new DynamicString();
	protected String fontFace;
	protected boolean isHidden = false;
	/**
	 * Template of the hiding condition; actualize evaluates it and passes
	 * isHiddenOnResetConsequent to getConditionalValue, whose result becomes isHidden.
	 */
	protected DynamicBoolean isHiddenOnResetAntecedent = new DynamicBoolean();
	protected Boolean isHiddenOnResetConsequent;
	protected List<Option> options = new ArrayList<Option>();

	// The options are not cloned: the book adds its cloned options to the cloned category.
	@Override
	public OptionCategory clone() {
		// Only the description's template is copied, not an evaluated value.
		OptionCategory clone = new OptionCategory ( id, name, desc.getTemplate() );
		clone.fontFace = fontFace;
		clone.isHidden = isHidden;
		// Cloned rather than shared, so evaluating one category's condition does not go through
		// the other category's object.
		clone.isHiddenOnResetAntecedent = isHiddenOnResetAntecedent.clone();
		clone.isHiddenOnResetConsequent = isHiddenOnResetConsequent;
		return clone;
	}

	public OptionCategory ( String id, String name, String desc ) {
		this.id = id;
		this.name = name;
		// An empty name falls back to the ID: ("opt1", "", d) gives the name "opt1". A null name
		// throws NullPointerException here.
		if ( this.name.length() == 0 ) {
			this.name = this.id;
		}
		this.desc.setTemplate(desc);
	}

	@Override
	public void actualize ( Properties contextProps ) {
		desc.evaluate(contextProps);
		isHiddenOnResetAntecedent.evaluate(contextProps);
		// Overwrites any earlier isHidden, including one copied over by clone.
		isHidden = isHiddenOnResetAntecedent.getConditionalValue(isHiddenOnResetConsequent);
	}

	@Override
	public List<OptionCategory> getOptionCategories() {
		List<OptionCategory> ret = new ArrayList<OptionCategory>();
		// A one-element list holding a clone, so a caller that adds options to it leaves this
		// category's own list untouched.
		ret.add(clone());
		return ret;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName ( String name ) {
		this.name = name;
	}

	public String getDesc() {
		return desc.getValue();
	}

	public void setDesc ( String desc ) {
		this.desc.setTemplate(desc);
	}

	public String getFontFace() {
		return fontFace;
	}

	public void setFontFace ( String fontFace ) {
		this.fontFace = fontFace;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setIsHiddenOnReset(Pair<String, Boolean> p) {
		// The pair holds the condition template first and the consequent second; a null pair
		// throws NullPointerException.
		isHiddenOnResetAntecedent.setTemplate(p.first);
		isHiddenOnResetConsequent = p.second;
	}

	public List<Option> getOptions() {
		// The live list: additions made by the caller show up in this category.
		return options;
	}

	public void addOption ( Option option ) {
		options.add(option);
	}
}
