package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;

/**
 * An integer option limited to fromValue inclusive up to toValue exclusive. It emits prefix, value
 * and suffix.
 */
public class RangeOption extends Option
{

    @Override
    public RangeOption clone()
    {
        RangeOption clone = new RangeOption(id, name.getTemplate(), desc.getTemplate(), fromValue, toValue, stepValue, defaultValue, preferredValue, emissionPrefix, emissionSuffix, emitsWhenDefault, neverEmits);
        // The constructor sets value to preferredValue, so cloneMembers must copy the current
        // value after construction.
        cloneMembers(clone);
        return clone;
    }

    protected void cloneMembers(RangeOption clone)
    {
        super.cloneMembers(clone);
        clone.value = value;
    }

    @Override
    public String toString()
    {
        return "RangeOption";
    }

    // =========================================================================
    // RangeOption::RangeOption
    // -------------------------------------------------------------------------
    // The initial value is the preferred value.
    // =========================================================================
    public RangeOption(String id, String name, String desc,
            int fromValue, int toValue, int stepValue,
            int defaultValue, int preferredValue,
            String emissionPrefix, String emissionSuffix,
            boolean emitsWhenDefault,
            boolean neverEmits)
    {
        super(id, name, desc);
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.stepValue = stepValue;
        this.defaultValue = defaultValue;
        this.preferredValue = preferredValue;
        // A new option starts at preferredValue, not defaultValue. With default 0, preferred 2 and
        // prefix "-O", it emits "-O2" before any assignment.
        this.value = preferredValue;
        this.emissionPrefix = emissionPrefix;
        this.emissionSuffix = emissionSuffix;
        this.emitsWhenDefault = emitsWhenDefault;
        this.neverEmits = neverEmits;
    }

    // =========================================================================
    // Accessors
    // -------------------------------------------------------------------------
    // getFromValue()
    //   Give the lower limit of the range. The lower limit (fromValue) is
    //   included within the range.
    // getToValue()
    //   Give the upper limit of the range. The upper limit (toValue) is not
    //   included within the range.
    // getStepValue()
    //   Give the step by which you traverse from fromValue to toValue.
    // =========================================================================
    public int getFromValue()
    {
        return fromValue;
    }

    public int getToValue()
    {
        return toValue;
    }

    public int getStepValue()
    {
        return stepValue;
    }

    // =========================================================================
    // RangeOption::hardReset
    // =========================================================================
    @Override
    public void hardReset()
    {
        // hardReset goes back to preferredValue and softReset to defaultValue. Both call
        // super.reset() first.
        super.reset();
        value = preferredValue;
    }

    // =========================================================================
    // RangeOption::softReset
    // =========================================================================
    @Override
    public void softReset()
    {
        super.reset();
        value = defaultValue;
    }

    // =========================================================================
    // RangeOption::emit
    // -------------------------------------------------------------------------
    // Give the prefix, value and suffix to place on the command line, or an
    // empty string when the option never emits, is suppressed, or holds its
    // default value without emitsWhenDefault.
    // =========================================================================
    @Override
    public String emit()
    {
        if (neverEmits)
        {
            return "";
        }

        if (isSuppressed)
        {
            return "";
        }

        // With default 0 and emitsWhenDefault false, value 0 gives ""; value 3 with prefix "-O"
        // and an empty suffix gives "-O3".
        if (value == defaultValue && !emitsWhenDefault)
        {
            return "";
        }

        return String.format("%s%d%s", emissionPrefix, value, emissionSuffix);
    }

    // =========================================================================
    // RangeOption::load
    // -------------------------------------------------------------------------
    // Restore an option's instantaneous value to the particular in-range
    // situation associated with the given string.
    // =========================================================================
    @Override
    public void load(String value)
    {
        // Unlike assign, no range check is made here. Text that is not an integer throws
        // NumberFormatException.
        this.value = Integer.parseInt(value);
    }

    // =========================================================================
    // RangeOption::store
    // -------------------------------------------------------------------------
    // This is the opposite of load; it persists this object's instantaneous
    // value setting.
    // =========================================================================
    @Override
    public Pair<String, String> store()
    {
        // The value is stored as decimal text, which load parses back.
        return new Pair<>(id, getValueAsString());
    }

    // =========================================================================
    // Access Methods
    // -------------------------------------------------------------------------
    // =========================================================================
    public int getValue()
    {
        return value;
    }

    @Override
    public String getValueAsString()
    {
        return String.format("%d", value);
    }

    // =========================================================================
    // RangeOption::assign
    // -------------------------------------------------------------------------
    // Set the value of the Option. If the value is out of range
    // (below fromValue or at/above toValue), the assignment is ignored.
    // =========================================================================
    @Override
    public void assign(int value)
    {
        // With fromValue 0 and toValue 4, the values 0 to 3 are kept and 4 is ignored. stepValue
        // is not checked, so 1 is kept even with step 2.
        if (value < fromValue)
        {
            return;
        }

        if (value >= toValue)
        {
            return;
        }

        this.value = value;
    }

    // =========================================================================
    // Data Members
    // =========================================================================
    protected int fromValue;
    protected int toValue;
    /**
     * Only reported by getStepValue; assign and emit never use it.
     */
    protected int stepValue;
    protected int defaultValue;
    protected int preferredValue;
    protected int value;
    protected String emissionPrefix;
    protected String emissionSuffix;
    protected boolean emitsWhenDefault;
    protected boolean neverEmits;

}
