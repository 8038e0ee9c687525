/*
 * Holds the options and categories of one configuration and is built in two phases. First,
 * category and option providers are registered. Then actualize, called directly or through
 * createOptionBook on a clone, drains the providers into the categories and options lists, gives
 * every option the book, evaluates templates against runtime properties, resets values and fires
 * modifiers. Option lookups walk the flat options list and act on the first ID match. Values move
 * in and out as Properties through load and store, and setting base properties switches on
 * overriding mode. emit and emitGroup collect text from top-level options only.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.ServiceProviderCloner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * An option book is a container for options.
 * 
 */
public class OptionBook implements OptionValueMap, OptionBookFactory {
	/**
	 * mergeSupportHistory reads this grammar's class loader, so a grammar must be set before that
	 * call.
	 */
	private OptionGrammar grammar = null;

	public OptionGrammar getOptionGrammar() {
		return grammar;
	}
	
	public void setOptionGrammar(OptionGrammar grammar) {
		this.grammar = grammar;
	}
	
	private Version.Factory versionFactory;
	/**
	 * A null argument installs the default factory, so versionFactory stays non-null after
	 * construction.
	 */
	public void setVersionFactory(Version.Factory versionFactory) {
		if (versionFactory == null) {
			this.versionFactory = new Version.Factory.Default();
		}
		else {
			this.versionFactory = versionFactory;
		}
	}

	/**
	 * Drained into categories and then set to null by actualize, so categories can only be added
	 * through providers before actualize.
	 */
	private List<OptionCategoryProvider> optionCategoryProviders;
	public List<OptionCategoryProvider> getOptionCategoryProviders() { return optionCategoryProviders; }
	public void addOptionCategoryProvider(OptionCategoryProvider optionCategoryProvider) {
		optionCategoryProviders.add(optionCategoryProvider);
	}
	
	private List<OptionCategory> categories;
	public void addOptionCategory(OptionCategory newCategory) {
		categories.add(newCategory);
	}
	
	/**
	 * Each pair is (category ID, provider). A non-null category ID replaces the category reference
	 * of every option that provider yields.
	 */
	private List<Pair<String, OptionProvider>> optionProviders;
	public List<Pair<String, OptionProvider>> getOptionProviders() { return optionProviders; }
	public void addOptionProvider(String optionCategoryID, OptionProvider optionProvider) {
		optionProviders.add(new Pair<String, OptionProvider>(optionCategoryID, optionProvider)); 
	}
	
	/**
	 * The full set of options, but not nec. organized into categories yet.
	 */
	private List<Option> options;
	public List<Option> getOptions() { return options; }
	
	/**
	 * These are the options to emit...(sub-option's emissions happen at this top level)
	 */
	private List<Option> topOptions;
	
	public OptionBook() {
		versionFactory = new Version.Factory.Default();
		optionCategoryProviders = new ArrayList<OptionCategoryProvider>();
		categories = new ArrayList<OptionCategory>();
		optionProviders = new ArrayList<Pair<String, OptionProvider>>();
		options = new ArrayList<Option>();
		topOptions = new ArrayList<Option>();
	}

	/**
	 * Works only on a book that has not been actualized, and returns null otherwise. It actualizes
	 * a clone, so this book keeps its providers and can produce further books.
	 */
	public OptionBook createOptionBook(Properties runtimeProps) {
		if (this.runtimeProps != null)
			return null;
		OptionBook clonedOptionBook = clone();
		clonedOptionBook.actualize(runtimeProps);
		return clonedOptionBook;
	}
	
	/**
	 * Categories are cloned before options so that addOption can attach each cloned option to a
	 * cloned category. Options go through addOption, so topOptions and parent links are rebuilt. A
	 * child links to its parent only if the parent comes earlier in options. runtimeProps and
	 * grammar are not carried over.
	 */
	public OptionBook clone() {
		OptionBook clone = new OptionBook();
		
		clone.versionFactory = ServiceProviderCloner.clone(versionFactory);
		
		for (OptionCategoryProvider provider : optionCategoryProviders) {
			clone.optionCategoryProviders.add(provider.clone());
		}
		
		for (OptionCategory category : categories) {
			clone.categories.add(category.clone());
		}
		
		for (Pair<String, OptionProvider> pair : optionProviders) {
			clone.optionProviders.add(new Pair<String, OptionProvider>(pair.first, ServiceProviderCloner.clone(pair.second)));
		}
		
		for (Option option : options) {
			clone.addOption(option.clone());
		}
		
		if (baseProps != null) {
			clone.baseProps = (Properties)baseProps.clone();
		}
		
		return clone;
	}
	
