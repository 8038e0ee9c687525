/*
 * Models a two-state option that emits one of two fixed strings and can change other options in an
 * OptionBook. actualize resolves the default and preferred templates against context properties.
 * After that, hardReset takes the preferred value and softReset the default. assign stores a value
 * and runs the Modifier list kept for that value, while load only parses text and fires nothing.
 * Assigner and GroupAssigner are the two Modifier kinds defined here: the first sets one option in
 * the book, the second sets every option sharing a group ID.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.DynamicBoolean;
import com.microchip.crownking.opt.util.PermissiveBooleanConversion;
import com.microchip.crownking.opt.util.ServiceProviderCloner;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BooleanOption extends Option {

    /**
     * Modifier that, when fired, sets the option named by idref in the book to a fixed boolean
     * through book.assignOption.
     */
    public static class Assigner extends Modifier {
        protected boolean value;

        /**
         * Copies idref and value only; the book reference is not copied by this method.
         */
        public Assigner clone() {
            Assigner clone = new Assigner();

            // Option.Modifier (the base class)
            // --------------
            clone.idref = this.idref;

            // Assigner
            // --------
            clone.value = this.value;

            return clone;
        }

        public Assigner() {
        }

        public boolean getValue() {
            return this.value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        public Assigner(OptionBook book, String idref, boolean value) {
            super(book, idref);
            this.value = value;
        }

        public void modify() {
            book.assignOption(idref, value);
        }
    }

    /**
     * Modifier whose idref holds a group ID; firing it assigns value to every option in the book
     * whose getGroupID equals that ID, so one switch sets a whole group.
     */
    public static class GroupAssigner extends Modifier {
        protected boolean value;

        public GroupAssigner clone() {
            GroupAssigner clone = new GroupAssigner();

            // Option.Modifier (the base class)
            // --------------
            clone.idref = this.idref;

            // GroupAssigner
            // --------------
            clone.value = this.value;

            return clone;
        }

        public GroupAssigner() {
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        public GroupAssigner(OptionBook book, String groupidref, boolean value) {
            super(book, groupidref);
            this.value = value;
        }

        /**
         * Each matching option goes through its own assign, so a BooleanOption match also fires
         * that option's modifiers, which may cascade further.
         */
        public void modify() {
            String groupidref = idref;
            for (Option option : book.getOptions())
                if (option.getGroupID().equals(groupidref))
                    option.assign(value);
        }
    }

    /**
     * Templates resolved against context properties in actualize; hardReset reads the preferred
     * one and softReset the default.
     */
    protected DynamicBoolean defaultValue;
    protected DynamicBoolean preferredValue;

    /**
     * Current state; it changes through assign, load or a reset, and selects both the emission and
     * the modifier list that apply.
     */
    protected boolean value;
    protected String trueEmission;
    protected String falseEmission;
    /**
     * Modifiers run when the option is assigned false or true respectively; addModifier fills
     * them.
     */
    protected List<Modifier> trueModifiers;
    protected List<Modifier> falseModifiers;
    /**
     * Set true by addModifier and copied by clone; no code here clears it.
     */
    protected boolean hasModifiers;

    /**
     * Rebuilds from id, name and the unevaluated templates so the clone can be actualized against
     * its own context; cloneMembers then copies the remaining state.
     */
    public BooleanOption clone() {
        BooleanOption clone = new BooleanOption(
            // Option
            // -------
            this.id,
            this.name,
            this.desc.getTemplate(),
            // default/preferred values
            // --------------
            this.defaultValue.getTemplate(),
            this.preferredValue.getTemplate(),
            // BooleanOption
            // -------------
            this.falseEmission,
            this.trueEmission);

        this.cloneMembers(clone);

        return clone;
    }

    protected void cloneMembers(BooleanOption clone) {
        super.cloneMembers(clone);

        // - 'defaultValue' & 'preferredValue' initialized in constructor

        // BooleanOption
        // -------------
        clone.value = this.value;

        // Modifiers are deep-copied through ServiceProviderCloner, so the clone does not share
        // these modifier instances with this option.
        for (Modifier modifier : this.falseModifiers)
            clone.falseModifiers.add(ServiceProviderCloner.clone(modifier));

        for (Modifier modifier : this.trueModifiers)
            clone.trueModifiers.add(ServiceProviderCloner.clone(modifier));

        clone.hasModifiers = this.hasModifiers;
    }

    public String toString() {
        return "BooleanOption";
    }

    public BooleanOption(
            String id,
            String name,
            String desc,
            String defaultValue,
            String preferredValue,
            String falseEmission,
            String trueEmission) {
        super(id, name, desc);

        // Seeded with "false" and then given the caller's templates just below.
        this.defaultValue = new DynamicBoolean("false");
        this.preferredValue = new DynamicBoolean("false");
        this.value = false;
        this.hasModifiers = false;

        this.defaultValue.setTemplate(defaultValue);
        this.preferredValue.setTemplate(preferredValue);
        this.falseEmission = falseEmission;
        this.trueEmission = trueEmission;

        this.falseModifiers = new ArrayList<>();
        this.trueModifiers = new ArrayList<>();
    }

    /**
     * The boolean becomes both the default and the preferred template, e.g. true gives "true" for
     * each, so hard and soft resets agree.
     */
    public BooleanOption(
            String id,
            String name,
            String desc,
            boolean defaultValue,
            String falseEmission,
            String trueEmission) {
        this(
            id,
            name,
            desc,
            (defaultValue) ? "true" : "false",
            (defaultValue) ? "true" : "false",
            falseEmission,
            trueEmission);
    }

    /**
     * Evaluates both templates so later resets read resolved values, and hands the same context to
     * every modifier in both lists.
     */
    public void actualize(Properties contextProps) {
        super.actualize(contextProps);
        defaultValue.evaluate(contextProps);
        preferredValue.evaluate(contextProps);
        for (Modifier modifier : falseModifiers)
            modifier.setRuntimeProperties(contextProps);
        for (Modifier modifier : trueModifiers)
            modifier.setRuntimeProperties(contextProps);
    }

    public boolean getDefaultValue() {
        return defaultValue.getValue();
    }

    public boolean getValue() {
        return value;
    }

    public Boolean getValueAsBoolean() {
        return Boolean.valueOf(value);
    }

    public String getFalseEmission() {
        return falseEmission;
    }

    public String getTrueEmission() {
        return trueEmission;
    }

    /**
     * Files the modifier under the value it reacts to, e.g. addModifier(true, m) makes m run
     * whenever the option is assigned true.
     */
    public void addModifier(boolean value, Modifier modifier) {
        if (! value)
            falseModifiers.add(modifier);
        else
            trueModifiers.add(modifier);

        hasModifiers = true;
    }

    /**
     * The base reset handles gray and suppression state; this option then takes the preferred
     * value, whereas softReset below takes the default.
     */
    public void hardReset() {
        // grays/suppressions
        super.reset();

        value = preferredValue.getValue();
    }

    public void softReset() {
        // grays/suppressions
        super.reset();

        value = defaultValue.getValue();
    }

    /**
     * A suppressed option emits nothing whatever its value; otherwise the string for the current
     * state is returned, which may itself be empty.
     */
    public String emit() {
        if (isSuppressed)
            return "";

        return (! value) ? falseEmission : trueEmission;
    }

    /**
     * Text that str2bool returns null for leaves the value unchanged; no modifiers fire, so
     * loading restores state without touching other options.
     */
    public void load(String value) {
        Boolean b = PermissiveBooleanConversion.str2bool(value);
        if (b != null)
            this.value = b.booleanValue();
    }

    /**
     * Stores the value as "true" or "false" keyed by the option id.
     */
    public Pair<String, String> store() {
        return new Pair<String, String>(id, (value) ? "true" : "false");
    }

    /**
     * Unlike load, assigning fires the modifiers for the new value, even when it equals the old
     * one.
     */
    public void assign(boolean value) {
        this.value = value;
        fireModifiers();
    }

    public boolean hasModifiers() {
        return hasModifiers;
    }

    /**
     * A suppressed option does not propagate; otherwise only the list matching the current value
     * runs, in insertion order.
     */
    public void fireModifiers() {
        if (isSuppressed)
            return;

        if (! value)
            for (Modifier modifier : falseModifiers)
                modifier.modify();
        else
            for (Modifier modifier : trueModifiers)
                modifier.modify();
    }

    /**
     * Passes the book to every modifier in both lists; this option keeps no reference to it.
     */
    public void setOptionBook(OptionBook optionBook) {
        for (Modifier modifier : falseModifiers)
            modifier.setOptionBook(optionBook);
        for (Modifier modifier : trueModifiers)
            modifier.setOptionBook(optionBook);
    }
}
