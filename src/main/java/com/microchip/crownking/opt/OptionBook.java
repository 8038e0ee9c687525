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

import org.xml.sax.SAXException;

/**
 * The repository for all the options in an option language instance.
 */
public class OptionBook
        implements OptionValueMap, OptionBookFactory {


    /**
     * Clones share this grammar reference rather than copying it. OptionGrammar.createOptionBook
     * also sets it on each new book.
     */
    private OptionGrammar grammar = null;
    private Version.Factory versionFactory;
    private List<OptionCategoryProvider> optionCategoryProviders;
    private List<OptionCategory> categories;
    private List<Pair<String, OptionProvider>> optionProviders;
    private List<Option> options;
    private List<Option> topOptions;
    private Properties baseProps = null;
    private Properties contextProps;

    /*
     * Option category providers and option providers
     */
    public List<OptionCategoryProvider> getOptionCategoryProviders() {
        return optionCategoryProviders;
    }

    @Override
    public void addOptionCategoryProvider(OptionCategoryProvider optionCategoryProvider) {
        optionCategoryProviders.add(optionCategoryProvider);
    }

    public List<Pair<String, OptionProvider>> getOptionProviders() {
        return optionProviders;
    }

    @Override
    public void addOptionProvider(String optionCategoryID, OptionProvider optionProvider) {
        optionProviders.add(new Pair(optionCategoryID, optionProvider));
    }

    /*
     * The following is the spawner / factory methods:
     */
    @Override
    public OptionBook createOptionBook(Properties contextProps) {
        // Only an unactualized book can spawn others. After actualize() both provider lists are
        // null and clone() would fail on them, so an actualized book returns null.
        if (this.contextProps != null) {
            return null;
        }
        OptionBook newBook = clone();
        newBook.actualize(contextProps);
        return newBook;
    }//createOptionBook()

    /*
     * The obligatory cloner
     */
    @Override
    public OptionBook clone() {

        // contextProps is not copied, so the clone is unactualized and can be actualized with its
        // own context.
        OptionBook clone = new OptionBook();

        /*
         * First, clone things
         */
        clone.grammar = this.grammar;
        clone.versionFactory = ServiceProviderCloner.clone(this.versionFactory);
        for (OptionCategoryProvider o : this.optionCategoryProviders) {
            clone.optionCategoryProviders.add(o.clone());
        }
        // Categories are copied before options so that addOption attaches each cloned option to
        // its cloned category.
        for (OptionCategory o : this.categories) {
            clone.categories.add(o.clone());
        }
        for (Pair<String, OptionProvider> o : this.optionProviders) {
                clone.optionProviders.add(new Pair(o.first, ServiceProviderCloner.clone(o.second)));
        }
        // Re-adding options in their original order keeps each parent ahead of its children. This
        // rebuilds topOptions and the parent links.
        for (Option o : this.options) {
            clone.addOption(o.clone());
        }
        if (this.baseProps != null) {
            clone.baseProps = (Properties) this.baseProps.clone();
        }

        return clone;
    }

    /*
     * Initialize 
     */
    public OptionBook() {
        versionFactory = new Version.Factory.Default();
        optionCategoryProviders = new ArrayList<>();
        categories = new ArrayList<>();
        optionProviders = new ArrayList<>();
        options = new ArrayList<>();
        topOptions = new ArrayList<>();
    }

    /*
     * Option Grammar processor
     */
    public OptionGrammar getOptionGrammar() {
        return grammar;
    }

    public void setOptionGrammar(OptionGrammar grammar) {
        this.grammar = grammar;
    }

    /*
     * Version factory
     */
    public void setVersionFactory(Version.Factory versionFactory) {
        // A null argument falls back to the default factory instead of clearing it.
        if (versionFactory == null) {
            this.versionFactory = new Version.Factory.Default();
        } else {
            this.versionFactory = versionFactory;
        }
    }

    /*
     * Option categories
     */
    public void addOptionCategory(OptionCategory newCategory) {
        categories.add(newCategory);
    }//addOptionCategory

    /*
     * Options 
     */
    public void addOption(Option newOption) {

        if (newOption == null) {
            return;
        }

        // The parent is looked up before this option is added, so an option is never its own
        // parent. A parent registered later is not found, and the option becomes top-level.
        Option parentOption = findOptionWithID(newOption.getParentIDRef());

        options.add(newOption);

        OptionCategory category = findOptionCategoryWithID(newOption.getCategoryIDRef());
        if (category != null) {
            category.addOption(newOption);
        }

        if (parentOption != null) {
            parentOption.addOption(newOption);
        } else {
            topOptions.add(newOption);
        }

    }//addOption()

    private Option findOptionWithID(String id) {

        // Null or empty references mean "none": no parent, or no category.
        if (id == null) {
            return null;
        }

        if ("".equals(id)) {
            return null;
        }

        for (Option o : options) {
            if (o.getID().equals(id)) {
                return o;
            }
        }

        return null;

    }//findOptionWithID()

    private OptionCategory findOptionCategoryWithID(String id) {

        if (id == null) {
            return null;
        }

        if ("".equals(id)) {
            return null;
        }

        for (OptionCategory c : categories) {
            if (c.getID().equals(id)) {
                return c;
            }
        }

        return null;

    }//findOptionCategoryWithID()

    public List<OptionCategory> getOptionCategories() {
        return categories;
    }//getOptionCategories()

    public List<Option> getOptions() {
        return options;
    }//getOptions()

    public List<Option> getTopOptions() {
        return topOptions;
    }

    /**
     * idref is the receiver here, so a null idref throws NullPointerException. The other lookups
     * just find nothing.
     */
    public Option getOption(String idref) {
        for (Option o : options) {
            if (idref.equals(o.getID())) {
                return o;
            }
        }
        return null;
    }

    /*
     * Option manipulation
     */

    public void hideOption(String idref, boolean isHidden) {
        // Only the first option with a matching ID is changed, here and in the manipulation
        // methods below.
        for (Option o : options) {
            if (o.getID().equals(idref)) {
                o.hide(isHidden);
                break;
            }
        }
    }//hideOption()

    public void grayOption(String idref, boolean isGrayed) {
        for (Option o : options) {
            if (o.getID().equals(idref)) {
                o.gray(isGrayed);
                break;
            }
        }
    }//grayOption()

    public void suppressOption(String idref, boolean isSuppressed) {
        for (Option o : options) {
            if (o.getID().equals(idref)) {
                o.suppress(isSuppressed);
                break;
            }
        }
    }//suppressOption()

    public void assignOption(String idref, boolean value) {
        for (Option option : options) {
            if (option.getID().equals(idref)) {
                option.assign(value);
                break;
            }
        }//for
    }//assignOption()

    public void assignOption(String idref, String value) {
        for (Option option : options) {
            if (option.getID().equals(idref)) {
                option.assign(value);
                break;
            }
        }//for
    }//assignOption()

    public void fireOptionModifiers(String idref) {
        for (Option option : options) {
            if (option.getID().equals(idref)) {
                option.fireModifiers();
                break;
            }
        }//for
    }//fireOptionModifiers()

    /*
     * Miscellaneous option-to-getter glue methods.
     */
    @Override
    public Boolean getOptionValueAsBoolean(String idref) {
        for (Option option : options) {
            if (option.getID().equals(idref)) {
                return option.getValueAsBoolean();
            }
        }//for
        return null;
    }//getOptionValueAsBoolean()

    @Override
    public String getOptionValueAsString(String idref) {
        for (Option option : options) {
            if (option.getID().equals(idref)) {
                return option.getValueAsString();
            }
        }//for
        return null;
    }//getOptionValueAsString()

    @Override
    public List<String> getOptionValueAsStringList(String idref) {
        for (Option option : options) {
            if (option.getID().equals(idref)) {
                return option.getValueAsStringList();
            }
        }//for
        return null;
    }//getOptionValueAsStringList()

    /*
     * Emitters
     */
    public List<Pair<String, String>> emit(String versionString) {

        List<Pair<String, String>> emissions = new ArrayList<>();
        Version version = null;
        
        // A null or empty version string passes a null version to each option's emit().
        if (versionString != null && versionString.length() > 0)
            version = versionFactory.create(versionString);

        // Only top-level options are emitted. Empty emissions are left out, and each pair is keyed
        // by the option ID.
        for (Option o : topOptions) {
            String emission = o.emit(version);
            if (emission.length() > 0) {
                emissions.add(new Pair<>(o.id, emission));
            }
        }// for

        return emissions;
    }//emit

    public List<Pair<String, String>> emitGroup(String groupidref, String versionString) {

        List<Pair<String, String>> emissions = new ArrayList<>();
        Version version = null;
        
        if (versionString != null && versionString.length() > 0)
            version = versionFactory.create(versionString);


        for (Option o : topOptions) {
            // Only top-level options whose group ID equals groupidref are emitted.
            if (!o.getGroupID().equals(groupidref)) {
                continue;
            }
            String emission = o.emit(version);
            if (emission.length() > 0) {
                emissions.add(new Pair<>(o.id, emission));
            }
        }// for

        return emissions;
    }//emitGroup

    /*
     * Load and store
     */
    public void hardReset() {
        for (Option o : options) {
            o.hardReset();
        }
    }//hardReset

    public void softReset() {
        for (Option o : options) {
            o.softReset();
        }
    }//softReset

    public void fireModifiers() {
        for (Option o : options) {
            o.fireModifiers();
        }
    }//fireModifiers

    public void load(Properties props) {

        /*
         * TODO Reset the book first. This is a hack:
         * It's actually better once we do this load to load all options at the
         * options-provider-level as needed, then (so as not to break the
         * library model) have this "bulk-load" API go around directly to
         * those options-providers and load them directly.
         */
        for (Option o : options) {
            // Resetting first means options absent from props end at their defaults.
            o.hardReset();
        }

        for (Map.Entry<Object, Object> entry : props.entrySet()) {

            // Keys and values must be Strings, or ClassCastException is thrown. Every option with
            // a matching ID is loaded, not only the first.
            String idref = (String) entry.getKey();
            String value = (String) entry.getValue();

            for (Option o : options) {
                if (o.getID().equals(idref)) {
                    o.load(value);
                    /*
                     * TODO The override flag is set after the load, so any
                     * modifiers that might be fired during the load call
                     * will not know about the override!
                     */
                    if (isOverriding()) {
                        o.setOverriding(true);
                    }
                }
            }//for
        }//for

        // Modifiers fire after all values are loaded, so each sees the complete loaded state.
        for (Option o : options) {
            o.fireModifiers();
        }
    }//load

    public Properties store() {

        Properties props = new Properties();

        for (Option o : options) {
            // When overriding, only overridable options that are marked overriding are stored.
            // Pairs with an empty key are never stored.
            if (isOverriding()) {
                if (!o.isOverridable() || !o.isOverriding()) {
                    continue;
                }
            }
            Pair<String, String> pair = o.store();
            if (pair.first.length() > 0) {
                props.setProperty(pair.first, pair.second);
            }
        }//for

        return props;
    }//store

    /*
     * The book is overriding when base properties have been set.
     */
    public boolean isOverriding() {
        // Even an empty set of base properties makes the book overriding.
        return (baseProps != null);
    }

    /*
     * TODO Set the "isOverriding" flag of each option. Also, we should make all
     * options overridable by default! Set properties only for overridden
     * options. If, for some reason, we don't actually set a property, then
     * the property should be printed out as a comment in the file which
     * contains the base properties. 
     *  
     */
    public void setBaseProperties(Properties baseProps) {
        this.baseProps = baseProps;
    }

    /*
     * This expands properties and provides anything necessary to fully evaluate
     * expressions.
     */
    public void actualize(Properties contextProps) {

        /*
         * Keep the context properties for the entire option book.
         */
        this.contextProps = contextProps;
        // A null argument becomes an empty set, so everything actualized below gets non-null
        // properties.
        if (this.contextProps == null) {
            this.contextProps = new Properties();
        }

        /*
         * First, find out all the option categories and copy them in!
         */
        for (OptionCategoryProvider provider : optionCategoryProviders) {
            // Categories must be in place before options are added, so that addOption can attach
            // each option to its category.
            for (OptionCategory optionCategory : provider.getOptionCategories()) {
                this.addOptionCategory(optionCategory);
            }
        }
        // After this the category-provider list is null: the book cannot be cloned or take more
        // providers.
        optionCategoryProviders.clear();
        optionCategoryProviders = null;

        /*
         * Second, deal with option providers:
         * 1. Set the runtime properties from the context properties.
         * 2. From each provider, get a set of options.
         *      3. Add each option to the option book (and to the top-level
         *         options when it has no parent).
         */
        for (Pair<String, OptionProvider> pair : optionProviders) {

            String categoryID = pair.first;
            OptionProvider provider = pair.second;
            provider.setRuntimeProperties(this.contextProps);

            for (Option option : provider.getOptions()) {

                // A non-null provider category replaces each provided option's own category
                // reference.
                if (categoryID != null) {
                    option.setCategoryIDRef(categoryID);
                }
                this.addOption(option);

            }//for            
        }//for
        optionProviders.clear();
        optionProviders = null;

        /*
         * Now we need to ensure that all option modifiers know _this_ new
         * option book!
         */
        for (Option option : options) {
            option.setOptionBook(this);
        }
        /*
         * Actualize categories and top-level options with the context
         * properties.
         */
        for (OptionCategory category : categories) {
            category.actualize(this.contextProps);
        }
        // Only top-level options are actualized here.
        for (Option option : topOptions) {
            option.actualize(this.contextProps);
        }

        // Defaults are restored and modifiers fired only once all options and categories are
        // actualized.
        hardReset();
        fireModifiers();
    }//actualize()

    /*
     * Now get the support history
     */
    public void mergeSupportHistory(InputStream supportHistoryStream)
            throws SAXException, IOException, ParserConfigurationException {

        OptionGrammarSupportHistory history = new OptionGrammarSupportHistory();
        // A grammar must be set, or getOptionGrammar() returns null and this throws
        // NullPointerException.
        history.setClassLoader(getOptionGrammar().getClassLoader());

        history.decode(DocumentIndex.openDoc(supportHistoryStream, false), this);
    }//mergeSupportHistory()

}//OptionBook
