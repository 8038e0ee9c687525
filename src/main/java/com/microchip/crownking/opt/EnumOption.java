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

/**
 * <p>Represents an enumerated, type of option that models a many-to-one relationship between an option's nominal value and its programmed value. The
 * user facing value represents a choice the user makes from a selection of options. This user selection has a 1:1 relationsip with the value that
 * gets programmed into the part.</p>
 * 
 * <p>In a PIC device configuration registers, an enumerated option is represented by a field with two or more mutually exclusive options within the
 * configuration register that is expressed by means of the bitmask. Typically, the bitmask for such an option will possess more than one bit and 
 * only one combination of these bits will be valid.</p>
 * 
 * <p>The purpose of EnumOption is to provide this many-to-one user interface option. In otherwords, it is a way for users to select from a list of
 * choices wherein some choices are synonyms (aliases).</p> 
 */
public class EnumOption extends Option {

	/**
	 * <p>Represents a selectable choice in list associated with the option.</p>  
	 */
	public static class Selection implements EnumOptionSelectionProvider {
		
		@Deprecated
		public interface Provider extends EnumOptionSelectionProvider {}

		/**
		 * The unique, human readable ID for this selection. This avoids having to track selections by index.
		 */
		protected String id;
		
		/**
		 * The actual text which must match the programmed value.
		 */
		protected String text;

		/**
		 * The name presented by the UI when selection is current.
		 */
		protected String name;

		/**
		 * A list of version pairs that individually represent an interval over which the selection is valid. This represents all previously supported
		 * pairs from least to greated until and if the selection is no longer supported. 
		 */
		protected List<Pair<Version,Version>> supportHistory = new ArrayList<Pair<Version, Version>>();

		/**
		 * The description presented by the UI when selection is current.
		 */
		protected DynamicString desc = new DynamicString();

		/**
		 * user defined font face for coloring display
		 */
		protected String fontFace;
		
		/**
		 * Indicates the associated selection is not accesible via the UI to any user.
		 */
		protected boolean isHidden = false;
		
		/**
		 * Just like isHidden, but selection will never be emitted regardless of the state of the option as a whole.
		 */
		protected boolean isSuppressed = false;
		
		/**
		 * Defines an antecedent that determines how the isHidden state behaves at reset. 
		 */
		protected DynamicBoolean isHiddenOnResetAntecedent = new DynamicBoolean();

		/**
		 * If dynamic antecedent is true then this is the value which will be applied to isHidden.
		 */
		protected Boolean isHiddenOnResetConsequent;

		/**
		 * Defines an antecedent that determines how the isSuppressed state behaves at reset.
		 */
		protected DynamicBoolean isSuppressedOnResetAntecedent = new DynamicBoolean();

		/**
		 * If dynamic antecedent is true then this is the value which will be applied to isSuppressed.
		 */
		protected Boolean isSuppressedOnResetConsequent;
		
		@Override
		public Selection clone() {
			// The description is copied as its template, so the clone's evaluated text is empty
			// until it is actualized again. The constructor also replaces an empty name with the
			// text.
			Selection clone = new Selection ( id, text, name, desc.getTemplate() );
			for ( Pair<Version, Version> range : supportHistory ) {
				clone.supportHistory.add ( range.clone() );
			}
			clone.fontFace = fontFace;
			clone.isHidden = isHidden;
			clone.isSuppressed = isSuppressed;
			clone.isHiddenOnResetAntecedent = isHiddenOnResetAntecedent.clone();
			clone.isHiddenOnResetConsequent = isHiddenOnResetConsequent;
			clone.isSuppressedOnResetAntecedent = isSuppressedOnResetAntecedent.clone();
			clone.isSuppressedOnResetConsequent = isSuppressedOnResetConsequent;
			return clone;
		}
		
		/**
		 * Creates a Selection object.
		 * 
		 * @param id	 			a user friendly & unique identifier
		 * @param text	 			the value text that will be programmed
		 * @param name 				the user friendly name that will be displayed; the text is used when empty
		 * @param desc				the description template
		 */
		public Selection ( String id, String text, String name, String desc
		) {
			this.id = id;
			this.text = text;
			this.name = name;
			// A null name fails here. An empty name falls back to the programmed text, so the UI
			// always has something to show.
			if ( this.name.length() == 0 ) {
				this.name = this.text;
			}
			this.desc.setTemplate(desc);
		}

