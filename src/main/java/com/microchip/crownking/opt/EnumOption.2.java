/*
 * Models an option whose value is one of a list of text selections, emitted as a prefix followed
 * by the chosen text. Selections come from addSelection directly or from
 * EnumOptionSelectionProvider objects, which actualize expands once into the selection list. Each
 * Selection carries its own description, support history and hide/suppress state. Values enter
 * through load, which may correct case or clamp to a valid choice, or through assign, which
 * accepts only an existing selection and then fires the modifiers registered for that text. emit
 * returns nothing when the option or its selection is suppressed, the value is empty or unmatched,
 * or the value is a default that is not meant to be emitted.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.DynamicBoolean;
import com.microchip.crownking.opt.util.DynamicString;
import com.microchip.crownking.opt.util.ServiceProviderCloner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class EnumOption extends Option {

    /**
     * Modifier that, when fired, sets the option named by idref to a fixed text through
     * book.assignOption.
     */
    public static class Assigner extends Modifier {
        protected String text;

        /**
         * Copies idref and text only; the book reference is not copied by this method.
         */
        public Assigner clone() {
            Assigner clone = new Assigner();

            // Option.Modifier (the base class)
            // --------------
            clone.idref = this.idref;

            // Assigner
            // --------
            clone.text = this.text;

            return clone;
        }

        public Assigner() {
        }

        public void setValue(String text) {
            this.text = text;
        }

        public Assigner(OptionBook book, String idref, String text) {
            super(book, idref);
            this.text = text;
        }

        public void modify() {
            book.assignOption(idref, text);
        }
    }

    /**
     * One choice of the enum: text is the value that is stored and emitted, and name is the label,
     * falling back to text when empty. It also serves as its own provider by yielding a copy of
     * itself.
     */
    public static class Selection implements EnumOptionSelectionProvider {
        protected String id;
        protected String text;
        protected String name;
        protected List<Pair<Version, Version>> supportHistory;
        protected DynamicString desc;
        protected String fontFace;
        protected boolean isHidden;
        protected boolean isSuppressed;
        protected DynamicBoolean isHiddenOnResetAntecedent;
        protected Boolean isHiddenOnResetConsequent;
        protected DynamicBoolean isSuppressedOnResetAntecedent;
        protected Boolean isSuppressedOnResetConsequent;

        public Selection clone() {
            Selection clone = new Selection(this.id, this.text, this.name, this.desc.getTemplate());

            // id/text/name
            // ------------
            // initialized in constructor

            // supportHistory
            // --------------
            // created empty in constructor--then filled here
            for (Pair<Version, Version> pair : this.supportHistory)
                clone.supportHistory.add(pair.clone());

            // desc
            // ----
            // initialized in constructor

            // hidden/suppressed
            // -----------------
            clone.fontFace = this.fontFace;
            clone.isHidden = this.isHidden;
            clone.isSuppressed = this.isSuppressed;
            // Antecedents are cloned rather than shared because actualize evaluates them against
            // each context; the Boolean consequents are immutable, so sharing them is harmless.
            clone.isHiddenOnResetAntecedent = this.isHiddenOnResetAntecedent.clone();
            clone.isHiddenOnResetConsequent = this.isHiddenOnResetConsequent;
            clone.isSuppressedOnResetAntecedent = this.isSuppressedOnResetAntecedent.clone();
            clone.isSuppressedOnResetConsequent = this.isSuppressedOnResetConsequent;

            return clone;
        }

        /**
         * name must not be null, since its length is read; an empty name is replaced by text, e.g.
         * new Selection("s1", "fast", "", d) gets the name "fast".
         */
        public Selection(String id, String text, String name, String desc) {
            this.id = id;
            this.text = text;
            this.name = name;
            if (this.name.length() == 0)
                this.name = this.text;
            supportHistory = new ArrayList<>();
            this.desc = new DynamicString();
            this.isHidden = false;
            this.isSuppressed = false;
            this.isHiddenOnResetAntecedent = new DynamicBoolean();
            this.isSuppressedOnResetAntecedent = new DynamicBoolean();

            this.desc.setTemplate(desc);
        }

        /**
         * Resolves the description and both antecedents against the context, then sets hidden and
         * suppressed from each antecedent's conditional value paired with its consequent, so the
         * on-reset rules apply once the selection is actualized.
         */
        public void actualize(Properties contextProps) {
            desc.evaluate(contextProps);
            isHiddenOnResetAntecedent.evaluate(contextProps);
            isSuppressedOnResetAntecedent.evaluate(contextProps);
            hide(isHiddenOnResetAntecedent.getConditionalValue(isHiddenOnResetConsequent));
            suppress(isSuppressedOnResetAntecedent.getConditionalValue(isSuppressedOnResetConsequent));
        }

        public String getID() {
            return id;
        }

        public String getText() {
            return text;
        }

        public List<Pair<Version, Version>> getSupportHistory() {
            return supportHistory;
        }

        public void setSupportHistory(List<Pair<Version, Version>> supportHistory) {
            this.supportHistory = supportHistory;
        }

        /**
         * A null version means no version check, so the selection counts as supported.
         */
        public boolean isSupported(Version version) {
            if (version == null)
                return true;

            return version.isInRangeList(supportHistory);
        }

        /**
         * Returns a pair of nulls when the version lies inside the support history, otherwise the
         * interval Version.getInterval finds there; unlike isSupported, version must not be null.
         */
        public Pair<Version, Version> getUnsupportedInterval(Version version) {
            if (version.isInRangeList(supportHistory))
                return new Pair<Version, Version>(null, null);

            return version.getInterval(supportHistory);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDesc() {
            return desc.getValue();
        }

        public void setDesc(String desc) {
            this.desc.setTemplate(desc);
        }

        public String getFontFace() {
            return fontFace;
        }

        public void setFontFace(String fontFace) {
            this.fontFace = fontFace;
        }

        public boolean isHidden() {
            return isHidden;
        }

        public boolean isSuppressed() {
            return isSuppressed;
        }

        public void hide(boolean isHidden) {
            this.isHidden = isHidden;
        }

        public void suppress(boolean isSuppressed) {
            this.isSuppressed = isSuppressed;
        }

        public void setIsHiddenOnReset(String antecedent, Boolean consequent) {
            isHiddenOnResetAntecedent.setTemplate(antecedent);
            isHiddenOnResetConsequent = consequent;
        }

        public void setIsHiddenOnReset(Pair<String, Boolean> pair) {
            setIsHiddenOnReset(pair.first, pair.second);
        }

        public void setIsSuppressedOnReset(String antecedent, Boolean consequent) {
            isSuppressedOnResetAntecedent.setTemplate(antecedent);
            isSuppressedOnResetConsequent = consequent;
        }

        public void setIsSuppressedOnReset(Pair<String, Boolean> pair) {
            setIsSuppressedOnReset(pair.first, pair.second);
        }

        /**
         * Mutable only while neither suppressed nor hidden.
         */
        public boolean isMutable() {
            return (! isSuppressed) && (! isHidden);
        }

        // EnumOptionSelectionProvider interface
        // --------------------------------------

        public List<Selection> getSelections() {
            // Each call hands out a fresh clone, so the option that unpacks it owns that copy, and
            // its actualized state does not flow back into this selection.
            Selection newSelection = this.clone();
            List<Selection> result = new ArrayList<>();
            result.add(newSelection);
            return result;
        }

        /**
         * Empty subinterface of EnumOptionSelectionProvider with no members of its own.
         */
        @Deprecated
        public static interface Provider extends EnumOptionSelectionProvider { }
    }

    /**
     * Templates resolved in actualize; the default is also compared against value in emit, and
     * both serve as clamp targets in load.
     */
    protected DynamicString defaultValue;
    protected DynamicString preferredValue;

    /**
     * Current text, "" at construction, which emits nothing; it may name no selection, in which
     * case getSelection returns null and emit yields "".
     */
    protected String value;
    protected String emissionPrefix;
    /**
     * emitsWhenDefault allows output when value equals the default; neverEmits blocks all output
     * regardless of the other settings.
     */
    protected boolean emitsWhenDefault;
    protected boolean neverEmits;
    /**
     * ignoresCaseWhileLoading affects only load and ignoresCase only assign; clampsWhileLoading,
     * true from the constructor, lets load replace an unmatched value.
     */
    protected boolean ignoresCaseWhileLoading;
    protected boolean ignoresCase;
    protected boolean clampsWhileLoading;
    /**
     * Emptied and set to null by actualize, so it holds providers only before that call.
     */
    protected List<EnumOptionSelectionProvider> selectionProviders;
    protected List<Selection> selections;
    /**
     * TreeMap keyed by selection text; each list runs when the value becomes that text.
     */
    protected Map<String, List<Modifier>> modifiers;
    protected boolean hasModifiers;

    /**
     * Built from the templates, then cloneMembers copies the rest; that step iterates
     * selectionProviders, so cloning needs to happen while the list is still set, before
     * actualize.
     */
    public EnumOption clone() {
        EnumOption clone = new EnumOption(
            // Option
            // -------
            this.id,
            this.name,
            this.desc.getTemplate(),
            // default/preferred values
            // --------------
            this.defaultValue.getTemplate(),
            this.preferredValue.getTemplate(),
            // EnumOption
            // -----------
            this.emissionPrefix,
            this.emitsWhenDefault,
            this.neverEmits);

        this.cloneMembers(clone);

        return clone;
    }

    protected void cloneMembers(EnumOption clone) {
        super.cloneMembers(clone);

        // - 'defaultValue' & 'preferredValue' initialized in constructor

        // EnumOption
        // -----------
        clone.value = this.value;
        clone.ignoresCaseWhileLoading = this.ignoresCaseWhileLoading;
        clone.ignoresCase = this.ignoresCase;
        clone.clampsWhileLoading = this.clampsWhileLoading;

        // selectionProviders
        for (EnumOptionSelectionProvider provider : this.selectionProviders)
            clone.selectionProviders.add(ServiceProviderCloner.clone(provider));

        // selections
        for (Selection selection : this.selections)
            clone.selections.add(selection.clone());

        // modifiers
        for (Map.Entry<String, List<Modifier>> entry : this.modifiers.entrySet()) {
            // Each key gets a new list filled with cloned modifiers, so the clone shares neither
            // lists nor modifier instances with this option.
            clone.modifiers.put(entry.getKey(), new ArrayList<Modifier>());
            for (Modifier modifier : entry.getValue())
                clone.modifiers.get(entry.getKey()).add(ServiceProviderCloner.clone(modifier));
        }

        clone.hasModifiers = this.hasModifiers;
    }

    public String toString() {
        return "EnumOption";
    }

    public EnumOption(
            String id,
            String name,
            String desc,
            String defaultValue,
            String preferredValue,
            String emissionPrefix,
            boolean emitsWhenDefault,
            boolean neverEmits) {
        super(id, name, desc);

        this.defaultValue = new DynamicString();
        this.preferredValue = new DynamicString();
        this.value = "";
        this.hasModifiers = false;

        this.defaultValue.setTemplate(defaultValue);
        this.preferredValue.setTemplate(preferredValue);
        this.emissionPrefix = emissionPrefix;
        this.emitsWhenDefault = emitsWhenDefault;
        this.neverEmits = neverEmits;
        this.ignoresCaseWhileLoading = false;
        this.ignoresCase = false;
        this.clampsWhileLoading = true;

        this.selectionProviders = new ArrayList<EnumOptionSelectionProvider>();
        this.selections = new ArrayList<Selection>();
        this.modifiers = new TreeMap<String, List<Modifier>>();
    }

    public void setIgnoresCaseWhileLoading(boolean ignoresCaseWhileLoading) {
        this.ignoresCaseWhileLoading = ignoresCaseWhileLoading;
    }

    /**
     * Sets both flags, so case-insensitive matching applies to load and assign alike, whereas
     * setIgnoresCaseWhileLoading changes load only.
     */
    public void setIgnoresCase(boolean ignoresCase) {
        this.ignoresCaseWhileLoading = ignoresCase;
        this.ignoresCase = ignoresCase;
    }

    public void setClampsWhileLoading(boolean clampsWhileLoading) {
        this.clampsWhileLoading = clampsWhileLoading;
    }

    /**
     * The provider list is cleared and set to null afterwards, so providers are expanded exactly
     * once; addSelectionProvider must come before this call, and getSelectionProviders returns
     * null after it.
     */
    public void actualize(Properties contextProps) {
        super.actualize(contextProps);
        defaultValue.evaluate(contextProps);
        preferredValue.evaluate(contextProps);
        desc.evaluate(contextProps);

        // Generate selections from selection providers.
        // Unpack provider selections into this option's list of selections.
        for (EnumOptionSelectionProvider provider : selectionProviders)
            for (Selection selection : provider.getSelections()) {
                // Provider output is appended after any directly added selections and actualized
                // with this context; directly added selections are not actualized by this method.
                selections.add(selection);
                selection.actualize(contextProps);
            }
        selectionProviders.clear();
        selectionProviders = null;

        for (Map.Entry<String, List<Modifier>> entry : modifiers.entrySet())
            for (Modifier modifier : entry.getValue())
                modifier.setRuntimeProperties(contextProps);
    }

    public List<EnumOptionSelectionProvider> getSelectionProviders() {
        return selectionProviders;
    }

    public void addSelectionProvider(EnumOptionSelectionProvider provider) {
        selectionProviders.add(provider);
    }

    public void addSelection(Selection selection) {
        selections.add(selection);
    }

    public List<Selection> getSelections() {
        return selections;
    }

    /**
     * Builds a new list on each call, keeping the original order; load calls it several times
     * while searching and clamping.
     */
    public List<Selection> getVisibleSelections() {
        List<Selection> visibleSelections = new ArrayList<>();
        for (Selection selection : selections)
            if (! selection.isHidden())
                visibleSelections.add(selection);

        return visibleSelections;
    }

    /**
     * Creates the list for text on first use; later modifiers for the same text are appended and
     * run after the earlier ones.
     */
    public void addModifier(String text, Modifier modifier) {
        if (! modifiers.containsKey(text))
            modifiers.put(text, new ArrayList<Modifier>());

        modifiers.get(text).add(modifier);
        hasModifiers = true;
    }

    /**
     * The base reset refreshes gray and suppression state; hardReset then takes the preferred
     * value and softReset the default, with no check against the selections and no modifiers
     * fired.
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
     * Checks run in order: neverEmits, suppression, empty value, default value without
     * emitsWhenDefault, then an unmatched or suppressed selection. Only after all of them is
     * prefix + value returned, e.g. prefix "-m" and value "fast" give "-mfast".
     */
    public String emit() {
        if (neverEmits)
            return "";

        if (isSuppressed)
            return "";

        if (value.length() == 0)
            return "";

        // Don't emit the default value?
        if (value.equals(defaultValue.getValue()) && (! emitsWhenDefault))
            return "";

        // Don't emit if the current selection is suppressed.
        Selection selection = getSelection();
        if (selection == null)
            return "";
        if (selection.isSuppressed())
            return "";

        return emissionPrefix + value;
    }

    /**
     * Adds two version gates before the plain emit: this option's own support range and the
     * current selection's support history; an unmatched value yields "" here too.
     */
    public String emit(Version version) {
        if (! isSupported(version))
            return "";

        // Emit the option enum selection if it is supported in this version.
        Selection selection = getSelection();
        if (selection == null)
            return "";
        if (! selection.isSupported(version))
            return "";

        // This call to emit() will ask 'isSuppressed' for us.
        return this.emit();
    }

    /**
     * Stores the raw text first, then tries to repair it, and fires no modifiers. Take visible
     * selections "Fast" and "Slow" with default "Slow". Loading "fast" with
     * ignoresCaseWhileLoading gives "Fast". Loading "medium" with clamping gives the preferred
     * value if it names a visible selection, otherwise "Slow". With clamping off, "medium" stays
     * and emits nothing.
     */
    public void load(String value) {
        this.value = value;

        // If loading a selection that doesn't exist, search _visible_ selections ignoring case.
        if ((getSelection() == null) && (ignoresCaseWhileLoading)) {
            // Only visible selections are searched here, so a hidden selection's text is kept only
            // when it matches exactly.
            for (Selection selection : getVisibleSelections())
                if (selection.getText().equalsIgnoreCase(this.value)) {
                    this.value = selection.getText();
                    return;
                }
        }

        // If the selection still doesn't exist, clamp to the preferred value, the default
        // value or the first visible selection.
        if ((getSelection() == null) && (clampsWhileLoading)) {
            // The preferred and default values are accepted only when non-empty and equal to some
            // visible selection's text.
            if (! "".equals(preferredValue.getValue())) {
                for (Selection selection : getVisibleSelections())
                    if (selection.getText().equals(preferredValue.getValue())) {
                        this.value = preferredValue.getValue();
                        return;
                    }
            }

            if (! "".equals(defaultValue.getValue())) {
                for (Selection selection : getVisibleSelections())
                    if (selection.getText().equals(defaultValue.getValue())) {
                        this.value = defaultValue.getValue();
                        return;
                    }
            }

            // Last resort is the first visible selection; with none visible, the value stays
            // unmatched.
            if (getVisibleSelections().size() > 0)
                this.value = getVisibleSelections().get(0).getText();
        }
    }

    public Pair<String, String> store() {
        return new Pair<String, String>(id, value);
    }

    public String getValue() {
        return value;
    }

    public String getValueAsString() {
        return value;
    }

    /**
     * Exact, case-sensitive match on text; when texts repeat, the first match wins.
     */
    public Selection getSelection() {
        for (Selection selection : selections)
            if (selection.getText().equals(value))
                return selection;

        return null;
    }

    private Selection getSelectionIgnoreCase() {
        for (Selection selection : selections)
            if (selection.getText().equalsIgnoreCase(value))
                return selection;

        return null;
    }

    /**
     * @return index or -1 if not found
     */
    public int getIndexOfSelection() {
        // Position in the full list, with hidden selections counted.
        int n = 0;
        for (Selection selection : selections) {
            if (selection.getText().equals(value))
                return n;

            n++;
        }
        return -1;
    }

    /**
     * @return index or -1 if not found
     */
    public int getIndexOfVisibleSelection() {
        // n counts only non-hidden selections. For example, with A hidden, B and C visible and
        // value "C", the result is 1. A value naming a hidden selection gives -1.
        int n = 0;
        for (Selection selection : selections) {
            if (selection.isHidden())
                continue;

            if (selection.getText().equals(value))
                return n;

            n++;
        }
        return -1;
    }

    /**
     * Matches by text, ignoring case when ignoresCase is set, and stores the selection's own
     * spelling, e.g. assign("FAST") with ignoresCase stores "Fast". Hidden selections can still be
     * assigned, and modifiers fire only when a match is found.
     */
    public void assign(String value) {
        // Values without a matching selection are ignored.
        for (Selection selection : selections)
            if ((ignoresCase) ? selection.getText().equalsIgnoreCase(value) : selection.getText().equals(value)) {
                this.value = selection.getText();
                fireModifiers();
                return;
            }
    }

    public boolean hasModifiers() {
        return hasModifiers;
    }

    /**
     * Runs only the modifiers registered under the exact current text; a suppressed option fires
     * none.
     */
    public void fireModifiers() {
        if (isSuppressed)
            return;

        // Don't bother if there aren't any mods for
        // this string (it could be there are none!)
        if (modifiers.containsKey(value))
            for (Modifier modifier : modifiers.get(value))
                modifier.modify();
    }

    /**
     * Pushes the book to every modifier under every key.
     */
    public void setOptionBook(OptionBook optionBook) {
        for (Map.Entry<String, List<Modifier>> entry : modifiers.entrySet())
            for (Modifier modifier : entry.getValue())
                modifier.setOptionBook(optionBook);
    }
}