	/**
	 * Seeks the first option having the input ID (note that the ID should be unique....)
	 */
	private Option findOptionWithID(String id) {
		// Null or empty IDs match nothing, so an option with no parent or category reference goes
		// to the top level or gets no category.
		if (id == null)
			return null;
		if ("".equals(id))
			return null;
		for (Option option : options) {
			if (option.getID().equals(id))
				return option;
		}
		return null;
	}

	private OptionCategory findOptionCategoryWithID(String id) {
		if (id == null)
			return null;
		if ("".equals(id))
			return null;
		for (OptionCategory category : categories) {
			if (category.getID().equals(id))
				return category;
		}
		return null;
	}

	
	// Registers an option in the option list, its category, and its parent (or the top-level list).
	public void addOption(Option newOption) {
		// The parent is looked up before the new option is added, so an option whose parent
		// reference equals its own ID cannot become its own parent. A parent or category that is
		// not registered yet leaves the option at the top level or without a category.
		if (newOption == null)
			return;
		Option parentOption = findOptionWithID(newOption.getParentIDRef());
		options.add(newOption);
		OptionCategory category = findOptionCategoryWithID(newOption.getCategoryIDRef());
		if (category != null) {
			category.addOption(newOption);
		}
		if (parentOption != null) {
			parentOption.addOption(newOption);
		}
		else {
			topOptions.add(newOption);
		}
	}
	

	/**
	 * Get the list of categories.  
	 * @return a list of the categories.
	 */
	public List<OptionCategory> getOptionCategories() {
		return categories;
	}
	
	public List<Option> getTopOptions() { return topOptions; }
	
	/**
	 * Calls idref.equals, so idref must be non-null. Returns the first match or null.
	 */
	public Option getOption(String idref) {
		for (Option option : options) {
			if (idref.equals(option.getID())) {
				return option;
			}
		}
		return null;
	}

	/**
	 * This and the following setters change only the first option whose ID matches. An unknown ID
	 * changes nothing.
	 */
	public void hideOption(String idref, boolean isHidden) {
		for (Option option : options) {
			if (option.getID().equals(idref)) {
				option.hide(isHidden);
				break;
			}
		}
	}
	
	public void grayOption(String idref, boolean isGrayed) {
		for (Option option : options) {
			if (option.getID().equals(idref)) {
				option.gray(isGrayed);
				break;
			}
		}
	}
	
	public void suppressOption(String idref, boolean isSuppressed) {
		for (Option option : options) {
			if (option.getID().equals(idref)) {
				option.suppress(isSuppressed);
				break;
			}
		}
	}

	public void assignOption(String idref, boolean value) {
		for (Option option : options) {
			if (option.getID().equals(idref)) {
				option.assign(value);
				break;
			}
		}
	}
	
	public void assignOption(String idref, String value) {
		for (Option option : options) {
			if (option.getID().equals(idref)) {
				option.assign(value);
				break;
			}
		}
	}

	public void fireOptionModifiers(String idref) {
		for (Option option : options) {
			if (option.getID().equals(idref)) {
				option.fireModifiers();
				break;
			}
		}
	}
	
	/**
	 * Returns null both when no option has the ID and when the matching option's accessor returns
	 * null.
	 */
	@Override
	public Boolean getOptionValueAsBoolean(String idref) {
		for (Option option : options) {
			if (option.getID().equals(idref))
				return option.getValueAsBoolean();
		}
		return null;
	}
	
	@Override
	public String getOptionValueAsString(String idref) {
		for (Option option : options) {
			if (option.getID().equals(idref))
				return option.getValueAsString();
		}
		return null;
	}
	
	@Override
	public List<String> getOptionValueAsStringList(String idref) {
		for (Option option : options) {
			if (option.getID().equals(idref))
				return option.getValueAsStringList();
		}
		return null;
	}
	
	/**
	 * A null or empty version string gives a null version, under which every option is supported.
	 * Only top-level options emit, and each non-empty result is kept as an (option ID, text) pair
	 * in list order.
	 */
	public List<Pair<String, String>> emit(String versionString) {
		List<Pair<String, String>> emissions = new ArrayList<Pair<String, String>>();
		Version version = null;
		if (versionString != null && versionString.length() > 0)
			version = versionFactory.create(versionString);
		for (Option option : topOptions) {
			String emission = option.emit(version);
			if (emission.length() > 0)
				emissions.add(new Pair<String, String>(option.id, emission));
		}
		return emissions;
	}
	
	/**
	 * Works like emit, but skips top-level options whose group ID differs. Options never assigned
	 * a group match "ungrouped".
	 */
	public List<Pair<String, String>> emitGroup(String groupidref, String versionString) {
		List<Pair<String, String>> emissions = new ArrayList<Pair<String, String>>();
		Version version = null;
		if (versionString != null && versionString.length() > 0)
			version = versionFactory.create(versionString);
		for (Option option : topOptions) {
			if (!option.getGroupID().equals(groupidref))
				continue;
			String emission = option.emit(version);
			if (emission.length() > 0)
				emissions.add(new Pair<String, String>(option.id, emission));
		}
		return emissions;
	}
	
	
	/**
	 * Force settings -- restore defaults.
	 */
	public void hardReset() {
		for (Option option : options) {
			option.hardReset();
		}
	}
	