		/**
		 * Assigns token substitution values.
		 */
		public void actualize ( Properties contextProps ) {
			desc.evaluate(contextProps);
			isHiddenOnResetAntecedent.evaluate(contextProps);
			isSuppressedOnResetAntecedent.evaluate(contextProps);

			// These calls overwrite any earlier hide() or suppress() on every actualize, so states
			// set by hand before actualize are lost.
			hide(isHiddenOnResetAntecedent.getConditionalValue(isHiddenOnResetConsequent));
			suppress(isSuppressedOnResetAntecedent.getConditionalValue(isSuppressedOnResetConsequent));
		}		
		
		// gets the user friendly, unique identifier
		public String getID() {
			return id;
		}
		
		// gets the text that will be programmed 
		public String getText() {
			return text;
		}
		
		/**
		 * Gets a list of version pairs that indicate the ranges where this selection is supported.
		 * 
		 * @return	list of supported version intervals
		 */
		public List<Pair<Version,Version>> getSupportHistory() {
			return supportHistory;
		}

		/**
		 * Sets a list of version pairs that indicate the ranges where this selection is supported.
		 * 
		 * @param history 	a list of valid interval pairs
		 */
		public void setSupportHistory( List<Pair<Version,Version>> history ) {
			// The caller's list is kept as given, so later changes to it change this selection's
			// support.
			supportHistory = history;
		}

		/**
		 * Determines if this selection is supported on a particular version.
		 * @param version A hardware version where support is checked
		 * @return True if this selection is supported, else false.
		 */
		public boolean isSupported ( Version version ) {
			// A null version means the hardware is unversioned, so every selection counts as
			// supported.
			if ( version == null ) {
				return true; // non versioned so return true
			}
			return version.isInRangeList(supportHistory); 
		}
		
		/**
		 * <p>Determines the interval over which this selection is unsupported. A pair of nulls is returned when the
		 * specified version is supported.</p>
		 * 
		 * @param version	A hardware version where support is checked
		 * @return 			A pair representing the unsupported interval. 
		 */
		public Pair<Version,Version> getUnsupportedInterval ( Version version ) {
			// Unlike isSupported, this needs a non-null version.
			if ( version.isInRangeList( supportHistory ) ) {
				return new Pair<Version,Version> ( null, null );
			}
			return version.getInterval(supportHistory);
		}

		// gets the name
		public String getName() {
			return name;
		}

		// sets the name
		public void setName ( String name ) {
			this.name = name;
		}

		public String getDesc() {
			return desc.getValue();
		}
		
		public void setDesc ( String desc ) {
			this.desc.setTemplate(desc);
		}

		// gets the font
		public String getFontFace() {
			return fontFace;
		}

		// sets the font
		public void setFontFace ( String fontFace ) {
			this.fontFace = fontFace;
		}

		/**
		 * <p>Determines if the selection is hidden.</p>
		 * 
		 * @return	true when selection is hidden.
		 */
		public boolean isHidden() {
			return isHidden;
		}

		/**
		 * <p>Returns a boolean value indicating if the selection is suppressed.</p>
		 * 
		 * <p>
		 * A suppressed selection is never emitted, even when it is the option's current value.
		 * </p>
		 *  
		 * @return true if selection is suppressed otherwise false.
		 */
		public boolean isSuppressed() {
			return isSuppressed;
		}

		// Sets/clears the hidden state of the option
		public void hide ( boolean isHidden ) {
			this.isHidden = isHidden;
		}

		// Sets/clears if the option is forced to be suppressed
		public void suppress ( boolean isSuppressed ) {
			this.isSuppressed = isSuppressed;
		}

		public void setIsHiddenOnReset(String antecedent, Boolean consequent) {
			isHiddenOnResetAntecedent.setTemplate(antecedent);
			isHiddenOnResetConsequent = consequent;
		}
		
		public void setIsHiddenOnReset(Pair<String, Boolean> p) {
			setIsHiddenOnReset(p.first, p.second);
		}

		public void setIsSuppressedOnReset(String antecedent, Boolean consequent) {
			isSuppressedOnResetAntecedent.setTemplate(antecedent);
			isSuppressedOnResetConsequent = consequent;
		}
		
		public void setIsSuppressedOnReset(Pair<String, Boolean> p) {
			setIsSuppressedOnReset(p.first, p.second);
		}

		/**
		 * Returns true if the selection is neither suppressed nor hidden.
		 * @return True if the selection is neither suppressed nor hidden, otherwise false. 
		 */
		public boolean isMutable() {
			return !isSuppressed && !isHidden;
		}

