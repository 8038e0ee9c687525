/*
 * Defines the abstract base for configurable options and the small helper types that act on them
 * through an OptionBook. Each option holds its identity (ID, name, category, parent, group), a
 * list of supported version ranges, a description template and three visibility flags (hidden,
 * grayed, suppressed). actualize evaluates the description and the three reset antecedent
 * templates against context properties, and reset() then derives the flags from those rules. The
 * nested Modifier subclasses store a target ID and a book, and modify() forwards to the book to
 * gray, suppress or fire the target. Subclasses supply the value behaviour (reset, emit, load,
 * store, clone); the base value accessors and assign methods only log a message.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;
import com.microchip.crownking.opt.util.DynamicBoolean;
import com.microchip.crownking.opt.util.DynamicString;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This is the abstract Option.
 * 
 */

public abstract class Option implements OptionProvider {
	
	/**
	 * Base for an action applied to another option through the book. The target ID and the book
	 * must both be set, either through the setters or through the deprecated constructor, before
	 * modify() runs, because modify() dereferences book. None of the subclasses shown here read
	 * runtimeProps.
	 */
	public static abstract class Modifier {
		protected String idref;
		protected OptionBook book;
		protected Properties runtimeProps;
		
		public Modifier() {
			idref = null;
			book = null;
			runtimeProps = null;
		}
		
		public String getTarget() {
			return idref;
		}
		
		public void setTarget(String idref) {
			this.idref = idref;
		}
		
		public void setOptionBook(OptionBook book) {
			this.book = book;
		}
		
		/**
		 * Each subclass shown here implements this as a single OptionBook call keyed by idref, so
		 * the change reaches only the first option in the book whose ID matches.
		 */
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
	
	/**
	 * Sets the target's grayed flag to isGray through OptionBook.grayOption. An unknown target ID
	 * leaves every option unchanged.
	 */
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
		
		public void modify() {
			book.grayOption(idref, isGray);
		}
		
		@Deprecated
		public Grayer(OptionBook book, String idref, boolean isGray) {
			super(book, idref);
			this.isGray = isGray;
		}
	};
	
	/**
	 * Sets the target's suppressed flag to isSuppressed through OptionBook.suppressOption. An
	 * unknown target ID leaves every option unchanged.
	 */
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
		