	/**
	 * Conservative reset.
	 */
	public void softReset() {
		for (Option option : options) {
			option.softReset();
		}
	}
	
	public void fireModifiers() {
		for (Option option : options) {
			option.fireModifiers();
		}
	}
	
	/**
	 * Load an option book from a properties object.
	 * @param props
	 */
	public void load(Properties props) {
		// The hard reset comes first so that options missing from props return to their defaults
		// rather than keeping earlier values. Keys and values are cast to String, so a non-String
		// entry throws ClassCastException. Every option with a matching ID loads the value. In
		// overriding mode each loaded option is also marked overriding. Modifiers fire last so the
		// gray and suppress states follow the loaded values.
		for (Option option : options) {
			option.hardReset();
		}
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			String idref = (String)entry.getKey();
			String value = (String)entry.getValue();
			for (Option option : options) {
				if (option.getID().equals(idref)) {
					option.load(value);
					
					if (isOverriding()) {
						option.setOverriding(true);
					}
				}
			}
		}
		
		for (Option option : options) {
			option.fireModifiers();
		}
	}
	
	/**
	 * Store the option values into a properties object.
	 * @return the stored option values
	 */
	public Properties store()	{
		// In overriding mode only options that are both overridable and overriding are written,
		// which gives just the values loaded on top of the base. An empty first key means the
		// option has no record.
		Properties props = new Properties();
		for (Option option : options) {
			if (this.isOverriding()) {
				if (!option.isOverridable() || !option.isOverriding())
					continue;
			}
			Pair<String, String> pair = option.store();
			if (pair.first.length() > 0) {
				props.setProperty(pair.first, pair.second);
			}
		}
		return props;
	}
	
	/**
	 * Overriding options...
	 */
	private Properties baseProps = null;
	
	/**
	 * Overriding mode is on whenever base properties are set, even if they are empty.
	 */
	public boolean isOverriding() { return baseProps != null; }
	
	public void setBaseProperties(Properties baseProps) {
		this.baseProps = baseProps;
	}

	private Properties runtimeProps;
	
	/**
	 * Runs once: afterwards both provider lists are null and runtimeProps is non-null, which makes
	 * createOptionBook refuse. A null argument becomes empty Properties. Categories are collected
	 * before options so that addOption can attach each option to its category.
	 */
	public void actualize(Properties runtimeProps) {
		this.runtimeProps = runtimeProps;
		
		if (this.runtimeProps == null)
			this.runtimeProps = new Properties();

		for (OptionCategoryProvider provider : optionCategoryProviders) {
			for (OptionCategory optionCategory : provider.getOptionCategories()) {
				addOptionCategory(optionCategory);
			}
		}
		optionCategoryProviders.clear();
		optionCategoryProviders = null;
		
		for (Pair<String, OptionProvider> pair : optionProviders) {
			
			String categoryID = pair.first;
			OptionProvider provider = pair.second;
			
			provider.setRuntimeProperties(this.runtimeProps);
			
			for (Option option : provider.getOptions()) {
				
				if (categoryID != null) {
					option.setCategoryIDRef(categoryID);
				}
				
				this.addOption(option);

			}
		}
		
		optionProviders.clear();
		optionProviders = null;
		
		// Every option gets the book before any reset or firing, so modifiers have a book to act
		// on.
		for (Option option : options) {
			option.setOptionBook(this);
		}
		
		for (OptionCategory category : categories) {
			category.actualize(this.runtimeProps);
		}
		
		for (Option option : topOptions) {
			option.actualize(this.runtimeProps);
		}
		
		// Values go to their defaults before modifiers fire, so grayer and suppressor states are
		// computed from default values.
		hardReset();
		fireModifiers();
	}
	
	/**
	 * Parses the stream with DocumentIndex and lets OptionGrammarSupportHistory decode it into
	 * this book, using the grammar's class loader. A grammar must have been set.
	 */
	public void mergeSupportHistory(InputStream supportHistoryStream) throws
	SAXException, IOException, ParserConfigurationException {
		
		OptionGrammarSupportHistory history = new OptionGrammarSupportHistory();
		history.setClassLoader(getOptionGrammar().getClassLoader());
		
		// Load the xml support history file
		Document supportHistoryDoc = DocumentIndex.openDoc(supportHistoryStream, false);
		
		// Merge the loaded version data into this optionbook
		history.decode(supportHistoryDoc, this);
	}
}