		/**
		 * The list holds a copy, not this instance. An option that actualizes this selection as a
		 * provider therefore stores and evaluates the copy.
		 */
		@Override
		public List<Selection> getSelections() {
			Selection clone = clone();
			List<Selection> ret = new ArrayList<Selection>();
			ret.add(clone);
			return ret;
		}

	}
	
	/**
	 * <p>An Assigner exists within an option's modifier list and assigns a text value to the referenced option.</p> 
	 */
	public static class Assigner extends Modifier {

		/**
		 * The text value that this modifier will assign to the other option.
		 */
		protected String text;
		
		public Assigner() {			
		}
		@Override
		public Assigner clone() {
			// The book is not copied. The clone stays unbound until the owning option's
			// setOptionBook is called.
			Assigner clone = new Assigner();
			clone.idref = idref;
			clone.text = text;
			return clone;			
		}
		
		/**
		 * @return the text
		 */
		public String getValue() {
			return text;
		}

		/**
		 * @param text the text to set
		 */
		public void setValue(String text) {
			this.text = text;
		}
		
		/**
		 * Constructor for Assigner
		 * @param book The owning option book.
		 * @param idref	The literal ID of the option.
		 * @param text	The text that will be applied to the referenced option.
		 */
		public Assigner(OptionBook book, String idref, String text) {
			super(book, idref);
			this.text = text;
		}
		
		/**
		 * Peforms the action assigning the value to the referenced option's text. 
		 */
		@Override
		public void modify () {
			book.assignOption(idref, text);
		}
	}
	

	/** 
	 * The default value. This is what the SoftReset command will restore the option to.  
	 */
	protected DynamicString defaultValue = new DynamicString();
	
	/** 
	 * The value to use when doing a HardReset. 
	 */
	protected DynamicString preferredValue = new DynamicString();
	
	/** 
	 * The current value selected by the user. 
	 */
	protected String value = "";

	/** 
	 * The string that is prefixed to the emitted value. 
	 */
	protected DynamicString emissionPrefix = new DynamicString();
	
	/**
	 * Determines whether the option is emitted if its current value equals its
	 * default value.
	 */
	protected boolean emitsWhenDefault;

	/**
	 * Indicates the option should never be emitted, regardless of the
	 * state of the option.
	 */
	protected boolean neverEmits;

	/** 
	 * Indicates whether or not a load operation will ignore the case of
	 * the value.
	 */
	protected boolean ignoresCaseWhileLoading;
	
	/** 
	 * Indicates whether or not this option ignores the case of its values.
	 * Value comparisons will ignore case when this is set to true.
	 */
	protected boolean ignoresCase;

	/** 
	 * Indicates whether or not a load operation clamps the value to a safe visible selection.
	 */
	protected boolean clampsWhileLoading;
	
	//*************************
	// Select field properties
	//*************************
	
	/** 
	 * The providers of the drop-down selections for a option. 
	 */
	protected List<EnumOptionSelectionProvider> selectionProviders;
	
	/**
	 * This is the working list. Selections from providers are moved into it during actualize.
	 */
	protected List<Selection> selections;

	/**
	 * Map of possible modifiers to execute when value is re-assigned. It is a collection of a collection
	 * because some Selections may have more than one modifier associated with it. Each Modifier is associated with
	 * a Map entry key.
	 */
	protected Map<String, List<Modifier>> modifiers;
	
	/**
	 * Set by addModifier and never cleared.
	 */
	protected boolean hasModifiers = false;
	
	protected void cloneMembers( EnumOption clone ) {
		
		super.cloneMembers(clone);
		
		clone.value = value;
		clone.ignoresCaseWhileLoading = ignoresCaseWhileLoading;
		clone.ignoresCase = ignoresCase;
		clone.clampsWhileLoading = clampsWhileLoading;
		
		// This relies on the clone's constructor having created empty collections. Entries are
		// appended as deep copies, so the clone never shares a selection or modifier with this
		// option.
		for ( EnumOptionSelectionProvider provider : selectionProviders ) {
			clone.selectionProviders.add( ServiceProviderCloner.clone(provider) );
		}
		for ( Selection s : selections ) {
			clone.selections.add(s.clone());
		}
		for ( Map.Entry<String, List<Modifier>> entry : modifiers.entrySet() ) {
			clone.modifiers.put(entry.getKey(), new ArrayList<Modifier> ());
			for ( Modifier m : entry.getValue() ) {
				clone.modifiers.get(entry.getKey()).add(ServiceProviderCloner.clone(m));
			}
		}
		clone.hasModifiers = hasModifiers;
	}
	
