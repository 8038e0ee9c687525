/*
 * Holds one integer option value with a from/to range, a step, a default and a preferred value.
 * The constructor and hardReset start from the preferred value, softReset from the default. assign
 * accepts only in-range numbers, while load parses stored text without a range check. emit renders
 * the prefix followed by the decimal value unless emission is switched off.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;

public class RangeOption extends Option {

	@Override
	public RangeOption clone() {
		RangeOption clone =
				new RangeOption(id, name, desc.getTemplate(),
						fromValue, toValue, stepValue,
						defaultValue, preferredValue,
						emissionPrefix,
						emitsWhenDefault, neverEmits);
		// The constructor sets value to the preferred value, so the current value is copied over
		// it afterwards.
		cloneMembers(clone);
		return clone;
	}

	protected void cloneMembers(RangeOption clone) {
		super.cloneMembers(clone);
		clone.value = value;
	}

	@Override
	public String toString() {
		return "RangeOption";
	}

	protected int fromValue;
	protected int toValue;
	protected int stepValue;

	protected int defaultValue;
	protected int preferredValue;
	protected int value;

	protected String emissionPrefix;
	protected boolean emitsWhenDefault;
	protected boolean neverEmits;

	public RangeOption(
			String id, String name, String desc,
			int fromValue, int toValue, int stepValue,
			int defaultValue, int preferredValue,
			String emissionPrefix,
			boolean emitsWhenDefault,
			boolean neverEmits
	) {

		super(id, name, desc);

		this.fromValue = fromValue;
		this.toValue = toValue;
		this.stepValue = stepValue;
		this.defaultValue = defaultValue;
		this.preferredValue = preferredValue;
		// A new option starts at the preferred value, the same state hardReset gives.
		this.value = preferredValue;

		this.emissionPrefix = emissionPrefix;
		this.emitsWhenDefault = emitsWhenDefault;
		this.neverEmits = neverEmits;
	}

	public int getFromValue() {
		return fromValue;
	}

	public int getToValue() {
		return toValue;
	}

	public int getStepValue() {
		return stepValue;
	}

	@Override
	public void hardReset() {
		super.reset();
		value = preferredValue;
	}

	@Override
	public void softReset() {
		super.reset();
		value = defaultValue;
	}

	@Override
	public String emit() {

		// neverEmits is tested first, so it silences the option even when emitsWhenDefault is set.
		if (neverEmits)
			return "";

		if (isSuppressed)
			return "";

		// With prefix "-O", default 0 and value 2 this returns "-O2"; at value 0 it returns ""
		// unless emitsWhenDefault is set.
		if (value == defaultValue && !emitsWhenDefault)
			return "";

		return String.format("%s%d", emissionPrefix, value);
	}

	/* (non-Javadoc)
	 * @see com.microchip.crownking.opt.Option#load(java.lang.String)
	 */
	@Override
	public void load(String value) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, and the range
		// is not checked here.
		this.value = Integer.parseInt(value);
	}

	/* (non-Javadoc)
	 * @see com.microchip.crownking.opt.Option#store()
	 */
	@Override
	public Pair<String, String> store() {
		return new Pair<String, String>(id, getValueAsString());
	}

	public int getValue() {
		return value;
	}

	@Override
	public String getValueAsString() {
		return String.format("%d", value);
	}

	@Override
	public void assign(int value) {

		// The accepted range is fromValue inclusive to toValue exclusive: with 0 and 10, 9 is kept
		// and 10 is ignored. The step is not consulted, and rejected values leave the old value in
		// place.
		if (value < fromValue)
			return;

		if (value >= toValue)
			return;

		this.value = value;
	}
}
