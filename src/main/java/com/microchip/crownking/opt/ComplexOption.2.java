/*
 * Groups child options into one hidden option whose emission joins the children's non-empty
 * emissions with a separator after a prefix. Assignment, reset, actualize and the option book are
 * forwarded to each child in list order. The group itself loads and stores nothing, because its
 * children hold the state.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.StringJoiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ComplexOption extends Option {

    String emissionPrefix;
    String emissionSeparator;
    List<Option> options;

    public ComplexOption clone() {
        ComplexOption clone = new ComplexOption(
            // Option
            // -------
            this.id,
            this.name,
            this.desc.getTemplate(),
            // ComplexOption
            // --------------
            this.emissionPrefix,
            this.emissionSeparator);

        this.cloneMembers(clone);

        return clone;
    }

    protected void cloneMembers(ComplexOption clone) {
        super.cloneMembers(clone);

        // ComplexOption
        // --------------
        // - 'options' initialized in constructor
    }

    public String toString() {
        return "ComplexOption";
    }

    public ComplexOption(
        String id,
        String name,
        String desc,
        String emissionPrefix,
        String emissionSeparator) {
        super(id, name, desc);

        this.isHidden = true;
        this.emissionPrefix = emissionPrefix;
        this.emissionSeparator = emissionSeparator;

        options = new ArrayList<>();
    }

    public void actualize(Properties contextProps) {
        super.actualize(contextProps);
        for (Option option : options)
            option.actualize(contextProps);
    }

    public void hardReset() {
        softReset();
    }

    /**
     * Recomputes gray and suppression from the on-reset antecedent and consequent pairs inherited
     * from Option, then resets each child; hardReset delegates here, so both resets act the same
     * for the group.
     */
    public void softReset() {
        isGrayed = isGrayedOnResetAntecedent.getConditionalValue(isGrayedOnResetConsequent);
        isSuppressed = isSuppressedOnResetAntecedent.getConditionalValue(isSuppressedOnResetConsequent);

        for (Option option : options)
            option.reset();
    }

    @Override
    public void assign(String value) {
        // Set each child to the same value.  They will interpret differently.
        for (Option option : options)
            option.assign(value);
    }

    /**
     * Empty child emissions are dropped before joining so no empty slots appear. For example,
     * prefix "-W", separator "," and child emissions "a", "", "b" give "-Wa,b". When every child
     * is empty, the prefix is not emitted either.
     */
    public String emit() {
        if (isSuppressed)
            return "";

        List<String> emissions = new ArrayList<>();
        for (Option option : options) {
            String emission = option.emit();
            if (emission.length() > 0)
                emissions.add(emission);
        }

        if (emissions.isEmpty())
            return "";

        return emissionPrefix + StringJoiner.join(emissions, emissionSeparator);
    }

    /**
     * Same as emit, but first gated by this group's own supported range, and the version is passed
     * to each child so unsupported children drop out.
     */
    @Override
    public String emit(Version version) {
        if (! isSupported(version))
            return "";

        if (isSuppressed)
            return "";

        List<String> emissions = new ArrayList<>();
        for (Option option : options) {
            String emission = option.emit(version);
            if (emission.length() > 0)
                emissions.add(emission);
        }

        if (emissions.isEmpty())
            return "";

        return emissionPrefix + StringJoiner.join(emissions, emissionSeparator);
    }

    public void load(String rawValue) {
        // Nothing to load; the child options hold the state.
    }

    public Pair<String, String> store() {
        // Nothing to store; the child options hold the state.
        return new Pair<String, String>("", "");
    }

    public void addOption(Option option) {
        options.add(option);
    }

    /**
     * Only the children receive the book; the group keeps no reference to it.
     */
    public void setOptionBook(OptionBook optionBook) {
        for (Option option : options)
            option.setOptionBook(optionBook);
    }
}