	@Override
	public EnumOption clone() {
		// Only templates are passed, so the clone's dynamic strings need actualize before their
		// values are valid. The current value is copied as is in cloneMembers.
		EnumOption clone = new EnumOption ( id, name.getTemplate(), desc.getTemplate(), defaultValue.getTemplate(), preferredValue.getTemplate(), emissionPrefix.getTemplate(), emitsWhenDefault, neverEmits );
		cloneMembers(clone);
		return clone;
	}

	@Override
	public String toString() {
		return "EnumOption";
	}

	/**
	 * Constructs an EnumOption object.
	 * 
	 * @param id 					ID for the option.
	 * @param name					Name of the option. This is a human-readable string that is displayed to the user.
	 * @param desc					Longer description of the option.
	 * 
	 * @param defaultValue			Default value of option. This string will be appended to emissionPrefix.
	 * @param preferredValue		A preferred default value for the option.
	 * @param emissionPrefix		String prefixed to emitted values.
	 * @param emitsWhenDefault		True if option emits on default values.
	 * @param neverEmits			This is an override flag that when set to true will always force the emit function to return
	 * 								an empty string, essentially suppressing the option.
	 */
	public EnumOption ( String id, String name, String desc, String defaultValue, String preferredValue, String emissionPrefix, boolean emitsWhenDefault, boolean neverEmits
	) {		
		super ( id, name, desc );
		this.defaultValue.setTemplate(defaultValue);
		this.preferredValue.setTemplate(preferredValue);
		this.emissionPrefix.setTemplate(emissionPrefix);
		this.emitsWhenDefault = emitsWhenDefault;
		this.neverEmits = neverEmits;
		ignoresCaseWhileLoading = false;
		ignoresCase = false;
		clampsWhileLoading = true;
		selectionProviders = new ArrayList<EnumOptionSelectionProvider>();
		selections = new ArrayList<Selection>();
		// The TreeMap keeps the keys sorted, so actualize and setOptionBook visit the modifier
		// lists in key order, not in the order they were added.
		modifiers = new TreeMap<String, List<Modifier>>();
	}

	/**
	 * Sets a flag indicating whether or not the option should ignore case during a load operation.
	 * When set, a loaded value that matches no selection is matched against the visible selections
	 * ignoring case.
	 *  
	 * @param ignoresCaseWhileLoading
	 */
	public void setIgnoresCaseWhileLoading(boolean ignoresCaseWhileLoading) {
		this.ignoresCaseWhileLoading = ignoresCaseWhileLoading;
	}

	/**
	 * Sets a flag indicating whether or the option ignores case when assigning and loading values.
	 * 
	 * @param ignoresCase
	 */
	public void setIgnoresCase(boolean ignoresCase) {
		// This also sets the load flag. Calling setIgnoresCaseWhileLoading afterwards changes only
		// loading, not assign.
		this.ignoresCaseWhileLoading = ignoresCase;
		this.ignoresCase = ignoresCase;
	}

	/**
	 * Sets whether a loaded option value should be clamped to a safe visible selection when it matches no selection,
	 * or when it matches a hidden selection of a grayed option.
	 * 
	 * @param clampsWhileLoading
	 */
	public void setClampsWhileLoading(boolean clampsWhileLoading) {
		this.clampsWhileLoading = clampsWhileLoading;
	}

	// override to resolve substitutions
	@Override
	public void actualize ( Properties contextProps ) {

		super.actualize(contextProps);

		defaultValue.evaluate(contextProps);
		preferredValue.evaluate(contextProps);
		emissionPrefix.evaluate(contextProps);
		desc.evaluate(contextProps);

		// evaluate templates.

		for (EnumOptionSelectionProvider provider : selectionProviders ) {
			
			// Provider selections are appended and evaluated, then the providers are dropped, so a
			// second actualize neither duplicates nor re-evaluates them. Selections added through
			// addSelection are not actualized here.
			for ( Selection s : provider.getSelections() ) {
				selections.add(s);
				s.actualize(contextProps);
			}
		}
		selectionProviders.clear();

		for ( Map.Entry<String, List<Modifier>> entry : modifiers.entrySet() ) {
			for ( Modifier modifier : entry.getValue() ) {
				modifier.setRuntimeProperties(contextProps);
			}
		}
	}
	
	public List<EnumOptionSelectionProvider> getSelectionProviders() {
		return selectionProviders;
	}
	
