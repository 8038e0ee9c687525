/*
 * Holds an ordered list of strings, optionally file or directory paths, for one option. The
 * default and preferred values are DynamicString templates whose items are joined by an internal
 * separator, ";" unless a constructor sets another. actualize evaluates those templates against
 * context properties, and the resets load the evaluated text by splitting it. store joins the list
 * with the same separator, and emit joins it with the emission separator after a prefix. An
 * optional validator receives the context properties and the option book and checks each item in
 * isValid.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.DynamicString;
import com.microchip.crownking.opt.util.ServiceProviderCloner;
import com.microchip.crownking.opt.util.StringJoiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StringListOption extends Option {

	@Override
	public StringListOption clone() {
		// A null validator stays null; otherwise the clone gets the copy made by
		// ServiceProviderCloner.
		Option.Validator cloneValidator = null;
		if (validator != null) {
			cloneValidator = ServiceProviderCloner.clone(validator);
		}
		// This constructor leaves browseInfo and internalSeparator at their defaults, so
		// cloneMembers sets them afterwards.
		StringListOption clone = new StringListOption(
				id,
				name.getTemplate(),
				desc.getTemplate(),
				emissionPrefix,
				emissionSeparator,
				isFile,
				isDirectory,
				slashNormalizationPolicy,
				isBrowsable,
				cloneValidator);
		cloneMembers(clone);
		return clone;
	}

	protected void cloneMembers(StringListOption clone) {
		super.cloneMembers(clone);
		// Items are copied one by one into the clone's own list, so later edits to either list do
		// not reach the other.
		for (String _value : values) {
			clone.values.add(new String(_value));
		}
		clone.browseInfo = browseInfo;
		clone.internalSeparator = internalSeparator;
		// Only the templates are passed on; evaluation against context properties happens in
		// actualize.
		clone.setDefaultValue(defaultValue.getTemplate());
		clone.setPreferredValue(preferredValue.getTemplate());
	}

	@Override
	public String toString() {
		return "StringListOption";
	}

	protected String emissionPrefix;
	protected String emissionSeparator;
	protected boolean isFile = false;
	protected boolean isDirectory = false;
	protected String slashNormalizationPolicy;
	protected boolean isBrowsable = false;
	protected Option.Validator validator;
	protected List<String> values;
	protected DynamicString defaultValue = new DynamicString();
	protected DynamicString preferredValue = new DynamicString();
	protected String browseInfo;
	/**
	 * String.split in load treats this separator as a regular expression, so a separator with
	 * regex meta-characters must arrive already escaped.
	 */
	private String internalSeparator = ";";

	public StringListOption(
			String id, String name, String desc,
			String emissionPrefix,
			String emissionSeparator,
			boolean isFile,
			boolean isDirectory,
			String slashNormalizationPolicy,
			boolean isBrowsable,
			Option.Validator validator) {

		super(id, name, desc);
		this.emissionPrefix = emissionPrefix;
		this.emissionSeparator = emissionSeparator;
		this.isFile = isFile;
		this.isDirectory = isDirectory;
		this.slashNormalizationPolicy = slashNormalizationPolicy;
		this.isBrowsable = isBrowsable;
		this.validator = validator;
		values = new ArrayList<String>();
	}

	public StringListOption(
			String id, String name, String desc,
			String emissionPrefix, String emissionSeparator, boolean isFile, boolean isDirectory,
			String slashNormalizationPolicy, String browseInfo, Option.Validator validator
	) {
		// Supplying browse info always marks the option as browsable.
		this(id, name, desc, emissionPrefix, emissionSeparator, isFile, isDirectory, slashNormalizationPolicy, true, validator);
		this.browseInfo = browseInfo;
	}

	public StringListOption(
			String id, String name, String desc,
			String emissionPrefix, String emissionSeparator, boolean isFile, boolean isDirectory,
			String slashNormalizationPolicy, String browseInfo, Option.Validator validator,
			String internalValuesSeparator
	) {
		this(id, name, desc, emissionPrefix, emissionSeparator, isFile, isDirectory, slashNormalizationPolicy, browseInfo, validator);
		this.internalSeparator = internalValuesSeparator;
	}

	@Override
	public void actualize(Properties contextProps) {
		super.actualize(contextProps);
		// The resets read these evaluated values, so they reflect the properties last passed to
		// actualize.
		defaultValue.evaluate(contextProps);
		preferredValue.evaluate(contextProps);
		if (validator != null) {
			validator.setRuntimeProperties(contextProps);
		}
	}

	public void resetValues(List<String> newValues) {
		// hardReset loads the preferred items, and the clear that follows drops them. With
		// preferred "a;b" and newValues [c], the list ends as [c].
		hardReset();
		values.clear();
		appendValues(newValues);
	}

	public void appendValues(List<String> newValues) {
		// Order and duplicates are kept, and nothing is validated.
		values.addAll(newValues);
	}

	@Override
	public void hardReset() {
		super.reset();
		load(preferredValue.getValue());
	}

	@Override
	public void softReset() {
		super.reset();
		load(defaultValue.getValue());
	}

	// The default and preferred values hold the list's items separated by the internal separator.
	public void setDefaultValue(String defaultValue) {
		this.defaultValue.setTemplate(defaultValue);
	}

	public void setPreferredValue(String preferredValue) {
		this.preferredValue.setTemplate(preferredValue);
	}

	@Override
	public String emit() {

		if (isSuppressed)
			return "";

		// An empty list emits nothing, not even the prefix.
		if (values.isEmpty())
			return "";

		// With prefix "-I", separator "," and items [a, b], this starts with "-I" followed by the
		// items joined by ","; the path flag and slash policy are handed to the joiner.
		return emissionPrefix + StringJoiner.join(values, emissionSeparator, isPath(), slashNormalizationPolicy);
	}

	/* (non-Javadoc)
	 * @see com.microchip.crownking.opt.Option#load(java.lang.String)
	 */
	@Override
	public void load(String value) {
		values.clear();
		if (value == null) {
			return;
		}
		// Only the whole string is trimmed, and split drops trailing empty pieces. For example, "
		// a;;b; " becomes [a, b], while "a; b" keeps " b" with its leading space.
		String[] tokens = value.trim().split(internalSeparator);
		for (String token : tokens) {
			if (token.length() > 0) {
				values.add(token);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.microchip.crownking.opt.Option#store()
	 */
	@Override
	public Pair<String, String> store() {
		// Joining with the internal separator lets load rebuild the same list, as long as no item
		// contains the separator or is empty.
		return new Pair<String, String>(id, StringJoiner.join(values, internalSeparator));
	}

	public List<String> getValues() {
		// This is the live list, so changes made by callers change the option itself.
		return values;
	}

	@Override
	public List<String> getValueAsStringList() {
		return values;
	}

	@Override
	public void assign(String value) {
		// Each call appends rather than replaces, so repeated assignments build up until a reset
		// or load clears the list.
		values.add(value);
	}

	@Override
	public void setOptionBook(OptionBook optionBook) {
		if (validator != null) {
			// Without a validator the option book is not kept anywhere by this class.
			validator.setOptionValueMap(optionBook);
		}
	}

	public Option.Validator getValidator() {
		return validator;
	}

	/** 
	 *  
	 * Test the current state of the option against various constraints.
	 * 
	 * @return a list of Boolean values, one per value; true if the value passes
	 *         validation or no validator is present, false otherwise
	 * 
	 */
	public List<Boolean> isValid() {
		// Results follow the list order, so entry n belongs to values.get(n); an empty list gives
		// an empty result.
		List<Boolean> validationResults = new ArrayList<Boolean>();
		for (String value : values) {
			if (validator == null) {
				validationResults.add(true);
			} else {
				validationResults.add(validator.isValid(value));
			}
		}
		return validationResults;
	}

	/**
	 * 
	 * Whether the values of this option are file or directory paths.
	 * 
	 * @return "true" if the option is a file or a directory.
	 */
	public boolean isPath() {
		return isFile || isDirectory;
	}

	public boolean isFile() {
		return isFile;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public boolean isBrowsable() {
		return isBrowsable;
	}

	public String getBrowseInfo() {
		return (null == browseInfo) ? "" : browseInfo;
	}

}
