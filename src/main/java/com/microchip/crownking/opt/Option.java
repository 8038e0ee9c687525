/*
 * Option is the abstract base for one configurable option. It holds an id, a templated name and
 * description, group, category and parent references, version support ranges, and hidden, grayed
 * and suppressed flags. actualize evaluates the name, description and on-reset antecedent
 * templates against context properties, and reset then sets each flag from its evaluated
 * antecedent and stored consequent. The base type-specific getters and assigners only log a
 * warning, while the nested Modifier classes act on an OptionBook by target id. Because getOptions
 * returns a clone of itself, an option can serve as its own provider.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.DynamicBoolean;
import com.microchip.crownking.opt.util.DynamicString;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Option implements OptionProvider {

    /**
     * Only the base-class fallbacks below write to this logger, each as a warning naming the
     * option id.
     */
    private static final Logger logger =
            PackageLoggingImpl.getInstance().getLogger();
    protected String id;
    protected String categoryidref;
    protected String parentidref;
    protected DynamicString name = new DynamicString();
    protected String groupID;
    /**
     * Each pair is one version range; isSupported and getUnsupportedInterval test a version
     * against the whole list.
     */
    protected List<Pair<Version, Version>> supportHistory = new ArrayList<>();
    protected DynamicString desc = new DynamicString();
    protected String fontFace;
    protected boolean isHidden = false;
    protected boolean isGrayed = false;
    protected boolean isSuppressed = false;
    /**
     * Each flag has an antecedent template, evaluated by actualize, and a consequent; reset
     * combines them through getConditionalValue. The consequent stays null when a plain boolean
     * setter was used.
     */
    protected DynamicBoolean isHiddenOnResetAntecedent = new DynamicBoolean();
    protected Boolean isHiddenOnResetConsequent;
    protected DynamicBoolean isGrayedOnResetAntecedent = new DynamicBoolean();
    protected Boolean isGrayedOnResetConsequent;
    protected DynamicBoolean isSuppressedOnResetAntecedent = new DynamicBoolean();
    protected Boolean isSuppressedOnResetConsequent;
    /**
     * When this is false, isOverriding always reports false and setOverriding is ignored.
     */
    protected boolean isOverridable = true;
    protected boolean isOverriding = false;

    /**
     * Make a deep clone of this object
     */
    public abstract Option clone();

    /**
     * Used to clone members from sub-classes. To be called from clone().
     *
     * @todo Look into generating this automatically.
     */
    protected void cloneMembers(Option clone) {
        // id, name and desc are not copied here, so the clone keeps whatever its subclass passed
        // to the constructor.
        clone.categoryidref = this.categoryidref;
        clone.parentidref = this.parentidref;
        clone.groupID = this.groupID;
        // A fresh list of cloned pairs means editing the clone's history leaves the original's
        // list and pairs untouched.
        clone.supportHistory = new ArrayList<Pair<Version, Version>>();
        for (Pair<Version, Version> pair : supportHistory) {
            clone.supportHistory.add(pair.clone());
        }
        clone.fontFace = this.fontFace;
        clone.isHidden = this.isHidden;
        clone.isGrayed = this.isGrayed;
        clone.isSuppressed = this.isSuppressed;
        // The antecedents hold evaluated state and are cloned, but the Boolean consequents are
        // immutable and can be shared.
        clone.isHiddenOnResetAntecedent = this.isHiddenOnResetAntecedent.clone();
        clone.isHiddenOnResetConsequent = this.isHiddenOnResetConsequent;
        clone.isGrayedOnResetAntecedent = this.isGrayedOnResetAntecedent.clone();
        clone.isGrayedOnResetConsequent = this.isGrayedOnResetConsequent;
        clone.isSuppressedOnResetAntecedent = this.isSuppressedOnResetAntecedent.clone();
        clone.isSuppressedOnResetConsequent = this.isSuppressedOnResetConsequent;
        clone.isOverridable = this.isOverridable;
        clone.isOverriding = this.isOverriding;

    }

    public abstract String toString();

    /**
     * name must be non-null, since its length is read. An empty name falls back to the id, so
     * Option("opt-a", "", d) gets the name template "opt-a". Every option starts in group
     * "ungrouped".
     */
    public Option(String id, String name, String desc) {
        this.id = id;
        this.groupID = "ungrouped";

        String localName = name;
        if (localName.length() == 0) {
            localName = this.id;
        }
        this.name.setTemplate(localName);
        this.desc.setTemplate(desc);
    }

    /**
     * OptionBook.actualize calls this on top-level options before hardReset, so reset sees
     * evaluated antecedents.
     */
    public void actualize(Properties contextProps) {
        name.evaluate(contextProps);
        desc.evaluate(contextProps);
        isHiddenOnResetAntecedent.evaluate(contextProps);
        isGrayedOnResetAntecedent.evaluate(contextProps);
        isSuppressedOnResetAntecedent.evaluate(contextProps);
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public List<Pair<Version, Version>> getSupportHistory() {
        return supportHistory;
    }

    public void setSupportHistory(List<Pair<Version, Version>> supportHistory) {
        this.supportHistory = supportHistory;
    }

    /**
     * These deprecated range accessors are stubs returning null or false, or doing nothing;
     * version support is decided from supportHistory instead.
     */
    @Deprecated
    public Version getFromVersion() {
        return null;
    }

    @Deprecated
    public Version getToVersion() {
        return null;
    }

    @Deprecated
    public void setFromVersion(Version fromVersion) {
    }

    @Deprecated
    public void setToVersion(Version toVersion) {
    }

    @Deprecated
    public boolean notSupportedYet(Version version) {
        return false;
    }

    @Deprecated
    public boolean noLongerSupported(Version version) {
        return false;
    }

    /**
     * A null version means no version is being asked about, so every option counts as supported
     * and emits.
     */
    public boolean isSupported(Version version) {
        if (null == version) {
            return true;
        }
        return version.isInRangeList(supportHistory);
    }

    /**
     * Unlike isSupported, this has no null check, so the version must be non-null. A supported
     * version yields the pair (null, null); otherwise getInterval computes the interval from the
     * history.
     */
    public Pair<Version, Version> getUnsupportedInterval(Version version) {
        if (version.isInRangeList(supportHistory)) {
            return new Pair<Version, Version>(null, null);
        } else {
            return version.getInterval(supportHistory);
        }

    }

    /*
     * name and desc
     */
    public String getName() {
        return name.getValue();
    }

    public void setName(String name) {
        this.name.setTemplate(name);
    }

    public String getDesc() {
        return desc.getValue();
    }

    public void setDesc(String desc) {
        this.desc.setTemplate(desc);
    }

    public String getCategoryIDRef() {
        return categoryidref;
    }

    public void setCategoryIDRef(String idref) {
        this.categoryidref = idref;
    }

    public String getParentIDRef() {
        return parentidref;
    }

    public void setParentIDRef(String idref) {
        this.parentidref = idref;
    }

    public String getFontFace() {
        return fontFace;
    }

    public void setFontFace(String fontFace) {
        this.fontFace = fontFace;
    }

    /*
     * isHidden, isGrayed and isSuppressed
     */
    public boolean isHidden() {
        return isHidden;
    }

    public boolean isGrayed() {
        return isGrayed;
    }

    public boolean isSuppressed() {
        return isSuppressed;
    }

    public void hide(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public void gray(boolean isGrayed) {
        this.isGrayed = isGrayed;
    }

    public void suppress(boolean isSuppressed) {
        this.isSuppressed = isSuppressed;
    }

    /*
     * The following are convenience methods for setting boolean on-reset
     * functions.
     */
    public void setIsHiddenOnReset(String antecedent, Boolean consequent) {
        // Only the template is stored here; it is evaluated later by actualize.
        this.isHiddenOnResetAntecedent.setTemplate(antecedent);
        isHiddenOnResetConsequent = consequent;
    }

    public void setIsHiddenOnReset(Pair<String, Boolean> pair) {
        this.setIsHiddenOnReset(pair.first, pair.second);
    }

    /**
     * The flag becomes the literal antecedent "true" or "false" with a null consequent, so reset
     * derives it the same way as a conditional one.
     */
    public void setIsHiddenOnReset(boolean isHidden) {
        this.setIsHiddenOnReset((isHidden ? "true" : "false"), null);
    }

    public void setIsGrayedOnReset(String antecedent, Boolean consequent) {
        this.isGrayedOnResetAntecedent.setTemplate(antecedent);
        isGrayedOnResetConsequent = consequent;
    }

    public void setIsGrayedOnReset(Pair<String, Boolean> pair) {
        this.setIsGrayedOnReset(pair.first, pair.second);
    }

    public void setIsGrayedOnReset(boolean isGrayed) {
        this.setIsGrayedOnReset((isGrayed ? "true" : "false"), null);
    }

    public void setIsSuppressedOnReset(String antecedent, Boolean consequent) {
        this.isSuppressedOnResetAntecedent.setTemplate(antecedent);
        isSuppressedOnResetConsequent = consequent;
    }

    public void setIsSuppressedOnReset(Pair<String, Boolean> pair) {
        this.setIsSuppressedOnReset(pair.first, pair.second);
    }

    public void setIsSuppressedOnReset(boolean isSuppressed) {
        this.setIsSuppressedOnReset((isSuppressed ? "true" : "false"), null);
    }

    /**
     * An option is mutable only while all three flags are false. Setting any one of them, such as
     * gray(true), makes it immutable.
     */
    public boolean isMutable() {
        return !isSuppressed && !isGrayed && !isHidden;
    }

    /*
     * The following are methods to reset, load, store and emit the state of
     * an option.
     */
    protected void reset() {
        // Recomputing from the on-reset rules discards any hide, gray or suppress calls made since
        // the last reset.
        isHidden = isHiddenOnResetAntecedent.getConditionalValue(isHiddenOnResetConsequent);
        isGrayed = isGrayedOnResetAntecedent.getConditionalValue(isGrayedOnResetConsequent);
        isSuppressed = isSuppressedOnResetAntecedent.
                getConditionalValue(isSuppressedOnResetConsequent);
    }

    public abstract void hardReset();

    public abstract void softReset();

    public abstract String emit();

    /**
     * For an unsupported version this returns an empty string. OptionBook.emit drops empty
     * emissions, so such an option contributes nothing.
     */
    public String emit(Version version) {
        if (!this.isSupported(version)) {
            return "";
        }
        return emit();
    }

    public abstract void load(String loadString);

    public abstract Pair<String, String> store();

    /*
     * Type-specific getters and setters; the base class versions only log a
     * warning, concrete option classes override the ones they support.
     */
    public Boolean getValueAsBoolean() {
        // MessageFormat treats a single quote as an escape, so doubled quotes print as one. With
        // id x, the message reads Can't get a boolean from option 'x'.
        logger.log(Level.WARNING, "Can''t get a boolean from option ''{0}''.", id);
        return null;
    }

    public String getValueAsString() {
        logger.log(Level.WARNING, "Can''t get a string from option ''{0}''.", id);
        return null;
    }

    public List<String> getValueAsStringList() {
        logger.log(Level.WARNING, "Can''t get a string list from option ''{0}''.", id);
        return null;
    }

    public void assign(boolean value) {
        logger.log(Level.WARNING, "Can''t assign a boolean to option ''{0}''.", id);
    }

    public void assign(int value) {
        logger.log(Level.WARNING, "Can''t assign an int to option''{0}''.", id);
    }

    public void assign(String value) {
        logger.log(Level.WARNING, "Can''t assign a string to option ''{0}''.", id);
    }

    /**
     * By default an option has no modifiers. OptionBook.actualize still calls setOptionBook on
     * every option, and calls fireModifiers after hardReset, so these no-ops must stay harmless.
     */
    public boolean hasModifiers() {
        return false;
    }

    public void fireModifiers() {
    }

    public void setOptionBook(OptionBook optionBook) {
    }

    public void addOption(Option option) {
        logger.log(Level.WARNING, "Can''t add sub-options to option ''{0}''.", id);
    }

    /*
     * Overriding support
     */
    public boolean isOverridable() {
        return isOverridable;
    }

    public void setOverridable(boolean isOverridable) {
        this.isOverridable = isOverridable;
    }

    /**
     * The overridable gate applies on both read and write. With isOverridable false,
     * setOverriding(true) changes nothing and this returns false, so OptionBook.store skips the
     * option whenever the book has base properties.
     */
    public boolean isOverriding() {
        if (!isOverridable) {
            return false;
        } else {
            return isOverriding;
        }
    }

    public void setOverriding(boolean isOverriding) {
        if (!isOverridable) {
            return;
        } else {
            this.isOverriding = isOverriding;
        }
    }

    /*
     * These are methods common to all Options that have Modifiers attached.
     * It is up to the sub-classes to make sure that options have the correct
     * type of modifier attached to them.
     */
    public static abstract class Modifier {

        /**
         * All three stay null until set. modify dereferences book, so setOptionBook (or the
         * deprecated constructor) must run before modify.
         */
        protected String idref = null;
        protected OptionBook book = null;
        protected Properties runtimeProps = null;

        public Modifier() {
            idref = null;
            book = null;
            runtimeProps = null;
        }

        /*
         * The target of the modifier.
         */
        public String getTarget() {
            return idref;
        }

        public void setTarget(String idref) {
            this.idref = idref;
        }

        public void setOptionBook(OptionBook book) {
            this.book = book;
        }

        public abstract void modify();

        @Deprecated
        public Modifier(OptionBook book, String idref) {
            this.book = book;
            this.idref = idref;
        }

        public void setRuntimeProperties(Properties runtimeProps) {
            this.runtimeProps = runtimeProps;
        }
    }

    public static class Grayer extends Modifier {

        protected boolean isGray;

        public Grayer() {
            super();
        }

        public void setState(boolean isGray) {
            this.isGray = isGray;
        }

        public boolean getState() {
            return isGray;
        }

        @Override
        public void modify() {
            // OptionBook.grayOption grays only the first option whose id equals idref; an
            // unmatched id changes nothing.
            book.grayOption(idref, isGray);
        }

        @Deprecated
        public Grayer(OptionBook book, String idref, boolean isGray) {
            super(book, idref);
            this.isGray = isGray;
        }
    }

    public static class Suppressor extends Modifier {

        protected boolean isSuppressed;

        public Suppressor() {
            super();
        }

        public void setState(boolean isSuppressed) {
            this.isSuppressed = isSuppressed;
        }

        public boolean getState() {
            return isSuppressed;
        }

        public Suppressor(OptionBook book, String idref, boolean isSuppressed) {
            super(book, idref);
            this.isSuppressed = isSuppressed;
        }

        @Override
        public void modify() {
            // Like Grayer, this sets the suppress flag on the first option whose id matches and
            // ignores an unknown id.
            book.suppressOption(idref, isSuppressed);
        }
    }

    public static class ModifierTrigger extends Modifier {

        public ModifierTrigger() {
            super();
        }

        public ModifierTrigger(OptionBook book, String idref) {
            super(book, idref);
        }

        @Override
        public void modify() {
            // Firing the target's modifiers lets one option's change cascade through another
            // option's modifiers.
            book.fireOptionModifiers(idref);
        }
    }

    /*
     * The following are interfaces that provide user-level utilities for
     * option grammars.
     */
    @Deprecated
    public static interface Provider extends OptionProvider {
    }

    public static interface Validator {

        public void setOptionValueMap(OptionValueMap valueMap);

        public boolean isValid(String string);

        public Pair<Boolean, String> validate(String string);

        public void setRuntimeProperties(Properties runtimeProps);
    }

    /**
     * Runtime properties are ignored here. OptionBook.actualize still calls this on each provider
     * before getOptions.
     */
    @Override
    public void setRuntimeProperties(Properties contextProps) {
    }

    @Override
    public List<Option> getOptions() {
        // Each call returns a one-element list holding a new clone, so every book that takes this
        // option as a provider gets its own independent copy.
        Option newOption = clone();
        List<Option> result = new ArrayList<>();
        result.add(newOption);
        return result;
    }

}//Option