	/**
	 * Adds a service provider.
	 * @param provider
	 */
	public void addSelectionProvider ( EnumOptionSelectionProvider provider ) {
		selectionProviders.add(provider);
	}

	/**
	 * Adds a selection.
	 * @param selection
	 */
	public void addSelection ( Selection selection ) {
		selections.add(selection);
	}
	
	public List<Selection> getSelections() {
		return selections;
	}

	/**
	 * A new list is built on each call. The hidden state here is whatever the last actualize or
	 * hide left.
	 */
	public List<Selection> getVisibleSelections() {
		List<Selection> visibleSelections = new ArrayList<Selection>();
		for ( Selection selection : selections ) {
			if ( !selection.isHidden() ) {
				visibleSelections.add(selection);
			}
		}
		return visibleSelections;
	}
	
	/**
	 * Adds an OptionModifier object to the list of modifiers belonging to the specified selection. When the user selects a value, all associated
	 * modifiers will be fired. The order for firing is the order they are added.
	 * 
	 * @param id		Text of the selection from whose list we add the new modifier. 
	 * @param modifier	The object that will modify an associated Option.
	 */
	public void addModifier( String id, Modifier modifier ) {
		// The key must equal a selection's text exactly, because fireModifiers looks it up by the
		// current value.
		if ( !modifiers.containsKey(id) ) {
			modifiers.put(id, new ArrayList<Modifier> ());
		}
		modifiers.get(id).add(modifier);
		hasModifiers = true;
	}

	// Puts options back to intended state. 
	@Override
	public void hardReset () {
		// Neither reset fires modifiers or checks that the restored value matches a selection.
		super.reset();
		this.value = preferredValue.getValue();		
	}
	
	// Puts options back to intended state. 
	@Override
	public void softReset () {
		super.reset();
		this.value = defaultValue.getValue();
	}

	// Returns the literal command-line string text.
	@Override
	public String emit () {

		// The checks run in this order: never-emits, option suppressed, empty value, default
		// value, unknown selection, selection suppressed. An empty value emits nothing even when
		// emitsWhenDefault is set.
		if ( neverEmits ) return "";

		if ( isSuppressed ) return "";

		if ( value.length() == 0 ) return "";

		// Don't emit if value equals default (if flag is false)
		if ( value.equals(defaultValue.getValue()) && !emitsWhenDefault ) return "";
		
		Selection selection = getSelection();
		// The lookup is exact and case-sensitive, so a value that names no selection is never
		// emitted.
		if ( selection == null ) {
			return "";
		}
		
		if ( selection.isSuppressed() ) {
			return "";
		}
		
		return emissionPrefix.getValue() + value;
	}
	
	/**
	 * Returns a string containing valid emission text.
	 * 
	 * @param version	An Version specifying current hardware version
	 * @return String - The emittable text for an Option.
	 */
	@Override
	public String emit ( Version version ) {
		
		// The option and the selection must both be supported on the version before the ordinary
		// emit rules apply.
		if ( !isSupported(version) ) {
			return "";
		}
		
		Selection selection = getSelection();
		if ( selection == null ) {
			return "";
		}
		if ( !selection.isSupported(version)) {
			return "";
		}
		
		return emit();
	}

	@Override
	public void load ( String value ) {
		// The raw stored value is kept first, because both correction steps below find it through
		// getSelection.
		this.value = value;	// set to stored value

		// If value case didn't match, but should have, then adjust it to a valid
		// selection according to its case.
		if ( valueShouldBeUpdatedCaseInsensitive() ) {
			// This runs only when there is no exact match. If no visible selection matches
			// ignoring case, the value stays as loaded and may then be clamped.
			updateCaseInsensitiveValue();
		}
		
		// If no followable selection state could be deduced and the clamping mechanism is enabled, then find a safe default.
		if ( valueIsNullAndShouldBeUpdated() ||
			 valueIsNotSupportedAndUserCannotChangeIt() ) {
			// Loading never fires modifiers, even when the value is replaced.
			updateToSafeValue();
		}
	}

	private boolean valueShouldBeUpdatedCaseInsensitive() {
		return getSelection() == null && ignoresCaseWhileLoading;
	}

	/**
	 * Replaces the current value with the text of the first visible Selection that
	 * matches it ignoring case.
	 */
	private void updateCaseInsensitiveValue() {
		for ( Selection selection : getVisibleSelections() ) {
			if ( selection.getText().equalsIgnoreCase(value) ) {
				value = selection.getText();
				return;
			}
		}
	}