		public void modify() {
			book.suppressOption(idref, isSuppressed);
		}
	};
	
	/**
	 * Makes the target option run its own fireModifiers, so modifier effects can chain from one
	 * option to the options that option modifies.
	 */
	public static class ModifierTrigger extends Modifier {
		public ModifierTrigger() {
			super();
		}
		
		public ModifierTrigger(OptionBook book, String idref) {
			super(book,idref);
		}
		
		public void modify() {
			book.fireOptionModifiers(idref);
		}
	};
	
	public static interface Validator {
		/**
		 * Lets a validator see the whole option book.
		 * @param valueMap
		 */
		public void setOptionValueMap(OptionValueMap valueMap);
		
		/**
		 * Is the value valid?
		 * @param value
		 */
		public boolean isValid(String value);
		
		/**
		 * Is the value valid?  (Why?)  What are the possible values?
		 * @param value
		 */
		public Pair<Boolean, String> validate(String value);
		
		public void setRuntimeProperties(Properties runtimeProps);
	};
	
	@Deprecated
	public static interface Provider extends OptionProvider {
		// Intentionally left empty
	}

	/**
	 * cloneMembers - handles the cloning of the data in each subclass. All subclasses should call their
	 * superclass cloneMembers method until reaching Option.cloneMembers, which is the base case of
	 * the recursion back up the class hierarchy.
	 */
	protected void cloneMembers(Option clone) {
		// Copies the shared base state into an already-constructed clone. The id, name and desc
		// fields are not copied here and are left to the subclass clone.
		clone.categoryidref = categoryidref;
		clone.parentidref = parentidref;
		clone.groupID = groupID;
		
		// A fresh list is built with each pair cloned, so adding or removing ranges on the clone
		// leaves the original's list unchanged.
		clone.supportHistory = new ArrayList<Pair<Version,Version>>();
		for (Pair<Version,Version> p : supportHistory)
			clone.supportHistory.add(p.clone());

		clone.fontFace = fontFace;  // String
		
		clone.isHidden = isHidden;
		clone.isGrayed = isGrayed;
		clone.isSuppressed = isSuppressed;
		
		// The antecedents are cloned because each keeps the state produced by evaluate. The
		// consequents are immutable Boolean objects, so sharing the reference is enough.
		clone.isHiddenOnResetAntecedent = isHiddenOnResetAntecedent.clone(); // DynamicBoolean
		clone.isHiddenOnResetConsequent = isHiddenOnResetConsequent; // Boolean
		clone.isGrayedOnResetAntecedent = isGrayedOnResetAntecedent.clone(); // DynamicBoolean
		clone.isGrayedOnResetConsequent = isGrayedOnResetConsequent; // Boolean
		clone.isSuppressedOnResetAntecedent = isSuppressedOnResetAntecedent.clone(); // DynamicBoolean
		clone.isSuppressedOnResetConsequent = isSuppressedOnResetConsequent; // Boolean
		
		clone.isOverridable = isOverridable;
		clone.isOverriding = isOverriding;
	}
	
	public abstract Option clone();

	public abstract String toString();

	protected String id;
	protected String categoryidref;
	protected String parentidref;
	protected String name;
	protected String groupID;
	
	/**
	 * Holds (from, to) version pairs. isSupported and getUnsupportedInterval test a version
	 * against the whole list.
	 */
	protected List<Pair<Version,Version>> supportHistory = new ArrayList<Pair<Version,Version>>();
	
	/**
	 * Stored as a template. getDesc returns the value produced by the last evaluate in actualize,
	 * not the raw template.
	 */
	protected DynamicString desc = new DynamicString();

	protected String fontFace;
	
	protected boolean isHidden = false;
	protected boolean isGrayed = false;
	protected boolean isSuppressed = false;
	
	/**
	 * Each reset rule pairs an antecedent template with an optional consequent. reset() evaluates
	 * each pair with getConditionalValue. The boolean overloads of the setters store the constant
	 * "true" or "false" with a null consequent.
	 */
	protected DynamicBoolean isHiddenOnResetAntecedent = new DynamicBoolean();
	protected Boolean isHiddenOnResetConsequent;
	protected DynamicBoolean isGrayedOnResetAntecedent = new DynamicBoolean();
	protected Boolean isGrayedOnResetConsequent;
	protected DynamicBoolean isSuppressedOnResetAntecedent = new DynamicBoolean();
	protected Boolean isSuppressedOnResetConsequent;

	/**
	 * isOverridable gates isOverriding: while it is false, isOverriding() reports false and
	 * setOverriding is ignored. OptionBook.store relies on both flags in overriding mode.
	 */
	protected boolean isOverridable = true;
	protected boolean isOverriding = false;
	
	/**
	 * The name must not be null, since its length is read. An empty name falls back to the ID, so
	 * Option("opt1", "", d) is named "opt1". groupID starts as "ungrouped", which is the value
	 * OptionBook.emitGroup compares against.
	 */
	public Option(String id, String name, String desc) {
		this.id = id;
		groupID = "ungrouped";
		this.name = name;
		if (this.name.length() == 0)
			this.name = this.id;
		this.desc.setTemplate(desc);
	}
	
	/**
	 * Resolves the description and the three reset antecedents against the context properties.
	 * OptionBook.actualize calls this on top-level options before hardReset, so reset() sees
	 * evaluated rules.
	 */
	public void actualize(Properties contextProps) {
		desc.evaluate(contextProps);
		isHiddenOnResetAntecedent.evaluate(contextProps);
		isGrayedOnResetAntecedent.evaluate(contextProps);
		isSuppressedOnResetAntecedent.evaluate(contextProps);
	}
	
	public String getID() { return id; }
	public void setID(String id) { this.id = id; }

	public String getGroupID() { return groupID; }
	public void setGroupID(String groupID) { this.groupID = groupID; }

	public List<Pair<Version,Version>> getSupportHistory() { return supportHistory; }
	public void setSupportHistory(List<Pair<Version,Version>> supportHistory) { this.supportHistory = supportHistory; }
	
	@Deprecated
	public Version getFromVersion() { return null; }
	
	@Deprecated
	public Version getToVersion() { return null; }

	@Deprecated
	public void setFromVersion(Version fromVersion) { return; }

	@Deprecated
	public void setToVersion(Version toVersion) { return; }
	
	@Deprecated
	public boolean notSupportedYet(Version version) { return false; }
	@Deprecated
	public boolean noLongerSupported(Version version) { return false; }
	
	/**
	 * A null version means there is no version constraint, so every option counts as supported.
	 * OptionBook.emit passes null when its version string is null or empty.
	 */
	public boolean isSupported(Version version) {
		if (version == null)
			return true;
		return version.isInRangeList(supportHistory);
	}
	
	/**
	 * Returns (null, null) when the version lies inside the support history and otherwise
	 * delegates to Version.getInterval. The version is dereferenced at once, so it must be
	 * non-null.
	 */
	public Pair<Version, Version> getUnsupportedInterval(Version version) {
		if (version.isInRangeList(supportHistory))
			return new Pair<Version, Version>(null, null);
		return version.getInterval(supportHistory);
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getDesc() { return desc.getValue(); }
	public void setDesc(String desc) { this.desc.setTemplate(desc); }
	
	public String getCategoryIDRef() { return categoryidref; }
	public void setCategoryIDRef(String idref) { this.categoryidref = idref; }
	
	public String getParentIDRef() { return parentidref; }
	public void setParentIDRef(String idref) { this.parentidref = idref; }
	
	public String getFontFace() { return fontFace; }
	public void setFontFace(String fontFace) { this.fontFace = fontFace; }
		
	public boolean isHidden() { return isHidden; }
	public boolean isGrayed() { return isGrayed; }
	public boolean isSuppressed() { return isSuppressed; }

	public void hide(boolean isHidden) { this.isHidden = isHidden; }
	public void gray(boolean isGrayed) { this.isGrayed = isGrayed; }
	public void suppress(boolean isSuppressed) { this.isSuppressed = isSuppressed; }
	
	public void setIsHiddenOnReset(String antecedent, Boolean consequent) {
		isHiddenOnResetAntecedent.setTemplate(antecedent);
		isHiddenOnResetConsequent = consequent;
	}
	public void setIsHiddenOnReset(Pair<String, Boolean> pair) {
		setIsHiddenOnReset(pair.first, pair.second);
	}
	/**
	 * Shorthand that installs a constant antecedent with no consequent. The same pattern applies
	 * to the grayed and suppressed variants below.
	 */
	public void setIsHiddenOnReset(boolean isHidden) {
		setIsHiddenOnReset(isHidden ? "true" : "false", null);
	}
	
	public void setIsGrayedOnReset(String antecedent, Boolean consequent) {
		isGrayedOnResetAntecedent.setTemplate(antecedent);
		isGrayedOnResetConsequent = consequent;
	}
	public void setIsGrayedOnReset(Pair<String, Boolean> pair) {
		setIsGrayedOnReset(pair.first, pair.second);
	}
	public void setIsGrayedOnReset(boolean isGrayed) {
		setIsGrayedOnReset(isGrayed ? "true" : "false", null);
	}
	
	public void setIsSuppressedOnReset(String antecedent, Boolean consequent) {
		isSuppressedOnResetAntecedent.setTemplate(antecedent);
		isSuppressedOnResetConsequent = consequent;
	}
	public void setIsSuppressedOnReset(Pair<String, Boolean> pair) {
		setIsSuppressedOnReset(pair.first, pair.second);
	}
	public void setIsSuppressedOnReset(boolean isSuppressed) {
		setIsSuppressedOnReset(isSuppressed ? "true" : "false", null);
	}

	/**
	 * An option counts as mutable only while none of the three flags is set. For example, a grayed
	 * but visible option is not mutable.
	 */
	public boolean isMutable() {
		return !(isSuppressed || isGrayed || isHidden);
	}
	
	/**
	 * Recomputes all three flags from their reset rules. It only gives meaningful results after
	 * actualize has evaluated the antecedents.
	 */
	protected void reset() {
		isHidden = isHiddenOnResetAntecedent.getConditionalValue(isHiddenOnResetConsequent);
		isGrayed = isGrayedOnResetAntecedent.getConditionalValue(isGrayedOnResetConsequent);
		isSuppressed = isSuppressedOnResetAntecedent.getConditionalValue(isSuppressedOnResetConsequent);
	}
	
	public abstract void hardReset(); // Reset to default value
	public abstract void softReset(); // Reset to previous value
	
	public abstract String emit(); // VALID Pragma statements here...
	/**
	 * An unsupported version yields the empty string, which OptionBook.emit and emitGroup treat as
	 * producing no emission.
	 */
	public String emit(Version version) {
		if (!isSupported(version))
			return "";
		return emit();
	}
	
	public abstract void load(String store);
	public abstract Pair<String, String> store(); // pair.first.length() == 0 ==> no record
	
	/**
	 * The base accessors log at level -1 through Stream and return null. OptionBook's
	 * getOptionValueAs methods pass that null straight to callers, so it cannot be told apart from
	 * an unknown ID.
	 */
	public Boolean getValueAsBoolean() {
		Stream.println(-1, "Can't get a boolean from option '" + id + "'.");
		return null;
	}
	
	public String getValueAsString() {
		Stream.println(-1, "Can't get a string from option '" + id + "'.");
		return null;
	}

	public List<String> getValueAsStringList() {
		Stream.println(-1, "Can't get a string list from option '" + id + "'.");
		return null;
	}

	/**
	 * The base assign methods only log at level -1, and the option's state stays unchanged.
	 */
	public void assign(boolean value) {
		Stream.println(-1, "Can't assign a boolean to option '" + id + "'.");
	}
	
        public void assign(int value) {
                Stream.println(-1, "Can't assign an int to option'" + id + "'.");
        }

	public void assign(String value) {
		Stream.println(-1, "Can't assign a string to option '" + id + "'.");
	}
	
	/**
	 * By default an option has no modifiers and firing does nothing. OptionBook calls
	 * fireModifiers on every option after actualize and after load.
	 */
	public boolean hasModifiers() { return false; }
	public void fireModifiers() {
	}
	
	/**
	 * Provide the option with the book.  
	 * Ignore this method if the option in question doesn't know what to do with it.  
	 * It is assumed that it gets used only by options that set modifiers (grayers, suppressors) on other options.
	 * This method is invoked when the book gets actualized.
	 * @param optionBook
	 */
	public void setOptionBook(OptionBook optionBook) {
	}

	/**
	 * Does nothing here. OptionBook.actualize calls it on each provider before getOptions.
	 */
	public void setRuntimeProperties(Properties contextProps) {
	}
	
	/**
	 * Used as its own OptionProvider, an option yields a one-element list holding a clone. The
	 * book therefore registers a copy, and the provider object stays separate from the book's
	 * options.
	 */
	public List<Option> getOptions() {
		Option newOption = this.clone();
		List<Option> result = new ArrayList<Option>();
		result.add(newOption);
		return result;
	}
	
	/**
	 * OptionBook.addOption calls this on the parent found through parentidref. The base version
	 * logs and drops the child, which still stays in the book's flat option list.
	 */
	public void addOption(Option option) {
		Stream.println(-1, "Can't add sub-options to option '" + id + "'.");
	}

	public boolean isOverridable() { return isOverridable; }
	public void setOverridable(boolean isOverridable) { this.isOverridable = isOverridable; }
	
	/**
	 * Overriding is reported only for overridable options, whatever was stored last.
	 */
	public boolean isOverriding() { 
		if (!isOverridable)
			return false;
		return isOverriding;
	}
	public void setOverriding(boolean isOverriding) { 
		if (!isOverridable)
			return;
		this.isOverriding = isOverriding;
	}
}
