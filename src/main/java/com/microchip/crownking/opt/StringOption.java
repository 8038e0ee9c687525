/*
 * Holds one string value for an option, optionally a file or directory path. Default and preferred
 * values are DynamicString templates that actualize evaluates against context properties;
 * hardReset and softReset copy the evaluated result into value. emit writes the prefix and the
 * value, quoting paths and applying the slash policy when it is enabled. An optional validator
 * gets the context properties and the option book, and isValid or validate passes the current
 * value to it. An optional factory class marks the option as having a dialog-based editor.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.DynamicString;
import com.microchip.crownking.opt.util.ServiceProviderCloner;
import com.microchip.crownking.opt.util.SlashNormalizer;
import com.microchip.crownking.opt.util.StringQuoter;

import java.util.Properties;

public class StringOption extends Option {

	@Override
	public StringOption clone() {
		// A null validator stays null; otherwise the clone gets the copy made by
		// ServiceProviderCloner.
		Validator cloneValidator = null;
		if (validator != null) {
			cloneValidator = ServiceProviderCloner.clone(validator);
		}
		StringOption clone =
				new StringOption(id, name.getTemplate(), desc.getTemplate(),
						defaultValue.getTemplate(),
						preferredValue.getTemplate(),
						emissionPrefix,
						isFile,
						isDirectory,
						slashNormalizationPolicy,
						isBrowsable,
						cloneValidator
				);
		cloneMembers(clone);
		return clone;
	}

	protected void cloneMembers(StringOption clone) {
		super.cloneMembers(clone);
		// The current value and the editor factory class are not constructor arguments, so they
		// are copied after construction.
		clone.value = value;
		clone.dialogBasedEditorFactoryClass = dialogBasedEditorFactoryClass;
	}

	@Override
	public String toString() {
		return "StringOption";
	}

	protected DynamicString defaultValue = new DynamicString();
	protected DynamicString preferredValue = new DynamicString();
	/**
	 * Starting at "" makes emit return nothing until a reset, load or assign supplies a value.
	 */
	protected String value = "";
	protected String emissionPrefix;
	protected boolean isFile = false;
	protected boolean isDirectory = false;
	protected String slashNormalizationPolicy;
	protected boolean isBrowsable = false;
	protected Class dialogBasedEditorFactoryClass;
	protected Validator validator;

	public StringOption(
			String id, String name, String desc,
			String defaultValue,
			String preferredValue,
			String emissionPrefix, boolean isFile, boolean isDirectory,
			String slashNormalizationPolicy,
			boolean isBrowsable,
			Validator validator) {

		super(id, name, desc);

		this.defaultValue.setTemplate(defaultValue);
		this.preferredValue.setTemplate(preferredValue);
		this.emissionPrefix = emissionPrefix;
		this.isFile = isFile;
		this.isDirectory = isDirectory;
		this.slashNormalizationPolicy = slashNormalizationPolicy;
		this.isBrowsable = isBrowsable;
		this.validator = validator;
	}

	@Override
	public void actualize(Properties contextProps) {
		super.actualize(contextProps);
		defaultValue.evaluate(contextProps);
		// The resets read these evaluated values, so they reflect the properties last passed to
		// actualize.
		preferredValue.evaluate(contextProps);
		if (validator != null) {
			validator.setRuntimeProperties(contextProps);
		}
	}

	@Override
	public void hardReset() {
		super.reset();
		// hardReset takes the preferred value and softReset the default, the same split the other
		// option kinds use.
		value = preferredValue.getValue();
	}

	@Override
	public void softReset() {
		super.reset();
		value = defaultValue.getValue();
	}

	@Override
	public String emit() {

		if (isSuppressed)
			return "";

		if ("".equals(value))
			return "";

		// A path is quoted first, and the slash policy is then applied to the quoted text. A
		// non-path value is appended exactly as stored.
		if (isPath()) {
			String emissionValue = StringQuoter.quote(value);
			if (isSlashNormalizationEnabled())
				emissionValue = SlashNormalizer.normalize(emissionValue, slashNormalizationPolicy);
			return emissionPrefix + emissionValue;
		}

		return emissionPrefix + value;
	}

	/* (non-Javadoc)
	 * @see com.microchip.crownking.opt.Option#load(java.lang.String)
	 */
	@Override
	public void load(String value) {
		// The text is stored verbatim, with no validation; assign behaves the same way.
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see com.microchip.crownking.opt.Option#store()
	 */
	@Override
	public Pair<String, String> store() {
		return new Pair<String, String>(id, value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	@Override
	public void assign(String value) {
		// Each assignment replaces the previous value, whereas StringListOption appends.
		this.value = value;
	}

	@Override
	public void setOptionBook(OptionBook optionBook) {
		if (validator != null) {
			validator.setOptionValueMap(optionBook);
		}
	}

	/** 
	 *  
	 * Pass-through to the validator; an absent validator means the value is valid.
	 * 
	 * @return "true" if the parameter is valid.
	 */
	public boolean isValid() {
		if (validator == null) {
			return true;
		}
		// Only a yes/no answer is returned here; validate also returns the validator's message.
		return validator.isValid(value);
	}

	/**
	 * 
	 * Whether the value of this option is a file or directory path.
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

	public boolean hasDialogBasedEditor() {
		return dialogBasedEditorFactoryClass != null;
	}

	public void setDialogBasedEditorFactoryClass(Class klass) {
		this.dialogBasedEditorFactoryClass = klass;
	}

	public Class getDialogBasedEditorFactoryClass() {
		return dialogBasedEditorFactoryClass;
	}

	public boolean isSlashNormalizationEnabled() {
		// Normalization needs all three: a path option, a non-null policy, and a policy other than
		// "none". A file option with policy "none" is therefore emitted without normalization.
		return isPath() && slashNormalizationPolicy != null && !slashNormalizationPolicy.equals("none");
	}

	public Pair<Boolean, String> validate() {
		if (validator == null) {
			// With no validator the result is (true, ""), matching isValid.
			return new Pair<Boolean, String>(true, "");
		}
		return validator.validate(value);
	}

}