	private boolean valueIsNullAndShouldBeUpdated() {
		return getSelection() == null && clampsWhileLoading;
	}

	private boolean valueIsNotSupportedAndUserCannotChangeIt() {
		// A hidden selection on a grayed option cannot be changed by the user, so it is clamped
		// like an unknown value.
		return getSelection() != null && getSelection().isHidden() && isGrayed() && clampsWhileLoading;
	}

	private void updateToSafeValue() {
		// The fallbacks are tried in order: the preferred value, then the default, then the first
		// visible selection. Each of the first two is used only if it is a visible selection's
		// text. For example, with a hidden preferred "X" and a visible default "Y", the value
		// becomes "Y". With no visible selections, the value is left unchanged.
		if ( !"".equals(preferredValue.getValue()) ) {
			for ( Selection selection : getVisibleSelections() ) {
				if ( selection.getText().equals(preferredValue.getValue()) ) {
					value = preferredValue.getValue();
					return;
				}
			}
		}
		
		if ( !"".equals(defaultValue.getValue()) ) {
			for ( Selection selection : getVisibleSelections() ) {
				if ( selection.getText().equals(defaultValue.getValue()) ) {
					value = defaultValue.getValue();
					return;
				}
			}
		}
		
		if ( getVisibleSelections().size() > 0 ) {
			value = getVisibleSelections().get(0).getText();		// just pick one
		}
	}

	@Override
	public Pair<String,String> store () {
		return new Pair<String, String> ( this.id, value );
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getValueAsString() {
		return value;
	}

	public Selection getSelection() {
		// The match is exact and case-sensitive. If two selections share a text, the first one
		// wins.
		for ( Selection selection : selections ) {
			if ( selection.getText().equals(value) ) {
				return selection;
			}
		}
		return null;
	}

	private Selection getSelectionIgnoreCase() {
		for (Selection selection : selections)
			if (selection.getText().equalsIgnoreCase(value))
				return selection;

		return null;
	}
	
	/**
	 * Returns the index of this EnumOption object's selected value within the list of choices.
	 * @return The index of the value or -1 if the current value does not exist in the available choices.
	 */
	public int getIndexOfSelection() {
		int i = 0;
		for ( Selection selection : selections ) {
			if ( selection.getText().equals(value) ) {
				break;
			}
			i++;
		}
		// When nothing matches, i ends at the list size. With 3 selections and no match, i is 3
		// and -1 is returned.
		return i == selections.size() ? -1 : i;
	}
	
	/**
	 * Returns the index of this EnumOption object's selected value within the list of visible choices.
	 * @return The index of the value or -1 if the current value does not exist in the visible choices.
	 */
	public int getIndexOfVisibleSelection() {
		int i = 0;
		for ( Selection selection : selections ) {
			// Hidden selections are skipped without counting, so the index is among visible ones
			// only. For [A hidden, B, C] with value "C", the result is 1.
			if ( selection.isHidden() ) continue;
			if ( selection.getText().equals(value) ) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Assigns a new string value to the option.
	 * @param value
	 */
	@Override
	public void assign ( String value ) {
		for ( Selection selection : selections ) {
			// The selection's own text is stored, which normalises case when ignoresCase is set.
			// With no match, the value and modifiers are left untouched. With a match, modifiers
			// fire even if the value did not change.
			if ( ( ignoresCase && selection.getText().equalsIgnoreCase(value) ) || selection.getText().equals(value) ) {
				this.value = selection.getText();
				fireModifiers();
				break;
			}
		}
	}
	
	@Override
	public boolean hasModifiers() {
		return hasModifiers;
	}
	
	// fires off all Modifiers which are mapped to the Selection associated with current value.
	@Override
	public void fireModifiers() {
		// A suppressed option fires nothing. Otherwise only the list keyed by the exact current
		// value runs, in the order the modifiers were added.
		if ( this.isSuppressed ) {
			return;
		}
		if ( modifiers.containsKey(value) ) {
			for ( Modifier modifier : modifiers.get(value) ) {
				modifier.modify();
			}
		}
	}

	// inherit docs
	@Override
	public void setOptionBook ( OptionBook owner ) {
		// Only the modifiers are rebound to the new owner.
		for ( 
			Map.Entry<String, List<Modifier>> entry : modifiers.entrySet() 
		) {
			for ( Modifier modifier : entry.getValue() ) {
				modifier.setOptionBook(owner);			
			}
		}
	}
}
