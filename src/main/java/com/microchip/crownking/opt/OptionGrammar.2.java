/*
 * Builds an option grammar from two DOM documents and then uses it to turn token lists into option
 * settings inside an OptionBook. decode replaces bookFactory with a fresh OptionBook and walks the
 * optionLanguage tree. Categories, options, selections and modifiers are registered with that
 * book, while pattern elements go into patterns and, when they have no parent, into topPatterns.
 * The optional description document is read second, because it finds the already registered
 * categories, options and selections by id and overwrites their name, description and font face.
 * createOptionBook asks bookFactory for a book and links it back to this grammar, and parse then
 * tries each token against topPatterns, collecting the tokens that no pattern matches in
 * unmatchedTokens.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A grammar for a family of options, loaded from optionLanguage XML and,
 * possibly, optionLanguageDescription XML.  It defines an OptionBookFactory
 * and a list of pattern rules that map tokens given in a user's request to
 * assignments within that user's OptionBook.
 */
public class OptionGrammar
    extends optDendron
    implements OptionBookFactory
{
    /**
     * Template book that decode fills with categories and option providers. The description
     * decoders cast it back to OptionBook, so it has to stay an OptionBook for them to work. It is
     * only assigned in decode, so createOptionBook needs a decode first.
     */
    private OptionBookFactory bookFactory;
    /**
     * Becomes true as soon as any string, boolean or string-list property pattern is decoded;
     * nothing in this class sets it back to false.
     */
    private boolean isPropertyGrammar = false;
    /**
     * Taken from the optionLanguage root's "id" attribute; the description document's idref is
     * compared against it.
     */
    private String id;
    /**
     * Falls back to id when the root has no name, and may be overwritten by the description
     * document's "name" attribute.
     */
    private String name;
    /**
     * Parsed through versionFactory only when the root has a non-empty "fromversion" attribute;
     * otherwise it keeps its earlier value, which is null on a new grammar.
     */
    private Version fromVersion;
    private Version toVersion;
    /**
     * Documentation of the root element, replaced by the description document's documentation only
     * when that is non-empty.
     */
    private String desc;
    /**
     * Chosen from the description document's font list; stays null when no description document is
     * decoded.
     */
    private String fontFace;

    /**
     * Every decoded pattern, nested ones included, in the order decode met them; a parent pattern
     * is always added before its own nested patterns.
     */
    private List<Pattern> patterns    = new ArrayList<Pattern>();
    /**
     * Only patterns with no parent pattern; these are the only ones parse tries directly, while
     * nested ones are handed to their parent through addPattern.
     */
    private List<Pattern> topPatterns = new ArrayList<Pattern>();

    /**
     * Rebuilt by each parse call: cleared at its start and filled with the tokens no top pattern
     * matched, so a list obtained earlier changes when parse runs again.
     */
    private List<String> unmatchedTokens = new ArrayList<String>();


    /**
     * Leaves bookFactory unset; decode must run before createOptionBook is used.
     */
    public OptionGrammar() { }


    /**
     * The class loader is set before decode, so it is in place while decoding, which may
     * instantiate classes named in the XML.
     */
    public OptionGrammar(ClassLoader classLoader, Document optionLanguageDoc, Document optionLanguageDescriptionDoc)              
    {
        this();

        setClassLoader(classLoader);
        decode(optionLanguageDoc, optionLanguageDescriptionDoc);
    }


    /**
     * Interpret the given optionLanguage and optionLanguageDescription
     * DOM documents as an OptionGrammar.
     */
    public void decode(Document optionLanguageDoc, Document optionLanguageDescriptionDoc)
    {
        // A new OptionBook per decode call; all categories and option providers decoded below are
        // registered in it rather than in this grammar.
        bookFactory = new OptionBook();

        // The language document is read first because the description decoder looks up categories,
        // options and selections that this step registers, and compares against the id it sets.
        decode_optionLanguage(optionLanguageDoc.getDocumentElement());
        // The description document is optional; with null, names and descriptions stay as the
        // language document gave them and fontFace stays unset.
        if (optionLanguageDescriptionDoc != null)
            decode_optionLanguageDescription(optionLanguageDescriptionDoc.getDocumentElement());
    }


    /**
     * This grammar is an OptionBookFactory only so it can hand out books; providers offered to it
     * directly are ignored, and decoding registers them with bookFactory instead.
     */
    @Override
    public void addOptionCategoryProvider(OptionCategoryProvider optionCategoryProvider)
    { /* Do nothing. */ }


    @Override
    public void addOptionProvider(String optionCategoryID, OptionProvider optionProvider)
    { /* Do nothing. */ }

    
    /**
     * Generate an OptionBook which is governed by this grammar.  The
     * given contextProps are passed on to the book factory that
     * creates the book.
     */
    @Override
    public OptionBook createOptionBook(Properties contextProps)
    {
        // The book is produced by bookFactory and then told which grammar governs it, so any book
        // made here points back to this grammar.
        OptionBook newBook = bookFactory.createOptionBook(contextProps);
        newBook.setOptionGrammar(this);
        return newBook;
    }


    /**
     * Returns the live list of all patterns, nested ones included, not only the top-level ones
     * parse uses.
     */
    public List<Pattern> getPatterns()
    { return patterns; }


    /**
     * Reads the root element: identity, version range and documentation first, then dispatches
     * each child element by tag; child elements with other tags are skipped.
     */
    private void decode_optionLanguage(Node node)
    {
        this.id   = get(node, "id");
        this.name = get(node, "name");

        // As a fallback, if no name is given, then use the id as its name.
        if ("".equals(name))
            name = id;

        // The version factory is swapped before the version attributes are parsed, because both
        // version fields are created through versionFactory; an empty attribute keeps the current
        // factory.
        String versionFactoryClassName = get(node, "versionfactoryclass");
        if (!"".equals(versionFactoryClassName))
            versionFactory = createVersionFactoryByName(versionFactoryClassName);
        
        // This local shadows the field of the same name, so the field is reached through this.
        String fromVersion = get(node, "fromversion");
        if (fromVersion.length() > 0)
            this.fromVersion = versionFactory.create(fromVersion);

        String toVersion = get(node, "toversion");
        if (toVersion.length() > 0)
            this.toVersion = versionFactory.create(toVersion);

        // Read before the children so it is set even when the root has no child elements.
        this.desc = getDocumentation(node);

        // Read over this node's children.
        for (Node n : children(node))
        {
            // Root-level patterns are passed a null parent, which makes addPattern put them in
            // topPatterns.
            if (is(n, "optionCategory"))
                decode_optionCategory(n);
            else if (is(n, "enablePattern"))
                decode_enablePattern(n, null);
            else if (is(n, "disablePattern"))
                decode_disablePattern(n, null);
            else if (is(n, "submatchPattern"))
                decode_submatchPattern(n, null);
            else if (is(n, "modifierPattern"))
                decode_modifierPattern(n, null);
            else if (is(n, "stringPropertyPattern"))
                decode_stringPropertyPattern(n);
            else if (is(n, "booleanPropertyPattern"))
                decode_booleanPropertyPattern(n);
            else if (is(n, "stringListPropertyPattern"))
                decode_stringListPropertyPattern(n);
        }
    }


    /**
     * The local id, name and desc shadow the grammar's fields; they describe the category only.
     */
    private void decode_optionCategory(Node node)
    {
        // Create a category provider and add it to the option book factory.
        String id   = get(node, "id");
        String name = get(node, "name");
        String desc = getDocumentation(node);
        // The category carries its id, name and documentation plus a hide-on-reset rule from
        // decode_isHiddenOnReset.
        OptionCategory optionCategory = new OptionCategory(id, name, desc);
        optionCategory.setIsHiddenOnReset(decode_isHiddenOnReset(node));
        // Registered before its options are decoded, so the category already exists when the
        // description decoder later looks for it by id.
        bookFactory.addOptionCategoryProvider(optionCategory);

        // Read over this node's children.
        for (Node n : children(node))
        {
            // Options directly under a category get the category id and no parent id;
            // complexOption and optionProvider also receive the category id.
            if (is(n, "booleanOption"))
                decode_booleanOption(n, id, null);
            else if (is(n, "enumOption"))
                decode_enumOption(n, id, null);
            else if (is(n, "rangeOption"))
                decode_rangeOption(n, id, null);
            else if (is(n, "stringOption"))
                decode_stringOption(n, id, null);
            else if (is(n, "stringListOption"))
                decode_stringListOption(n, id, null);
            else if (is(n, "complexOption"))
                decode_complexOption(n, id);
            else if (is(n, "optionProvider"))
                decode_optionProvider(n, id);
        }
    }


    /**
     * The pattern's expression and the id of the option it targets are passed unchanged to
     * EnablePattern.
     */
    private void decode_enablePattern(Node node, Pattern parentPattern)
    {
        String expr      = get(node, "expr");
        String idref     = get(node, "idref"); // name of target option

        // A null parentPattern makes this a top-level pattern; otherwise it becomes a nested
        // pattern of that parent.
        addPattern(new EnablePattern(expr, idref), parentPattern);
    }


    /**
     * Mirrors decode_enablePattern but builds a DisablePattern.
     */
    private void decode_disablePattern(Node node, Pattern parentPattern)
    {
        String expr  = get(node, "expr");
        String idref = get(node, "idref"); // name of target option

        addPattern(new DisablePattern(expr, idref), parentPattern);
    }


    /**
     * Reads both single and paired expression, target and submatch-name attributes; absent ones
     * arrive as whatever get returns for a missing attribute.
     */
    private void decode_submatchPattern(Node node, Pattern parentPattern)
    {
        String expr         = get(node, "expr");
        String firstExpr    = get(node, "firstexpr");
        String secondExpr   = get(node, "secondexpr");
        String idref        = get(node, "idref");
        String idref2       = get(node, "idref2");
        String submatchName = get(node, "submatchname");
        String submatchName2= get(node, "submatchname2");

        Pattern newPattern = new SubmatchPattern(
                expr, firstExpr, secondExpr, idref, idref2, submatchName, submatchName2);
        // Added before its children are decoded, so in patterns the parent always precedes the
        // nested patterns that name it as parent.
        addPattern(newPattern, parentPattern);

        // Read over this node's children.
        for (Node n : children(node))
        {
            // Only enable, disable and further submatch patterns may nest; the submatch tree can
            // be as deep as the XML nests it.
            if (is(n, "enablePattern"))
                decode_enablePattern(n, newPattern);
            else if (is(n, "disablePattern"))
                decode_disablePattern(n, newPattern);
            else if (is(n, "submatchPattern"))
                decode_submatchPattern(n, newPattern);
        }
    }


    /**
     * A modifier pattern carries option modifiers instead of nested patterns; its child elements
     * become assigners, suppressors and class-based modifiers applied through the pattern.
     */
    private void decode_modifierPattern(Node node, Pattern parentPattern)
    {
        String expr         = get(node, "expr");
        String name         = get(node, "name");

        ModifierPattern newPattern = new ModifierPattern(expr, name);
        // Registered with no parent, which makes it a top-level pattern that parse tries directly.
        addPattern(newPattern, null);

        // Read over this node's children.
        for (Node n : children(node))
        {
            // Unlike option modifiers, a pattern modifier here can also be a group assigner that
            // addresses options by group id.
            if (is(n, "booleanOptionAssigner"))
                decode_booleanOptionAssigner(n, newPattern);
            else if (is(n, "booleanOptionGroupAssigner"))
                decode_booleanOptionGroupAssigner(n, newPattern);
            else if (is(n, "enumOptionAssigner"))
                decode_enumOptionAssigner(n, newPattern);
            else if (is(n, "optionSuppressor"))
                decode_optionSuppressor(n, newPattern);
            else if (is(n, "optionModifier"))
                decode_optionModifier(n, newPattern);
        }
    }


    /**
     * Any of the three property pattern kinds marks the whole grammar as a property grammar and is
     * always registered at top level.
     */
    private void decode_stringPropertyPattern(Node node)
    {
        isPropertyGrammar = true;
        String expr      = get(node, "expr");
        String idref     = get(node, "idref"); // name of target option

        addPattern(new StringPropertyPattern(expr, idref), null);
    }


    private void decode_booleanPropertyPattern(Node node)
    {
        isPropertyGrammar = true;
        String expr      = get(node, "expr");
        String idref     = get(node, "idref"); // name of target option

        addPattern(new BooleanPropertyPattern(expr, idref), null);
    }


    private void decode_stringListPropertyPattern(Node node)
    {
        isPropertyGrammar = true;
        String expr      = get(node, "expr");
        String idref     = get(node, "idref"); // name of target option

        addPattern(new StringListPropertyPattern(expr, idref), null);
    }


    /**
     * Fills the attributes that every option kind shares: identity, documentation, category and
     * parent links, optional group, history support, the three reset rules and overridability,
     * which defaults to true.
     */
    private void decode_option(Option newOption, Node node, String categoryID, String parentID)
    {
        newOption.setID(get(node, "id"));
        newOption.setName(get(node, "name"));
        newOption.setDesc(getDocumentation(node));
        newOption.setCategoryIDRef(categoryID);
        newOption.setParentIDRef(parentID);
        String groupID = get(node, "groupid");
        if (!"".equals(groupID))
            newOption.setGroupID(groupID);
        newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
        newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
        newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
        newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));
        newOption.setOverridable(getAsBooleanElse(node, "isoverridable", true));
    }


    /**
     * Reads a boolean option, works out its default and preferred values, attaches modifiers for
     * its false and true states and registers it with the book factory.
     */
    private void decode_booleanOption(Node node, String categoryID, String parentID)
    {
        String id              = get(node, "id");
        String groupID         = get(node, "groupid");
        String name            = get(node, "name");
        String desc            = getDocumentation(node);
        boolean isOverridable  = getAsBooleanElse(node, "isoverridable", true);
        String falseEmission   = get(node, "falseemission");
        String trueEmission    = get(node, "trueemission");

        // Without an explicit default, an option that only emits when
        // false defaults to true.
        String defaultValue = "false";
        // Example: falseemission="-nofoo" with no trueemission gives a default of "true"; with
        // both or neither emission given the default stays "false".
        if ((falseEmission.length() > 0) && (trueEmission.length() == 0))
            defaultValue = "true";
        // An explicit booldefault always wins over the value inferred from the emissions.
        if (has(node, "booldefault"))
            defaultValue = get(node, "booldefault");
        // Without boolpreferred the preferred value equals the default, so a preferred value that
        // differs must be given explicitly.
        String preferredValue = defaultValue;
        if (has(node, "boolpreferred"))
            preferredValue = get(node, "boolpreferred");
        // The equal case is only logged; the option is still built with both values as given.
        if (has(node, "boolpreferred") &&
                has(node, "booldefault") &&
                    get(node, "boolpreferred").equals(get(node, "booldefault")))
        {
            Stream.println(
                -1, "Attribute 'opt:boolpreferred' makes no sense when it has the "
                  + "same value as 'opt:booldefault'");
        }

        // Default and preferred values are handed over as strings, exactly as read from the XML or
        // inferred above.
        BooleanOption newOption = new BooleanOption(id, name, desc,
           defaultValue, preferredValue, falseEmission, trueEmission);

        newOption.setCategoryIDRef(categoryID);
        newOption.setParentIDRef(parentID);
        if (!"".equals(groupID))
            newOption.setGroupID(groupID);
        newOption.setOverridable(isOverridable);
        newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
        newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
        newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
        newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));

        // Children of the falseModifiers element become modifiers keyed by false, those of
        // trueModifiers by true; a missing element simply adds nothing.
        Node falseModifiers_node = first(node, "falseModifiers");
        if (falseModifiers_node != null)
            decode_modifiers(falseModifiers_node, false, newOption);
        Node trueModifiers_node = first(node, "trueModifiers");
        if (trueModifiers_node != null)
            decode_modifiers(trueModifiers_node, true, newOption);

        bookFactory.addOptionProvider(
                null,// Boolean options are global; obey no category.
                newOption);
    }


    /**
     * Hiding on reset is driven by "hideif" (sets the state true) or "showif" (sets it false).
     */
    private Pair<String, Boolean> decode_isHiddenOnReset(Node node)
    { return decode_stateOnReset(node, "hideif", "showif"); }


    /**
     * Graying on reset is driven by "grayif" (true) or "ungrayif" (false).
     */
    private Pair<String, Boolean> decode_isGrayedOnReset(Node node)
    { return decode_stateOnReset(node, "grayif", "ungrayif"); }


    /**
     * Suppression on reset is driven by "suppressif" (true) or "unsuppressif" (false).
     */
    private Pair<String, Boolean> decode_isSuppressedOnReset(Node node)
    { return decode_stateOnReset(node, "suppressif", "unsuppressif"); }


    /**
     * Returns the property expression paired with the state it yields. Example: hideif="X" gives
     * ("X", true), showif="Y" gives ("Y", false), and neither gives ("false", null).
     */
    private Pair<String, Boolean> decode_stateOnReset(Node node, String toTrueAttr, String toFalseAttr)
    { 
        String toTrueProp = get(node, toTrueAttr);
        String toFalseProp = get(node, toFalseAttr);

        // Defaults.
        if ((toTrueProp.length() == 0) && (toFalseProp.length() == 0))
            return new Pair<String, Boolean>("false", null);

        // If both appear, then there's a problem in the grammar!
        if ((toTrueProp.length() > 0) && (toFalseProp.length() > 0))
        {
            // When both attributes are present the conflict is only logged, and the same result as
            // having neither is returned.
            Stream.println(-2,
                  "The '" + toTrueAttr + "' and '" + toFalseAttr + "' attributes musn't "
                  + "be copresent.");

            return new Pair<String, Boolean>("false", null);
        }

        if (toTrueProp.length() > 0)
            return new Pair<String, Boolean>(toTrueProp, true);

        if (toFalseProp.length() > 0)
            return new Pair<String, Boolean>(toFalseProp, false);

        return new Pair<String, Boolean>("false", null);
    }


    /**
     * Turns each child of a falseModifiers or trueModifiers element into a modifier on the boolean
     * option, keyed by the given value; unknown tags are skipped.
     */
    private void decode_modifiers(Node node, boolean value, BooleanOption parentOption)
    {
        for (Node n : children(node))
        {
            if (is(n, "booleanOptionAssigner"))
                decode_booleanOptionAssigner(n, value, parentOption);
            else if (is(n, "enumOptionAssigner"))
                decode_enumOptionAssigner(n, value, parentOption);
            else if (is(n, "optionGrayer"))
                decode_optionGrayer(n, value, parentOption);
            else if (is(n, "optionSuppressor"))
                decode_optionSuppressor(n, value, parentOption);
            else if (is(n, "optionModifierTrigger"))
                decode_optionModifierTrigger(n, value, parentOption);
            else if (is(n, "optionModifier"))
                decode_optionModifier(n, value, parentOption);
        }
    }


    /**
     * Reads an enum option, resolves its default and preferred texts, reads its case and clamping
     * flags, decodes its selections and selection providers, and registers it globally.
     */
    private void decode_enumOption(Node node, String categoryID, String parentID)
    {
        String id              = get(node, "id");
        String groupID         = get(node, "groupid");
        String name            = get(node, "name");
        boolean isOverridable  = getAsBooleanElse(node, "isoverridable", true);
        String defaultValue    = get(node, "textdefault");
        String preferredValue  = get(node, "textpreferred");
        // Only a non-empty preferred text equal to the default is reported; the option is still
        // created.
        if ((preferredValue.length() > 0) && (preferredValue.equals(defaultValue)))
        {
            Stream.println(
                -1, "Attribute 'opt:textpreferred' makes no sense when it has the "
                  + "same value as 'opt:textdefault'");
        }
        // The older textinit attribute still works, but only fills the preferred text when
        // textpreferred is empty.
        String initialValue = get(node, "textinit");
        if (initialValue.length() > 0)
        {
            Stream.println(
                 -1, "Attribute 'opt:textinit' is deprecated.  Use 'opt:textpreferred' instead.");

            if (preferredValue.length() == 0)
                preferredValue = initialValue;
        }
        // Example: textdefault="O1" with neither textpreferred nor textinit gives a preferred
        // "O1"; textinit="O2" alone gives "O2".
        if (preferredValue.length() == 0)
            preferredValue = defaultValue;
        String emissionPrefix  = get(node, "emissionprefix");

        // These four flags all default to false when their attributes are absent.
        boolean emitsWhenDefault = getAsBooleanElse(node, "emitswhendefault", false);
        boolean neverEmits = getAsBooleanElse(node, "neveremits", false);
        boolean ignoresCaseWhileLoading
                   = getAsBooleanElse(node, "ignorescasewhileloading", false);
        boolean ignoresCase    = getAsBooleanElse(node, "ignorescase", false);
        boolean clampsWhileLoading
                   = getAsBooleanElse(node, "clampswhileloading", false);
    
        String desc = getDocumentation(node);
        EnumOption newOption = new EnumOption(id, name, desc, defaultValue, preferredValue,
                                              emissionPrefix, emitsWhenDefault, neverEmits);


        newOption.setCategoryIDRef(categoryID);
        newOption.setParentIDRef(parentID);
        newOption.setIgnoresCaseWhileLoading(ignoresCaseWhileLoading);
        newOption.setIgnoresCase(ignoresCase);
        newOption.setClampsWhileLoading(clampsWhileLoading);
        if (!"".equals(groupID))
            newOption.setGroupID(groupID);
        newOption.setOverridable(isOverridable);
        newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
        newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
        newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
        newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));

        // Ok, now read over this node's children.
        for (Node n : children(node))
        {
            if (is(n, "selection"))
                decode_selection(n, newOption);
            else if (is(n, "selectionProvider"))
                decode_selectionProvider(n, newOption);
        }

        bookFactory.addOptionProvider(
                null, // Enumerative options are global; obey no category.
                newOption);
    }


    /**
     * Builds one enum choice whose id is its text, so description documents refer to a selection
     * by its text.
     */
    private void decode_selection(Node node, EnumOption parentOption)
    {
        String text = get(node, "text");
        String id   = text;
        String name = get(node, "name");
        String desc = getDocumentation(node);
        EnumOption.Selection newSelection
                 = new EnumOption.Selection(id, text, name, desc);

        // Selections take history support and hide and suppress rules, but no gray rule.
        newSelection.setSupportHistory(decode_supportHistory(node, versionFactory));
        newSelection.setIsHiddenOnReset(decode_isHiddenOnReset(node));
        newSelection.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));

        // Every modifier below is keyed by this selection's text, so it belongs to the choice of
        // that text.
        for (Node n : children(node))
        {
            // The `assignBoolean', `grayOption' and `suppressOption' names
            // are accepted as well.
            if (is(n, "booleanOptionAssigner") || is(n, "assignBoolean"))
                decode_booleanOptionAssigner(n, text, parentOption);
            else if (is(n, "enumOptionAssigner"))
                decode_enumOptionAssigner(n, text, parentOption);
            else if (is(n, "optionGrayer") || is(n, "grayOption"))
                decode_optionGrayer(n, text, parentOption);
            else if (is(n, "optionSuppressor") || is(n, "suppressOption"))
                decode_optionSuppressor(n, text, parentOption);
            else if (is(n, "optionModifierTrigger"))
                decode_optionModifierTrigger(n, text, parentOption);
            else if (is(n, "optionModifier"))
                decode_optionModifier(n, text, parentOption);
        }

        // The selection is added only after its modifiers are attached to the parent option.
        parentOption.addSelectionProvider(newSelection);
    }


    /**
     * Instantiates the named class; a null result or a class that is not an
     * EnumOptionSelectionProvider leaves the option without that provider.
     */
    private void decode_selectionProvider(Node node, EnumOption parentOption)
    {
        String className = get(node, "class");
        Object obj = instantiateClassByName(className);
        if (obj == null)
            return;

        EnumOptionSelectionProvider provider = null;
        try
        {
            provider = (EnumOptionSelectionProvider) obj;
        }
        catch (ClassCastException x)
        {
            // The cast failure is logged with the class name and the exception, and decoding goes
            // on with the next element.
            Stream.format(-2, "Failed to cast selection provider '%s'.\n", className);
            Stream.println(-2, x.toString());
            return;
        }

        parentOption.addSelectionProvider(provider);
    }


    /**
     * A trigger names only its target option; it is added to the boolean option under the given
     * state.
     */
    private void decode_optionModifierTrigger(Node node, boolean value, BooleanOption parentOption)
    {
        String idref = get(node, "idref");

        Option.ModifierTrigger modifier = new Option.ModifierTrigger();
        modifier.setTarget(idref);
        parentOption.addModifier(value, modifier);
    }


    /**
     * Same as the boolean form but keyed by the selection text of an enum option.
     */
    private void decode_optionModifierTrigger(Node node, String text, EnumOption parentOption)
    {
        String idref = get(node, "idref");

        Option.ModifierTrigger modifier = new Option.ModifierTrigger();
        modifier.setTarget(idref);
        parentOption.addModifier(text, modifier);
    }


    /**
     * The target's value comes from "bool" and defaults to true. Example: an assigner with
     * idref="X" under trueModifiers sets X to true whenever the parent becomes true.
     */
    private void decode_booleanOptionAssigner(Node node, boolean value, BooleanOption parentOption)
    {
        String idref = get(node, "idref");
        boolean otherValue = getAsBooleanElse(node, "bool", true);

        BooleanOption.Assigner modifier = new BooleanOption.Assigner();
        modifier.setTarget(idref);
        modifier.setValue(otherValue);
        parentOption.addModifier(value, modifier);
    }


    /**
     * Same assigner, keyed by enum selection text instead of a boolean state.
     */
    private void decode_booleanOptionAssigner(Node node, String text, EnumOption parentOption)
    {
        String idref = get(node, "idref");
        boolean otherValue = getAsBooleanElse(node, "bool", true);

        BooleanOption.Assigner modifier = new BooleanOption.Assigner();
        modifier.setTarget(idref);
        modifier.setValue(otherValue);
        parentOption.addModifier(text, modifier);
    }


    /**
     * Same assigner, attached to a modifier pattern, so it applies when that pattern matches
     * instead of on an option's value.
     */
    private void decode_booleanOptionAssigner(Node node, ModifierPattern parentPattern)
    {
        String idref = get(node, "idref");
        boolean value = getAsBooleanElse(node, "bool", true);

        BooleanOption.Assigner modifier = new BooleanOption.Assigner();
        modifier.setTarget(idref);
        modifier.setValue(value);
        parentPattern.addModifier(modifier);
    }


    /**
     * Targets a group id rather than a single option id, with the assigned value again defaulting
     * to true.
     */
    private void decode_booleanOptionGroupAssigner(Node node, ModifierPattern parentPattern)
    {
        String groupidref = get(node, "groupidref");
        boolean value = getAsBooleanElse(node, "bool", true);

        BooleanOption.GroupAssigner modifier = new BooleanOption.GroupAssigner();
        modifier.setTarget(groupidref);
        modifier.setValue(value);
        parentPattern.addModifier(modifier);
    }


    /**
     * The enum value to assign is the target's selection text from the "text" attribute, taken as
     * is.
     */
    private void decode_enumOptionAssigner(Node node, boolean value, BooleanOption parentOption)
    {
        String idref = get(node, "idref");
        String otherValue = get(node, "text");

        EnumOption.Assigner modifier = new EnumOption.Assigner();
        modifier.setTarget(idref);
        modifier.setValue(otherValue);
        parentOption.addModifier(value, modifier);
    }


    /**
     * Here text keys the modifier to the parent's selection, while otherText is the value given to
     * the target.
     */
    private void decode_enumOptionAssigner(Node node, String text, EnumOption parentOption)
    {
        String idref = get(node, "idref");
        String otherText = get(node, "text");

        EnumOption.Assigner modifier = new EnumOption.Assigner();
        modifier.setTarget(idref);
        modifier.setValue(otherText);
        parentOption.addModifier(text, modifier);
    }


    /**
     * Pattern-level enum assigner; the target's new text comes from the "text" attribute.
     */
    private void decode_enumOptionAssigner(Node node, ModifierPattern parentPattern)
    {
        String idref = get(node, "idref");
        String value = get(node, "text");

        EnumOption.Assigner modifier = new EnumOption.Assigner();
        modifier.setTarget(idref);
        modifier.setValue(value);
        parentPattern.addModifier(modifier);
    }


    /**
     * The gray state to apply comes from "bool", defaulting to true, that is, graying the target.
     */
    private void decode_optionGrayer(Node node, boolean value, BooleanOption parentOption)
    {
        String idref = get(node, "idref");
        boolean isGray = getAsBooleanElse(node, "bool", true);

        Option.Grayer modifier = new Option.Grayer();
        modifier.setTarget(idref);
        modifier.setState(isGray);
        parentOption.addModifier(value, modifier);
    }


    /**
     * Enum-keyed grayer; there is no pattern-level grayer in this class.
     */
    private void decode_optionGrayer(Node node, String text, EnumOption parentOption)
    {
        String idref = get(node, "idref");
        boolean isGray = getAsBooleanElse(node, "bool", true);

        Option.Grayer modifier = new Option.Grayer();
        modifier.setTarget(idref);
        modifier.setState(isGray);
        parentOption.addModifier(text, modifier);
    }


    /**
     * The suppression state comes from "bool", defaulting to true.
     */
    private void decode_optionSuppressor(Node node, boolean value, BooleanOption parentOption)
    {
        String idref = get(node, "idref");
        boolean isSuppressed = getAsBooleanElse(node, "bool", true);

        Option.Suppressor modifier = new Option.Suppressor();
        modifier.setTarget(idref);
        modifier.setState(isSuppressed);
        parentOption.addModifier(value, modifier);
    }


    /**
     * Enum-keyed suppressor, applied when the parent has the selection named by text.
     */
    private void decode_optionSuppressor(Node node, String text, EnumOption parentOption)
    {
        String idref = get(node, "idref");
        boolean isSuppressed = getAsBooleanElse(node, "bool", true);

        Option.Suppressor modifier = new Option.Suppressor();
        modifier.setTarget(idref);
        modifier.setState(isSuppressed);
        parentOption.addModifier(text, modifier);
    }


    /**
     * Pattern-level suppressor, applied when the modifier pattern matches.
     */
    private void decode_optionSuppressor(Node node, ModifierPattern parentPattern)
    {
        String idref = get(node, "idref");
        boolean isSuppressed = getAsBooleanElse(node, "bool", true);

        Option.Suppressor modifier = new Option.Suppressor();
        modifier.setTarget(idref);
        modifier.setState(isSuppressed);
        parentPattern.addModifier(modifier);
    }


    /**
     * Builds a modifier from a class name; when creation fails the element adds nothing and
     * decoding continues.
     */
    private void decode_optionModifier(Node node, boolean value, BooleanOption parentOption)
    {
        String className = get(node, "class"); // the name of the modifier class
        String idref     = get(node, "idref"); // the id of the target

        Option.Modifier modifier = createOptionModifierByName(className, idref);
        if (modifier != null)
            parentOption.addModifier(value, modifier);
    }


    /**
     * Enum-keyed form of the class-based modifier.
     */
    private void decode_optionModifier(Node node, String text, EnumOption parentOption)
    {
        String className = get(node, "class"); // the name of the modifier class
        String idref     = get(node, "idref"); // the id of the target

        Option.Modifier modifier = createOptionModifierByName(className, idref);
        if (modifier != null)
            parentOption.addModifier(text, modifier);
    }


    /**
     * Pattern-level form of the class-based modifier.
     */
    private void decode_optionModifier(Node node, ModifierPattern parentPattern)
    {
        String className = get(node, "class"); // the name of the modifier class
        String idref = get(node, "idref"); // the id of the target

        Option.Modifier modifier = createOptionModifierByName(className, idref);
        if (modifier != null)
            parentPattern.addModifier(modifier);
    }


    /**
     * Reads an integer range option; only tovalue has no fallback, while the other numbers default
     * in a chain.
     */
    private void decode_rangeOption(Node node, String categoryID, String parentID)
    {
        String id              = get(node, "id");
        String groupID         = get(node, "groupid");
        String name            = get(node, "name");
        String desc            = getDocumentation(node);
        boolean isOverridable  = getAsBooleanElse(node, "isoverridable", true);
        int toValue            = getAsInteger(node, "tovalue");
        // Example: fromvalue="2" tovalue="9" with nothing else gives step 1, default 2 and
        // preferred 2, because the default falls back to fromvalue and the preferred to the
        // default.
        int fromValue          = getAsIntegerElse(node, "fromvalue", 0);
        int stepValue          = getAsIntegerElse(node, "stepvalue", 1);
        int defaultValue       = getAsIntegerElse(node, "defaultvalue", fromValue);
        int preferredValue     = getAsIntegerElse(node, "preferredvalue", defaultValue);
        String emissionPrefix  = get(node, "emissionprefix");
        // Emission flags default to false, as for enum options.
        boolean emitsWhenDefault
                               = getAsBooleanElse(node, "emitswhendefault", false);
        boolean neverEmits     = getAsBooleanElse(node, "neveremits", false);

        // Create the new option.
        RangeOption newOption = new RangeOption(
               id, name, desc, fromValue, toValue, stepValue, defaultValue,
               preferredValue, emissionPrefix, emitsWhenDefault, neverEmits);

        newOption.setCategoryIDRef(categoryID);
        newOption.setParentIDRef(parentID);
        if (!"".equals(groupID))
            newOption.setGroupID(groupID);
        newOption.setOverridable(isOverridable);
        newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
        newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
        newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
        newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));

        bookFactory.addOptionProvider(
            null,// Range options are global; obey no category.
            newOption);
    }
    

    /**
     * Reads a free-text option with its default and preferred texts, path handling, validator and
     * optional dialog editor factory, and registers it globally.
     */
    private void decode_stringOption(Node node, String categoryID, String parentID)
    {
        String id              = get(node, "id");
        String groupID         = get(node, "groupid");
        String name            = get(node, "name");
        String desc            = getDocumentation(node);
        boolean isOverridable  = getAsBooleanElse(node, "isoverridable", true);

        String defaultValue    = get(node, "textdefault");
        String preferredValue  = get(node, "textpreferred");
        // The equal case is only logged; construction proceeds with both texts.
        if ((preferredValue.length() > 0) && (preferredValue.equals(defaultValue)))
        {
            Stream.println(
                -1, "Attribute 'opt:textpreferred' make no sense when it has the "
                  + "same value as 'opt:textdefault'");
        }
        // The older textinit attribute only fills an empty preferred text.
        String initialValue = get(node, "textinit");
        if (initialValue.length() > 0)
        {
            Stream.println(
                -1, "Attribute 'opt:textinit' is deprecated.  Use 'opt:textpreferred' instead.");
            if (preferredValue.length() == 0)
                preferredValue = initialValue;
        }
        // With no preferred text from either attribute, the preferred text falls back to the
        // default text.
        if (preferredValue.length() == 0)
            preferredValue = defaultValue;
        String emissionPrefix  = get(node, "emissionprefix");

        // Example: ispath="true" alone makes both isFile and isDirectory true; ispath="true"
        // isfile="false" makes only isDirectory true.
        boolean isPath                   = getAsBooleanElse(node, "ispath", false);
        boolean isFile                   = getAsBooleanElse(node, "isfile", isPath);
        boolean isDirectory              = getAsBooleanElse(node, "isdirectory", isPath);
        String  slashNormalization       = getElse(node, "slashnormalization", "none");
        boolean isBrowsable              = getAsBooleanElse(node, "isbrowsable", false);

        String validationExpr = get(node, "expr");
        String validatorClassName = get(node, "validatorclass");

        // A validator class takes precedence over an expression; with neither attribute the option
        // has no validator.
        Option.Validator validator = null;
        if (!"".equals(validatorClassName))
            validator = createValidatorByName(validatorClassName);
        else if (!"".equals(validationExpr))
            validator = new ExprOptionValidator(validationExpr);

        // The editor factory class is loaded only when named, and stays null otherwise.
        Class dialogBasedEditorFactoryClass = null;
        String dialogbasededitorfactoryclass = get(node, "dialogbasededitorfactoryclass");
        if (!"".equals(dialogbasededitorfactoryclass))
            dialogBasedEditorFactoryClass = loadClassByName(dialogbasededitorfactoryclass);

        // Create the new option.
        Option newOption = new StringOption(
                id, name, desc,
                defaultValue, preferredValue, emissionPrefix, isFile, isDirectory,
                slashNormalization, isBrowsable, validator);
        newOption.setCategoryIDRef(categoryID);
        newOption.setParentIDRef(parentID);
        if (!"".equals(groupID))
            newOption.setGroupID(groupID);
        newOption.setOverridable(isOverridable);
        newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
        ((StringOption)newOption).setDialogBasedEditorFactoryClass(dialogBasedEditorFactoryClass);
        newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
        newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
        newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));

        bookFactory.addOptionProvider(
            null,// String options are global; obey no category.
            newOption);
    }


    /**
     * Reads a multi-value text option; it shares path and validator handling with the single
     * string option but has no default or preferred value.
     */
    private void decode_stringListOption(Node node, String categoryID, String parentID)
    {
        String id              = get(node, "id");
        String name            = get(node, "name");
        String desc            = getDocumentation(node);
        String groupID         = get(node, "groupid");
        boolean isOverridable  = getAsBooleanElse(node, "isoverridable", true);

        String emissionPrefix  = get(node, "emissionprefix");
        String emissionSeparator = get(node, "emissionseparator");
        boolean isPath           = getAsBooleanElse(node, "ispath", false);
        boolean isFile           = getAsBooleanElse(node, "isfile", isPath);
        boolean isDirectory      = getAsBooleanElse(node, "isdirectory", isPath);
        String  slashNormalization = getElse(node, "slashnormalization", "none");
        boolean isBrowsable      = getAsBooleanElse(node, "isbrowsable", false);
        // The browse information decides which constructor is used below.
        String browseInfo        = decode_browseinfo(node);

        String validationExpr = get(node, "expr");
        String validatorClassName = get(node, "validatorclass");

        Option.Validator validator = null;
        if (!"".equals(validatorClassName))
            validator = createValidatorByName(validatorClassName);
        else if (!"".equals(validationExpr))
            validator = new ExprOptionValidator(validationExpr);

        // Create the new option.
        Option newOption;
        // A non-empty browse information string is passed instead of the isbrowsable flag;
        // otherwise the flag is used.
        if (browseInfo != null && !browseInfo.isEmpty()) {
            newOption = new StringListOption(id, name, desc,
                    emissionPrefix, emissionSeparator,
                    isFile, isDirectory,
                    slashNormalization, browseInfo, validator);
        }
        else {
            newOption = new StringListOption(id, name, desc,
                    emissionPrefix, emissionSeparator,
                    isFile, isDirectory,
                    slashNormalization, isBrowsable, validator);
        }
        newOption.setCategoryIDRef(categoryID);
        newOption.setParentIDRef(parentID);
        if (!"".equals(groupID))
            newOption.setGroupID(groupID);
        newOption.setOverridable(isOverridable);
        newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
        newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
        newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
        newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));

        bookFactory.addOptionProvider(
            null,// String list options are global; obey no category.
            newOption);
    }


    /**
     * Reads a composite option whose child elements become its constituent options, each linked to
     * it through its id as parent id.
     */
    private void decode_complexOption(Node node, String categoryID)
    {
        String id          = get(node, "id");
        String name        = get(node, "name");
        String groupID     = get(node, "groupid");
        String emissionPrefix  = get(node, "emissionprefix");
        String emissionSeparator = get(node, "emissionseparator");

        // The composite option gets an empty description here; only the description document can
        // supply one.
        Option newOption = new ComplexOption(id, name, "",
                emissionPrefix, emissionSeparator);
        newOption.setCategoryIDRef(categoryID);
        if (!"".equals(groupID))
            newOption.setGroupID(groupID);
        newOption.setSupportHistory(decode_supportHistory(node, versionFactory));

        /*
         * Add the newOption to the optionBook factory now, before its
         * constituents are decoded and added.
         */
        bookFactory.addOptionProvider(
            null,// Complex options are global; obey no category.
            newOption);

        // Ok, now read over the sub-nodes.
        for (Node n : children(node))
        {
            // Constituents share the composite's category id and take its id as their parent id;
            // nested complex options and providers are not read here.
            if (is(n, "booleanOption"))
                decode_booleanOption(n, categoryID, newOption.getID());
            else if (is(n, "enumOption"))
                decode_enumOption(n, categoryID, newOption.getID());
            else if (is(n, "rangeOption"))
                decode_rangeOption(n, categoryID, newOption.getID());
            else if (is(n, "stringOption"))
                decode_stringOption(n, categoryID, newOption.getID());
            else if (is(n, "stringListOption"))
                decode_stringListOption(n, categoryID, newOption.getID());
        }
    }


    /**
     * Registers a class-supplied option provider under the category id, unlike the built-in option
     * kinds, which are registered with a null category.
     */
    private void decode_optionProvider(Node node, String categoryID)
    {
        String className = get(node, "class"); // the name of the provider class

        Object obj = instantiateClassByName(className);
        if (obj == null)
            return;

        OptionProvider provider = null;
        try
        {
            provider = (OptionProvider) obj;
        }
        catch (ClassCastException x)
        {
            // A class that is not an OptionProvider is logged and skipped.
            Stream.format(-2, "Failed to cast option provider '%s'.\n", className);
            Stream.println(-2, x.toString());
            return;
        }

        bookFactory.addOptionProvider(categoryID, provider);
    }


    /**
     * Applies the description document: root name and documentation, a font face picked from the
     * listed fonts, then category descriptions.
     */
    private void decode_optionLanguageDescription(Node node)
    {
        String idref = get(node, "idref"); // the id of the language being described

        // A mismatch between the described id and this grammar's id is only logged; the
        // description is applied anyway.
        if (!id.equals(idref))
            Stream.println(-2, "Warning: id != idref");

        // NOTE: It is legal for `name' and `desc' to both be missing.
        if (has(node, "name"))
            name = get(node, "name");
        // This local shadows the field, and the field changes only when the description document
        // supplies non-empty documentation.
        String desc    = getDocumentation(node);
        if (desc.length() > 0)
            this.desc = desc;

        // Read over the list of designated fonts, selecting the
        // first font face, in order, which is available in the
        // local graphics environment.
        List<String> suitableFaces = new ArrayList<String>();
        // Font elements are kept in document order, and empty face names are dropped.
        for (Node n : children(node))
        {
            if (is(n, "font"))
            {
                String suitableFace = decode_font(n);
                if ((suitableFace != null) && (suitableFace.length() > 0))
                    suitableFaces.add(suitableFace);
            }
        }
        // Example: faces listed as "A" then "B", with only "B" installed, pick "B"; with both
        // installed, "A" wins because listed order decides, not the installed order.
        String fontFace = "";
        if (suitableFaces.size() > 0)
        {
            GraphicsEnvironment env
                = GraphicsEnvironment.getLocalGraphicsEnvironment();
            String[] supportedFaces = env.getAvailableFontFamilyNames();
            for (String suitableFace: suitableFaces) {
                for (String supportedFace : supportedFaces) {
                    if (supportedFace.equals(suitableFace))
                    {
                        fontFace = supportedFace;
                        break;
                    }
                }
                if (fontFace.length() > 0)
                    break;
            }
        }

        // The font face is changed only when this document supplied a name or description, so the
        // text in that font and the font stay paired.
        if ((has(node, "name")) || (desc.length() > 0))
            setFontFace(fontFace);

        // Read over this node's children.
        for (Node n : children(node))
        {
            // Every category description receives the chosen face, which may be empty when no
            // listed font is installed.
            if (is(n, "optionCategoryDescription"))
                decode_optionCategoryDescription(n, fontFace);
        }
    }


    /**
     * A font element contributes only its "face" attribute.
     */
    private String decode_font(Node node)
    { return get(node, "face"); }


    /**
     * Finds the first registered OptionCategory with the given id and updates it; class-supplied
     * category providers are passed over.
     */
    private void decode_optionCategoryDescription(Node node, String fontFace)
    {
        // Works only because bookFactory is the OptionBook created in decode.
        OptionBook book = (OptionBook) bookFactory;

        String idref   = get(node, "idref");

        for (OptionCategoryProvider provider : book.getOptionCategoryProviders())
        {
            if (!(provider instanceof OptionCategory))
                continue;
            OptionCategory category = (OptionCategory) provider;
            if (category.getID().equals(idref))
            {
                // NOTE: It is legal for `name' and `desc' to both be missing.
                if (has(node, "name"))
                    category.setName(get(node, "name"));
                String desc = getDocumentation(node);
                if (desc.length() > 0)
                    category.setDesc(desc);
                // As at the root, the font face is applied only when a name or description came
                // with this element.
                if ((has(node, "name")) || (desc.length() > 0))
                    category.setFontFace(fontFace);

                // Done with this node, so exit the loop.
                break;
            }
        }

        // Read over this node's children.
        for (Node n : children(node))
        {
            if (is(n, "optionDescription"))
                decode_optionDescription(n, fontFace);
        }
    }


    /**
     * Finds the first registered Option with the given id among the book's providers and updates
     * its name, description and font.
     */
    private void decode_optionDescription(Node node, String fontFace)
    {
        OptionBook book = (OptionBook) bookFactory;

        String idref   = get(node, "idref");

        for (Pair<String, OptionProvider> pair : book.getOptionProviders())
        {
            OptionProvider provider = pair.second;

            // Providers that are not Option instances cannot be matched by id and are skipped.
            if (!(provider instanceof Option))
                continue;
            Option option = (Option) provider;
            if (option.getID().equals(idref))
            {
                // NOTE: It is legal for `name' and `desc' to both be missing.
                if (has(node, "name"))
                    option.setName(get(node, "name"));
                String desc = getDocumentation(node);
                if (desc.length() > 0)
                    option.setDesc(desc);
                if ((has(node, "name")) || (desc.length() > 0))
                    option.setFontFace(fontFace);

                // Done with this node, so exit the loop.
                break;
            }
        }

        // Read over this node's children.  In particular, if this is
        // an enumerative option, then its selections have already
        // been created and it's time to add the translation(s) for
        // those.
        for (Node n : children(node))
        {
            // Nested option descriptions are handled by the same method, so constituents of a
            // composite option can be described inside its description.
            if (is(n, "selectionDescription"))
                decode_selectionDescription(n, fontFace);
            else if (is(n, "optionDescription"))
                decode_optionDescription(n, fontFace);
        }
    }


    /**
     * Updates one selection of an enum option; the owning option comes from the enclosing
     * element's idref, so this element has to sit inside an optionDescription.
     */
    private void decode_selectionDescription(Node node, String fontFace)
    {
        OptionBook book = (OptionBook) bookFactory;

        String idref = get(node, "idref");
        // The selection belongs to the option of the enclosing option description.
        String optionIDRef = get(node.getParentNode(), "idref");
        // Scans all providers for the enum option with that id, then its selections for one whose
        // id, which is its text, equals idref.
        for (Pair<String, OptionProvider> pair : book.getOptionProviders())
        {
            OptionProvider provider = pair.second;
            if (!(provider instanceof EnumOption))
                continue;
            EnumOption enumOption = (EnumOption) provider;
            if (!enumOption.getID().equals(optionIDRef))
                continue;
            for (EnumOptionSelectionProvider selectionProvider :
                    enumOption.getSelectionProviders())
            {
                // Selections from class-supplied providers are not EnumOption.Selection and are
                // skipped.
                if (!(selectionProvider instanceof EnumOption.Selection))
                    continue;
                EnumOption.Selection sel = (EnumOption.Selection) selectionProvider;
                if (sel.getID().equals(idref))
                {
                    // NOTE: It is legal for `name' and `desc' to both be missing.
                    if (has(node, "name"))
                        sel.setName(get(node, "name"));
                    String desc    = getDocumentation(node);
                    if (desc.length() > 0)
                        sel.setDesc(desc);
                    if ((has(node, "name")) || (desc.length() > 0))
                        sel.setFontFace(fontFace);

                    // Done with this node, so exit the loops.
                    return;
                }
            }
        }
    }


    /**
     * Records a pattern in patterns and either hands it to its parent pattern or, with no parent,
     * adds it to topPatterns, which is the only list parse tries.
     */
    protected void addPattern(Pattern pattern, Pattern parentPattern)
    {
        // There's nothing to do if no pattern was given.
        if (pattern == null)
            return;

        patterns.add(pattern);

        if (parentPattern != null)
            parentPattern.addPattern(pattern);
        else
            topPatterns.add(pattern);
    }


    public boolean isPropertyGrammar()
    { return isPropertyGrammar; }


    public String getID()
    { return id; }


    public String getName()
    { return name; }


    public String getDesc()
    { return desc; }


    public void setDesc(String desc)
    { this.desc = desc; }


    public String getFontFace()
    { return fontFace; }


    public void setFontFace(String fontFace)
    { this.fontFace = fontFace; }


    /**
     * Reads the given token list and stores the options requested
     * therein into the given optionBook.  If the reset flag is true,
     * then this causes softReset() to be invoked on every option of the
     * given optionBook before storing the given options therein.
     */
    public void parse(OptionBook book, List<String> tokens, boolean doReset)
    { 
        unmatchedTokens.clear();

        if (doReset)
        {
            // With doReset true, every option of the book is soft-reset before any token is
            // applied.
            for (Option option: book.getOptions())
                option.softReset();
        }
        // Every option's modifiers fire once, whether or not a reset happened, before the tokens
        // are matched.
        for (Option option : book.getOptions())
            option.fireModifiers();

        // n moves forward by however many tokens a pattern consumed, so the loop has no increment
        // of its own.
        for (int n = 0; n < tokens.size(); )
        {
            // Get the leading token and then the trailing token.
            // The latter might not exist, in which case it is
            // represented by an empty string.
            String token = tokens.get(n);
            // On the last token the lookahead is an empty string.
            String nextToken = "";
            if ((n + 1) < tokens.size())
                nextToken = tokens.get(n + 1);

            // Search for a matching pattern, and if we find one,
            // use it to match the option(s) given in the token(s),
            // skip past the token(s), and then continue searching.
            // If no match is found for this token, place it on the
            // `unmatchedTokens' list, skip past it, and then
            // continue searching.  Furthermore, as soon as the
            // first pattern to match is found, the rest of the
            // patterns are skipped.
            boolean foundMatch = false;
            // Top patterns are tried in document order and the first one that matches wins, so an
            // earlier pattern shadows later ones that would match the same token.
            for (Pattern pattern : topPatterns)
            {
                int matchCount = pattern.match(book, token, nextToken);
                // Example: tokens ["-a", "x", "-b"]; if a pattern returns 2 for "-a" with
                // lookahead "x", n jumps to 2, and if nothing matches "-b" it is recorded and n
                // becomes 3, ending the loop.
                if (matchCount > 0)
                {
                    foundMatch = true;
                    n += matchCount;
                    break;
                }
            }
            if (!foundMatch)
            {
                // An unmatched token is recorded and skipped alone, so its lookahead token gets
                // its own chance to match.
                unmatchedTokens.add(token);
                ++n;
            }
        }
    }


    public List<String> getUnmatchedTokens()
    { return unmatchedTokens; }


    /**
     * Instantiates a named validator class; instantiation failure or a class that is not a
     * Validator yields null, which leaves the option without a validator.
     */
    private Option.Validator createValidatorByName(String className)
    {
        Object obj = instantiateClassByName(className);
        if (obj == null)
            return null;

        Option.Validator validator = null;
        try
        {
            validator = (Option.Validator) obj;
        }
        catch (ClassCastException x)
        {
            Stream.format(-2, "Failed to cast option validator '%s'.\n", className);
            Stream.println(-2, x.toString());
            return null;
        }

        return validator;
    }


    /**
     * Instantiates a named modifier class and points it at idref; any failure yields null, which
     * callers treat as "add no modifier".
     */
    private Option.Modifier createOptionModifierByName(String className, String idref)
    {
        Object obj = instantiateClassByName(className);
        if (obj == null)
            return null;

        Option.Modifier modifier = null;
        try
        {
            modifier = (Option.Modifier) obj;
        }
        catch (ClassCastException x)
        {
            Stream.format(-2, "Failed to cast option modifier '%s'.\n", className);
            Stream.println(-2, x.toString());
            return null;
        }
        try
        {
            // Setting the target can throw for a class-supplied modifier, so any exception here is
            // caught, its stack trace printed to Stream.err, and the modifier dropped.
            modifier.setTarget(idref);
        }
        catch (Exception x)
        {
            Stream.format(-2, "Failed to initialize option modifier '%s'.\n", className);
            x.printStackTrace(Stream.err);
            return null;
        }

        return modifier;
    }

}
