/*
 * Turns an option-language XML document, plus an optional description document, into a template
 * book of option categories, options, enum selections and modifiers, and a list of token patterns.
 * It then parses token lists against those patterns. Each decode call gives a fresh OptionBook to
 * bookFactory and walks the document recursively. Each element is handed to a decoder by its name.
 * Decoders register categories and options with the book and add patterns through addPattern. The
 * description pass runs second because it finds categories, options and selections already in the
 * book by id and overwrites their names, descriptions and font face. createOptionBook hands out
 * books linked back to this grammar. parse tries the top-level patterns on each token in turn and
 * records the tokens that no pattern matches.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.PackageLogging;
import com.microchip.crownking.Pair;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The {@code OptionGrammar} class represents the language being used.
 */
public class OptionGrammar extends optDendron implements OptionBookFactory {

  /**
   * One logger shared by all instances; warnings here only report odd attribute combinations and
   * do not stop decoding.
   */
  private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();

  // ***** Construction *****

  public OptionGrammar() {
  }

  /**
   * The class loader is set before decoding because decoding is where the validator, modifier,
   * provider and editor-factory classes named in the document are instantiated.
   */
  public OptionGrammar(ClassLoader classLoader, Document optionLanguageDoc, Document optionLanguageDescriptionDoc) {
    this();
    setClassLoader(classLoader);
    decode(optionLanguageDoc, optionLanguageDescriptionDoc);
  }

  /**
   * A new OptionBook replaces any earlier one, so categories and options from a previous decode
   * are dropped. The patterns and topPatterns lists are not cleared here, so decoding twice on one
   * instance keeps the earlier patterns as well.
   */
  public void decode(Node optionLanguageNode) {
    bookFactory = new OptionBook();
    decode_optionLanguage(optionLanguageNode);
  }

  // **********

  private OptionBookFactory bookFactory;

  /**
   * Set to true by any string, boolean or string-list property pattern and never set back to
   * false.
   */
  private boolean isPropertyGrammar = false;

  private String     id;
  private String     name;
  private Version    fromVersion;
  private Version    toVersion;
  private String     desc;
  private String     fontFace;

  /**
   * patterns holds every decoded pattern at any nesting depth. topPatterns holds only the patterns
   * with no parent, in document order, and parse tries only those.
   */
  private List<Pattern> patterns    = new ArrayList<>();
  private List<Pattern> topPatterns = new ArrayList<>();

  /**
   * The description document is optional and null skips it. It must be decoded after the language
   * document because its entries look up categories and options already registered in bookFactory.
   */
  public void decode(Document optionLanguageDoc, Document optionLanguageDescriptionDoc) {
    bookFactory = new OptionBook();
    decode_optionLanguage(optionLanguageDoc.getDocumentElement());
    if (optionLanguageDescriptionDoc != null) {
      decode_optionLanguageDescription(optionLanguageDescriptionDoc.getDocumentElement());
    }
  }

  @Override
  public void addOptionCategoryProvider(OptionCategoryProvider optionCategoryProvider) {
    // $todo$ need to launch into decode at this point
  }

  @Override
  public void addOptionProvider(String optionCategoryID, OptionProvider optionProvider) {
    // $todo$ need to launch into decode at this point
  }

  /**
   * Requires an earlier decode, since bookFactory is only assigned there. Each new book is linked
   * back to this grammar so that it can later be parsed with these patterns.
   */
  @Override
  public OptionBook createOptionBook(Properties contextProps) {
    OptionBook newBook = bookFactory.createOptionBook(contextProps);
    newBook.setOptionGrammar(this);
    return newBook;
  }

  /**
   * Returns the live list of all patterns, nested ones included, not a copy.
   */
  public List<Pattern> getPatterns() {
    return patterns;
  }

  // ***** Decoding *****

  private void decode_optionLanguage(Node node) {
    id   = get(node, "id");
    name = get(node, "name");
    // An empty name falls back to the id, so a language with only an id still has a display name.
    if ("".equals(name)) name = id;
    // Factory
    String versionFactoryClassName = get(node, "versionfactoryclass");
    // versionFactory is replaced only when the document names a factory class; otherwise the
    // existing versionFactory is used for the version bounds and for support history.
    if (!"".equals(versionFactoryClassName)) {
      versionFactory = createVersionFactoryByName(versionFactoryClassName);
    }
    String fromVersion = get(node, "fromversion");
    // Each version bound is parsed only when its attribute is non-empty; otherwise the field stays
    // null.
    if (fromVersion.length() > 0) this.fromVersion = versionFactory.create(fromVersion);
    String toVersion = get(node, "toversion");
    if (toVersion.length() > 0) this.toVersion = versionFactory.create(toVersion);
    desc   = getDocumentation(node);
    // Children are handled in document order and any element name not listed is ignored. Patterns
    // here are passed a null parent, so they become top-level, and their order is the order in
    // which parse tries them.
    for (Node childNode : children(node)) {
      if (is(childNode, "optionCategory")) {
        decode_optionCategory(childNode);
      } else if (is(childNode, "enablePattern")) {
        decode_enablePattern(childNode, null);
      } else if (is(childNode, "disablePattern")) {
        decode_disablePattern(childNode, null);
      } else if (is(childNode, "submatchPattern")) {
        decode_submatchPattern(childNode, null);
      } else if (is(childNode, "modifierPattern")) {
        decode_modifierPattern(childNode, null);
      } else if (is(childNode, "stringPropertyPattern")) {
        decode_stringPropertyPattern(childNode);
      } else if (is(childNode, "booleanPropertyPattern")) {
        decode_booleanPropertyPattern(childNode);
      } else if (is(childNode, "stringListPropertyPattern")) {
        decode_stringListPropertyPattern(childNode);
      }
    }
  }

  // **********

  private void decode_optionCategory(Node node) {
    // These locals shadow the grammar's own id, name and desc fields; the grammar fields are not
    // changed.
    String       id       = get(node, "id");
    String       name     = get(node, "name");
    String       desc     = getDocumentation(node);
    OptionCategory optionCategory = new OptionCategory(id, name, desc);
    optionCategory.setIsHiddenOnReset(decode_isHiddenOnReset(node));
    // The category is registered before its options are decoded, so in the book it comes before
    // them.
    bookFactory.addOptionCategoryProvider(optionCategory);
    for (Node childNode : children(node)) {
      if (is(childNode, "booleanOption")) {
        // Options directly under a category have no parent option; only options nested in a
        // complexOption get a parent id.
        decode_booleanOption(childNode, id, null);
      } else if (is(childNode, "enumOption")) {
        decode_enumOption(childNode, id, null);
      } else if (is(childNode, "rangeOption")) {
        decode_rangeOption(childNode, id, null);
      } else if (is(childNode, "stringOption")) {
        decode_stringOption(childNode, id, null);
      } else if (is(childNode, "stringListOption")) {
        decode_stringListOption(childNode, id, null);
      } else if (is(childNode, "complexOption")) {
        decode_complexOption(childNode, id);
      } else if (is(childNode, "optionProvider")) {
        decode_optionProvider(childNode, id);
      }
    }
  }

  // **********

  private void decode_enablePattern(Node node, Pattern parentPattern) {
    String expr  = get(node, "expr");
    String idref = get(node, "idref");
    // With a null parent the pattern goes to topPatterns; otherwise it is attached to the
    // enclosing submatch pattern only.
    addPattern(new EnablePattern(expr, idref), parentPattern);
  }

  // **********

  private void decode_disablePattern(Node node, Pattern parentPattern) {
    String expr  = get(node, "expr");
    String idref = get(node, "idref");
    addPattern(new DisablePattern(expr, idref), parentPattern);
  }

  // **********

  private void decode_submatchPattern(Node node, Pattern parentPattern) {
    String expr           = get(node, "expr");
    String firstExpr      = get(node, "firstexpr");
    String secondExpr     = get(node, "secondexpr");
    String idref          = get(node, "idref");
    String idref2         = get(node, "idref2");
    String submatchName   = get(node, "submatchname");
    String submatchName2  = get(node, "submatchname2");
    // The pattern is built and registered before its children so that nested enable, disable and
    // submatch patterns can be attached to it as their parent.
    Pattern newPattern = new SubmatchPattern(expr, firstExpr, secondExpr, idref, idref2, submatchName, submatchName2);
    addPattern(newPattern, parentPattern);
    for (Node childNode : children(node)) {
      if (is(childNode, "enablePattern")) {
        decode_enablePattern(childNode, newPattern);
      } else if (is(childNode, "disablePattern")) {
        decode_disablePattern(childNode, newPattern);
      } else if (is(childNode, "submatchPattern")) {
        decode_submatchPattern(childNode, newPattern);
      }
    }
  }

  // **********

  private void decode_modifierPattern(Node node, Pattern parentPattern) {
    String expr = get(node, "expr");
    String name = get(node, "name");
    // The pattern is registered at the top level. Its children become modifiers attached to it,
    // not nested patterns.
    ModifierPattern newPattern = new ModifierPattern(expr, name);
    addPattern(newPattern, null);
    for (Node childNode : children(node)) {
      if (is(childNode, "booleanOptionAssigner")) {
        decode_booleanOptionAssigner(childNode, newPattern);
      } else if (is(childNode, "booleanOptionGroupAssigner")) {
        decode_booleanOptionGroupAssigner(childNode, newPattern);
      } else if (is(childNode, "enumOptionAssigner")) {
        decode_enumOptionAssigner(childNode, newPattern);
      } else if (is(childNode, "optionSuppressor")) {
        decode_optionSuppressor(childNode, newPattern);
      } else if (is(childNode, "optionModifier")) {
        decode_optionModifier(childNode, newPattern);
      }
    }
  }

  // **********

  private void decode_stringPropertyPattern(Node node) {
    // Meeting any property pattern marks the whole grammar as a property grammar.
    isPropertyGrammar = true;
    String expr  = get(node, "expr");
    String idref = get(node, "idref");
    addPattern(new StringPropertyPattern(expr, idref), null);
  }

  // **********

  private void decode_booleanPropertyPattern(Node node) {
    isPropertyGrammar = true;
    String expr  = get(node, "expr");
    String idref = get(node, "idref");
    addPattern(new BooleanPropertyPattern(expr, idref), null);
  }

  // **********

  private void decode_stringListPropertyPattern(Node node) {
    isPropertyGrammar = true;
    String expr  = get(node, "expr");
    String idref = get(node, "idref");
    addPattern(new StringListPropertyPattern(expr, idref), null);
  }

  // ***** Option specialization *****


  private void decode_option(Option newOption, Node node, String categoryID, String parentID) {
    newOption.setID(get(node, "id"));
    newOption.setName(get(node, "name"));
    newOption.setDesc(getDocumentation(node));
    newOption.setCategoryIDRef(categoryID);
    newOption.setParentIDRef(parentID);
    String groupID = get(node, "groupid");
    if (!"".equals(groupID)) newOption.setGroupID(groupID);
    newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
    newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
    newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
    newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));
    newOption.setOverridable(getAsBooleanElse(node, "isoverridable", true));
  }

  // **********

  private void decode_booleanOption(Node node, String categoryID, String parentID) {
    String  id              = get(node, "id");
    String  groupID         = get(node, "groupid");
    String  name            = get(node, "name");
    String  desc            = getDocumentation(node);
    boolean isOverridable   = getAsBooleanElse(node, "isoverridable", true);
    String  falseEmission   = get(node, "falseemission");
    String  trueEmission    = get(node, "trueemission");
    // Default derivation: with falseemission set and trueemission empty the default is "true"; in
    // every other case it starts as "false". Either way, an explicit booldefault attribute wins.
    String  defaultValue     = "false";
    if ((falseEmission.length() > 0) && (trueEmission.length() == 0)) {
      defaultValue = "true";
    }
    if (has(node, "booldefault")) {
        defaultValue = get(node, "booldefault");
    }
    // The preferred value falls back to the already resolved default, so it matches the default
    // unless boolpreferred is given.
    String preferredValue  = defaultValue;
    if (has(node, "boolpreferred")) {
      preferredValue = get(node, "boolpreferred");
    }
    // Only the raw attributes are compared, so the warning fires only when both attributes are
    // written out. It only logs and does not change either value.
    if (has(node, "boolpreferred")
        && has(node, "booldefault")
        && get(node, "boolpreferred").equals(get(node, "booldefault"))) {
      logger.warning("Attribute 'opt:boolpreferred' makes no sense when it has the same value as 'opt:booldefault'");
    }
    BooleanOption newOption = new BooleanOption(id, name, desc, defaultValue, preferredValue, falseEmission, trueEmission);
    newOption.setCategoryIDRef(categoryID);
    newOption.setParentIDRef(parentID);
    if (!"".equals(groupID)) newOption.setGroupID(groupID);
    newOption.setOverridable(isOverridable);
    newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
    newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
    newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
    newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));
    // Modifiers are decoded only from the node that first returns for each tag. falseModifiers run
    // their modifiers on the false state and trueModifiers on the true state.
    Node falseModifiersNode = first(node, "falseModifiers");
    if (falseModifiersNode != null) decode_modifiers(falseModifiersNode, false, newOption);
    Node trueModifiersNode = first(node, "trueModifiers");
    if (trueModifiersNode != null) decode_modifiers(trueModifiersNode, true, newOption);
    // Options are registered with a null category key; the category is carried instead by
    // setCategoryIDRef.
    bookFactory.addOptionProvider(null, newOption);
  }

  // **********

  private Pair<String,Boolean> decode_isHiddenOnReset(Node node) {
    // hideif makes the state true and showif makes it false; see decode_stateOnReset for how the
    // pair is formed.
    return decode_stateOnReset(node, "hideif", "showif");
  }

  // **********

  private Pair<String,Boolean> decode_isGrayedOnReset(Node node) {
    return decode_stateOnReset(node, "grayif", "ungrayif");
  }

  // **********

  private Pair<String,Boolean> decode_isSuppressedOnReset(Node node) {
    return decode_stateOnReset(node, "suppressif", "unsuppressif");
  }

  // **********

  private Pair<String,Boolean> decode_stateOnReset(Node node, String toTrueAttr, String toFalseAttr) {
    // Returns (expression, direction). For example, hideif="X" alone gives ("X", true), showif="X"
    // alone gives ("X", false), and neither gives ("false", null). When both are present the same
    // ("false", null) is returned and a severe message is logged, so the node's attribute is
    // dropped.
    String toTrueProp   = get(node, toTrueAttr);
    String toFalseProp  = get(node, toFalseAttr);
    if (toTrueProp.length() == 0  &&  toFalseProp.length() == 0) {
      return new Pair<String,Boolean>("false", null);
    } else if (toTrueProp.length() > 0  &&  toFalseProp.length() > 0) {
      logger.severe("The '"+toTrueAttr+"' and '"+toFalseAttr+"' attributes musn't be copresent.");
      return new Pair<String,Boolean>("false", null);
    } else if (toTrueProp.length() > 0) {
      return new Pair<String,Boolean>(toTrueProp,  true );
    } else if (toFalseProp.length() > 0) {
      return new Pair<String,Boolean>(toFalseProp, false);
    } else {
      return new Pair<String,Boolean>("false", null);
    }
  }

  // **********

  private void decode_modifiers(Node node, boolean value, BooleanOption parentOption) {
    // value says which boolean state of parentOption the decoded modifiers belong to. Unknown
    // child elements are skipped.
    for (Node childNode : children(node)) {
      if (is(childNode, "booleanOptionAssigner")) {
        decode_booleanOptionAssigner(childNode, value, parentOption);
      } else if (is(childNode, "enumOptionAssigner")) {
        decode_enumOptionAssigner(childNode, value, parentOption);
      } else if (is(childNode, "optionGrayer")) {
        decode_optionGrayer(childNode, value, parentOption);
      } else if (is(childNode, "optionSuppressor")) {
        decode_optionSuppressor(childNode, value, parentOption);
      } else if (is(childNode, "optionModifierTrigger")) {
        decode_optionModifierTrigger(childNode, value, parentOption);
      } else if (is(childNode, "optionModifier")) {
        decode_optionModifier(childNode, value, parentOption);
      }
    }
  }

  // **********

  private void decode_enumOption(Node node, String categoryID, String parentID) {
    String  id            = get(node, "id");
    String  groupID       = get(node, "groupid");
    String  name          = get(node, "name");
    boolean isOverridable = getAsBooleanElse(node, "isoverridable", true);
    // Preferred value resolution order for enums: textpreferred, then the deprecated textinit,
    // then textdefault. For example, textdefault="a" with textinit="b" gives preferred "b" and a
    // deprecation warning.
    String  defaultValue   = get(node, "textdefault");
    String  preferredValue = get(node, "textpreferred");
    // The check runs before the fallbacks, so a preferred value copied from the default later does
    // not trigger this warning.
    if ((preferredValue.length() > 0)&&(preferredValue.equals(defaultValue))) {
      logger.warning("Attribute 'opt:textpreferred' makes no sense when it has the same value as 'opt:textdefault'");
    }
    String  initialValue   = get(node, "textinit");
    if (initialValue.length() > 0) {
      logger.warning("Attribute 'opt:textinit' is deprecated.  Use 'opt:textpreferred' instead.");
      if (preferredValue.length() == 0) {
        preferredValue = initialValue;
      }
    }
    if (preferredValue.length() == 0) {
      preferredValue = defaultValue;
    }
    String  emissionPrefix = get(node, "emissionprefix");
    boolean emitsWhenDefault   = getAsBooleanElse(node, "emitswhendefault", false);
    boolean neverEmits = getAsBooleanElse(node, "neveremits", false);
    boolean ignoresCaseWhileLoading = getAsBooleanElse(node, "ignorescasewhileloading", false);
    boolean ignoresCase = getAsBooleanElse(node, "ignorescase", false);
    boolean clampsWhileLoading = getAsBooleanElse(node, "clampswhileloading", false);
    String  desc   = getDocumentation(node);
    EnumOption newOption = new EnumOption(id, name, desc, defaultValue, preferredValue, emissionPrefix, emitsWhenDefault, neverEmits);
    newOption.setCategoryIDRef(categoryID);
    newOption.setParentIDRef(parentID);
    newOption.setIgnoresCaseWhileLoading(ignoresCaseWhileLoading);
    newOption.setIgnoresCase(ignoresCase);
    newOption.setClampsWhileLoading(clampsWhileLoading);
    if (!"".equals(groupID)) newOption.setGroupID(groupID);
    newOption.setOverridable(isOverridable);
    newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
    newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
    newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
    newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));
    // Fixed selections and selection providers are added to the option in document order.
    for (Node childNode : children(node)) {
      if (is(childNode, "selection")) {
        decode_selection(childNode, newOption);
      } else if (is(childNode, "selectionProvider")) {
        decode_selectionProvider(childNode, newOption);
      }
    }
    // The option is registered only after all its selections are attached.
    bookFactory.addOptionProvider(null, newOption);
  }

  // **********

  private void decode_selection(Node node, EnumOption parentOption) {
    String text = get(node, "text");
    // A selection's id is its text. Description entries and the enum modifiers decoded below are
    // keyed by that text.
    String id   = text;
    String name = get(node, "name"); // Name is always optional.
    String desc = getDocumentation(node);
    EnumOption.Selection newSelection = new EnumOption.Selection(id, text, name, desc);
    newSelection.setSupportHistory(decode_supportHistory(node, versionFactory));
    newSelection.setIsHiddenOnReset(decode_isHiddenOnReset(node));
    newSelection.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));
    for (Node childNode : children(node)) {
      // Both the long and the short element names are accepted as synonyms. Every modifier is
      // keyed by this selection's text, so it applies when the enum takes that value.
      if (is(childNode, "booleanOptionAssigner") || is(childNode, "assignBoolean")) {
        decode_booleanOptionAssigner(childNode, text, parentOption);
      } else if (is(childNode, "enumOptionAssigner")) {
        decode_enumOptionAssigner(childNode, text, parentOption);
      } else if (is(childNode, "optionGrayer") || is(childNode, "grayOption")) {
        decode_optionGrayer(childNode, text, parentOption);
      } else if (is(childNode, "optionSuppressor") || is(childNode, "suppressOption")) {
        decode_optionSuppressor(childNode, text, parentOption);
      } else if (is(childNode, "optionModifierTrigger")) {
        decode_optionModifierTrigger(childNode, text, parentOption);
      } else if (is(childNode, "optionModifier")) {
        decode_optionModifier(childNode, text, parentOption);
      }
    }
    // The selection is added to the option after its modifiers are attached.
    parentOption.addSelectionProvider(newSelection);
  }

  // **********

  private void decode_selectionProvider(Node node, EnumOption parentOption) {
    // The class is instantiated by name and must be an EnumOptionSelectionProvider. A failed cast
    // logs the error and skips the provider; the enum keeps its other selections.
    String className = get(node, "class");
    Object obj = instantiateClassByName(className);
    if (obj == null) return; // Any errors are already reported.
    EnumOptionSelectionProvider provider = null;
    try {
      provider = (EnumOptionSelectionProvider) obj;
    } catch (ClassCastException x) {
      logger.severe(String.format("Failed to cast selection provider '%s'.", className));
      logger.severe(x.toString());
      return;
    }
    parentOption.addSelectionProvider(provider);
  }

  // **********

  private void decode_optionModifierTrigger(Node node, boolean value, BooleanOption parentOption) {
    String idref = get(node, "idref");
    // The trigger only names the target option by idref and is attached to the given boolean state
    // of parentOption.
    Option.ModifierTrigger modifier = new Option.ModifierTrigger();
    modifier.setTarget(idref);
    parentOption.addModifier(value, modifier);
  }

  // **********

  private void decode_optionModifierTrigger(Node node, String text, EnumOption parentOption) {
    String idref = get(node, "idref");
    Option.ModifierTrigger modifier = new Option.ModifierTrigger();
    modifier.setTarget(idref);
    parentOption.addModifier(text, modifier);
  }

  // **********

  private void decode_booleanOptionAssigner(Node node, boolean value, BooleanOption parentOption) {
    String  idref = get(node, "idref");
    // A missing bool attribute defaults to true, so a bare assigner sets its target option to
    // true.
    boolean otherValue  = getAsBooleanElse(node, "bool", true);
    BooleanOption.Assigner modifier = new BooleanOption.Assigner();
    modifier.setTarget(idref);
    modifier.setValue(otherValue);
    parentOption.addModifier(value, modifier);
  }

  // **********

  private void decode_booleanOptionAssigner(Node node, String text, EnumOption parentOption) {
    String  idref = get(node, "idref");
    boolean otherValue  = getAsBooleanElse(node, "bool", true);
    BooleanOption.Assigner modifier = new BooleanOption.Assigner();
    modifier.setTarget(idref);
    modifier.setValue(otherValue);
    parentOption.addModifier(text, modifier);
  }

  // **********

  private void decode_booleanOptionAssigner(Node node, ModifierPattern parentPattern) {
    String  idref = get(node, "idref");
    boolean value  = getAsBooleanElse(node, "bool", true);
    BooleanOption.Assigner modifier = new BooleanOption.Assigner();
    modifier.setTarget(idref);
    modifier.setValue(value);
    parentPattern.addModifier(modifier);
  }

  // **********

  private void decode_booleanOptionGroupAssigner(Node node, ModifierPattern parentPattern) {
    // Targets a group of boolean options by groupidref rather than a single option by id.
    String  groupidref = get(node, "groupidref");
    boolean value      = getAsBooleanElse(node, "bool", true);
    BooleanOption.GroupAssigner modifier = new BooleanOption.GroupAssigner();
    modifier.setTarget(groupidref);
    modifier.setValue(value);
    parentPattern.addModifier(modifier);
  }

  // **********

  private void decode_enumOptionAssigner(Node node, boolean value, BooleanOption parentOption) {
    String idref = get(node, "idref");
    // The text attribute is the value assigned to the target enum option, not the triggering
    // selection.
    String otherValue  = get(node, "text");
    EnumOption.Assigner modifier = new EnumOption.Assigner();
    modifier.setTarget(idref);
    modifier.setValue(otherValue);
    parentOption.addModifier(value, modifier);
  }

  // **********

  private void decode_enumOptionAssigner(Node node, String text, EnumOption parentOption) {
    String idref = get(node, "idref");
    // text is the triggering selection of parentOption; otherText is what the target option is set
    // to.
    String otherText  = get(node, "text");
    EnumOption.Assigner modifier = new EnumOption.Assigner();
    modifier.setTarget(idref);
    modifier.setValue(otherText);
    parentOption.addModifier(text, modifier);
  }

  // **********

  private void decode_enumOptionAssigner(Node node, ModifierPattern parentPattern) {
    String idref = get(node, "idref");
    String value  = get(node, "text");
    EnumOption.Assigner modifier = new EnumOption.Assigner();
    modifier.setTarget(idref);
    modifier.setValue(value);
    parentPattern.addModifier(modifier);
  }

  // **********

  private void decode_optionGrayer(Node node, boolean value, BooleanOption parentOption) {
    String  idref   = get(node, "idref");
    // A missing bool attribute grays the target option; bool="false" ungrays it.
    boolean isGray  = getAsBooleanElse(node, "bool", true);
    Option.Grayer modifier = new Option.Grayer();
    modifier.setTarget(idref);
    modifier.setState(isGray);
    parentOption.addModifier(value, modifier);
  }

  // **********

  private void decode_optionGrayer(Node node, String text, EnumOption parentOption) {
    String  idref   = get(node, "idref");
    boolean isGray  = getAsBooleanElse(node, "bool", true);
    Option.Grayer modifier = new Option.Grayer();
    modifier.setTarget(idref);
    modifier.setState(isGray);
    parentOption.addModifier(text, modifier);
  }

  // **********

  private void decode_optionSuppressor(Node node, boolean value, BooleanOption parentOption) {
    String  idref        = get(node, "idref");
    // A missing bool attribute suppresses the target option; bool="false" unsuppresses it.
    boolean isSuppressed = getAsBooleanElse(node, "bool", true);
    Option.Suppressor modifier = new Option.Suppressor();
    modifier.setTarget(idref);
    modifier.setState(isSuppressed);
    parentOption.addModifier(value, modifier);
  }

  // **********

  private void decode_optionSuppressor(Node node, String text, EnumOption parentOption) {
    String  idref        = get(node, "idref");
    boolean isSuppressed = getAsBooleanElse(node, "bool", true);
    Option.Suppressor modifier = new Option.Suppressor();
    modifier.setTarget(idref);
    modifier.setState(isSuppressed);
    parentOption.addModifier(text, modifier);
  }

  // **********

  private void decode_optionSuppressor(Node node, ModifierPattern parentPattern) {
    String  idref        = get(node, "idref");
    boolean isSuppressed = getAsBooleanElse(node, "bool", true);
    Option.Suppressor modifier = new Option.Suppressor();
    modifier.setTarget(idref);
    modifier.setState(isSuppressed);
    parentPattern.addModifier(modifier);
  }

  // **********

  private void decode_optionModifier(Node node, boolean value, BooleanOption parentOption) {
    String              className = get(node, "class");
    String              idref     = get(node, "idref");
    // A class that cannot be created, cast or targeted gives null, and then nothing is attached;
    // the error is already logged by the helper.
    Option.Modifier modifier  = createOptionModifierByName(className, idref);
    if (modifier != null) {
      parentOption.addModifier(value, modifier);
    }
  }

  // **********

  private void decode_optionModifier(Node node, String text, EnumOption parentOption) {
    String              className = get(node, "class");
    String              idref     = get(node, "idref");
    Option.Modifier modifier  = createOptionModifierByName(className, idref);
    if (modifier != null) {
      parentOption.addModifier(text, modifier);
    }
  }

  // **********

  private void decode_optionModifier(Node node, ModifierPattern parentPattern) {
    String              className = get(node, "class");
    String              idref     = get(node, "idref");
    Option.Modifier modifier  = createOptionModifierByName(className, idref);
    if (modifier != null) {
      parentPattern.addModifier(modifier);
    }
  }

  // **********

  private void decode_rangeOption(Node node, String categoryID, String parentID) {
    String  id         = get(node, "id");
    String  groupID    = get(node, "groupid");
    String  name       = get(node, "name");
    String  desc       = getDocumentation(node);
    boolean isOverridable = getAsBooleanElse(node, "isoverridable", true);
    // tovalue is read with no fallback; the other bounds have defaults. For example, only
    // tovalue="10" gives from 0, step 1, default 0 and preferred 0. The default falls back to
    // fromvalue and the preferred value to the resolved default.
    int     toValue    = getAsInteger(node, "tovalue");
    int     fromValue  = getAsIntegerElse(node, "fromvalue", 0);
    int     stepValue  = getAsIntegerElse(node, "stepvalue", 1);
    int     defaultValue = getAsIntegerElse(node, "defaultvalue", fromValue);
    int     preferredValue = getAsIntegerElse(node, "preferredvalue", defaultValue);
    String  emissionPrefix = get(node, "emissionprefix");
    String  emissionSuffix = get(node, "emissionsuffix");
    boolean emitsWhenDefault   = getAsBooleanElse(node, "emitswhendefault", false);
    boolean neverEmits = getAsBooleanElse(node, "neveremits", false);
    RangeOption newOption = new RangeOption(id, name, desc, fromValue, toValue, stepValue,
        defaultValue, preferredValue, emissionPrefix, emissionSuffix, emitsWhenDefault, neverEmits);
    newOption.setCategoryIDRef(categoryID);
    newOption.setParentIDRef(parentID);
    if (!"".equals(groupID)) newOption.setGroupID(groupID);
    newOption.setOverridable(isOverridable);
    newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
    newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
    newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
    newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));
    bookFactory.addOptionProvider(null, newOption);
  }

  // **********

  private void decode_stringOption(Node node, String categoryID, String parentID) {
    String  id        = get(node, "id");
    String  groupID   = get(node, "groupid");
    String  name      = get(node, "name");
    String  desc      = getDocumentation(node);
    boolean isOverridable = getAsBooleanElse(node, "isoverridable", true);
    String  defaultValue   = get(node, "textdefault");
    String  preferredValue = get(node, "textpreferred");
    // Same preferred-value resolution as enum options: textpreferred, then the deprecated
    // textinit, then textdefault.
    if ((preferredValue.length() > 0)&&(preferredValue.equals(defaultValue))) {
      logger.warning("Attribute 'opt:textpreferred' make no sense when it has the same value as 'opt:textdefault'");
    }
    String  initialValue   = get(node, "textinit");
    if (initialValue.length() > 0) {
      logger.warning("Attribute 'opt:textinit' is deprecated.  Use 'opt:textpreferred' instead.");
      if (preferredValue.length() == 0) {
        preferredValue = initialValue;
      }
    }
    if (preferredValue.length() == 0) {
      preferredValue = defaultValue;
    }
    String  emissionPrefix = get(node, "emissionprefix");
    boolean isPath         = getAsBooleanElse(node, "ispath", false);
    // isfile and isdirectory each default to ispath. For example, ispath="true" with
    // isdirectory="false" gives file true and directory false.
    boolean isFile         = getAsBooleanElse(node,  "isfile", isPath);
    boolean isDirectory    = getAsBooleanElse(node,  "isdirectory", isPath);
    // Slash normalization defaults to "none" when the attribute is absent.
    String  slashNormalization = getElse(node, "slashnormalization", "none");
    boolean isBrowsable        = getAsBooleanElse(node, "isbrowsable", false);
    String  validationExpr = get(node, "expr");
    String  validatorClassName = get(node, "validatorclass"); // Optional.
    Option.Validator validator = null;
    // A validatorclass takes precedence over expr. If the class is named but cannot be created or
    // cast, validator stays null and expr is not used as a fallback.
    if (!"".equals(validatorClassName)) {
      validator = createValidatorByName(validatorClassName);
      // Only CloneableValidator instances receive the a0 and a1 attributes, in that order, as a
      // two-element array.
      if (validator instanceof CloneableValidator) {
        String[] args = new String[2];
        args[0] = get(node, "a0");
        args[1] = get(node, "a1");
        ((CloneableValidator) validator).construct(args);
      }
    } else if (!"".equals(validationExpr)) {
      validator = new ExprOptionValidator(validationExpr);
    }
    Class dialogBasedEditorFactoryClass = null;
    String dialogbasededitorfactoryclass = get(node, "dialogbasededitorfactoryclass");
    // The editor factory class is loaded only when named; otherwise null is passed on to the
    // option.
    if (!"".equals(dialogbasededitorfactoryclass)) {
      dialogBasedEditorFactoryClass = loadClassByName(dialogbasededitorfactoryclass);
    }
    Option newOption = new StringOption(id, name, desc, defaultValue, preferredValue, emissionPrefix,
        isFile, isDirectory, slashNormalization,
        isBrowsable, validator);
    newOption.setCategoryIDRef(categoryID);
    newOption.setParentIDRef(parentID);
    if (!"".equals(groupID)) newOption.setGroupID(groupID);
    newOption.setOverridable(isOverridable);
    newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
    ((StringOption) newOption).setDialogBasedEditorFactoryClass(dialogBasedEditorFactoryClass);
    newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
    newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
    newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));
    bookFactory.addOptionProvider(null, newOption);
  }

  // **********

  private void decode_stringListOption(Node node, String categoryID, String parentID) {
    String  id        = get(node, "id");
    String  name      = get(node, "name");
    String  desc      = getDocumentation(node);
    String  groupID   = get(node, "groupid");
    boolean isOverridable = getAsBooleanElse(node, "isoverridable", true);
    String  defaultValue   = get(node, "textdefault");
    String  preferredValue = get(node, "textpreferred");
    if ((preferredValue.length() > 0) && (preferredValue.equals(defaultValue))) {
      logger.warning("Attribute 'opt:textpreferred' make no sense when it has the same value as 'opt:textdefault'");
    }
    // String-list options have no textinit fallback; an empty preferred value simply takes the
    // default.
    if (preferredValue.length() == 0) {
      preferredValue = defaultValue;
    }
    String  emissionPrefix    = get(node, "emissionprefix");
    String  emissionSeparator = get(node, "emissionseparator");
    boolean isPath         = getAsBooleanElse(node, "ispath", false);
    boolean isFile         = getAsBooleanElse(node,  "isfile", isPath);
    boolean isDirectory    = getAsBooleanElse(node,  "isdirectory", isPath);
    String  slashNormalization = getElse(node, "slashnormalization", "none");
    boolean isBrowsable        = getAsBooleanElse(node, "isbrowsable", false);
    // A non-empty browse info selects the second constructor, which takes browseInfo in place of
    // isBrowsable. In that case the isbrowsable attribute is not passed on.
    String  browseInfo         = decode_browseinfo(node);
    String  validationExpr = get(node, "expr");
    String  validatorClassName = get(node, "validatorclass"); // Optional.
    Option.Validator validator = null;
    if (!"".equals(validatorClassName)) {
      validator = createValidatorByName(validatorClassName);
      if (validator instanceof CloneableValidator) {
        String[] args = new String[2];
        args[0] = get(node, "a0");
        args[1] = get(node, "a1");
        ((CloneableValidator) validator).construct(args);
      }
    } else if (!"".equals(validationExpr)) {
      validator = new ExprOptionValidator(validationExpr);
    }
    StringListOption newOption = (null == browseInfo || browseInfo.isEmpty()) ?
        new StringListOption(id, name, desc, emissionPrefix, emissionSeparator,
                             isFile, isDirectory, slashNormalization, isBrowsable,
                             validator) :
        new StringListOption(id, name, desc, emissionPrefix, emissionSeparator,
                             isFile, isDirectory, slashNormalization, browseInfo,
                             validator);
    // Default and preferred values are set through setters after construction because neither
    // constructor takes them.
    newOption.setDefaultValue(defaultValue);
    newOption.setPreferredValue(preferredValue);
    newOption.setCategoryIDRef(categoryID);
    newOption.setParentIDRef(parentID);
    if (!"".equals(groupID)) newOption.setGroupID(groupID);
    newOption.setOverridable(isOverridable);
    newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
    newOption.setIsHiddenOnReset(decode_isHiddenOnReset(node));
    newOption.setIsGrayedOnReset(decode_isGrayedOnReset(node));
    newOption.setIsSuppressedOnReset(decode_isSuppressedOnReset(node));
    bookFactory.addOptionProvider(null, newOption);
  }

  // **********

  private void decode_complexOption(Node node, String categoryID) {
    String  id        = get(node, "id");
    String  name      = get(node, "name");
    String  groupID   = get(node, "groupid");
    String  emissionPrefix    = get(node, "emissionprefix");
    String  emissionSeparator = get(node, "emissionseparator");
    // The complex option gets an empty description and, unlike the other option kinds, no
    // overridable flag or on-reset states.
    Option newOption = new ComplexOption(id, name, "", emissionPrefix, emissionSeparator);
    newOption.setCategoryIDRef(categoryID);
    if (!"".equals(groupID)) newOption.setGroupID(groupID);
    newOption.setSupportHistory(decode_supportHistory(node, versionFactory));
    // The complex option is registered before its children, so it comes before them in the book's
    // provider order.
    bookFactory.addOptionProvider(null, newOption);
    // Only simple option kinds are accepted as children. Each child gets the same category and
    // this option's id as its parent; complexOption and optionProvider children are ignored.
    for (Node childNode : children(node)) {
      if (is(childNode, "booleanOption")) {
        decode_booleanOption(childNode, categoryID, newOption.getID());
      } else if (is(childNode, "enumOption")) {
        decode_enumOption(childNode, categoryID, newOption.getID());
      } else if (is(childNode, "rangeOption")) {
        decode_rangeOption(childNode, categoryID, newOption.getID());
      } else if (is(childNode, "stringOption")) {
        decode_stringOption(childNode, categoryID, newOption.getID());
      } else if (is(childNode, "stringListOption")) {
        decode_stringListOption(childNode, categoryID, newOption.getID());
      }
    }
  }

  // **********

  private void decode_optionProvider(Node node, String categoryID) {
    // The class must be an OptionProvider; a failed cast logs the error and skips it.
    String className = get(node, "class");
    Object obj = instantiateClassByName(className);
    if (obj == null) return; // Any errors are already reported.
    OptionProvider provider = null;
    try {
      provider = (OptionProvider) obj;
    } catch (ClassCastException x) {
      logger.severe(String.format("Failed to cast option provider '%s'.", className));
      logger.severe(x.toString());
      return;
    }
    // Unlike option elements, a provider is registered under its category id key.
    bookFactory.addOptionProvider(categoryID, provider);
  }

  // ***** Read in option description for the given option language *****

  private void decode_optionLanguageDescription(Node node) {
    String idref = get(node, "idref");
    // A mismatch between idref and the language id is only logged; the description is applied
    // anyway.
    if (!id.equals(idref)) {
      logger.severe("Warning: id != idref");
    }
    // The name is replaced only when the attribute is present, and the description only when it is
    // non-empty, so a description document can override selectively.
    if (has(node, "name")) {
      name = get(node, "name");
    }
    String desc = getDocumentation(node);
    if (desc.length() > 0) {
      this.desc = desc;
    }
    // Font faces are gathered in document order, skipping any that are empty.
    List<String> suitableFaces = new ArrayList<String>();
    for (Node childNode : children(node)) {
      if (is(childNode, "font")) {
        String suitableFace = decode_font(childNode);
        if ((suitableFace != null)  &&  (suitableFace.length() > 0)) {
          suitableFaces.add(suitableFace);
        }
      }
    }
    String fontFace = "";
    if (suitableFaces.size() > 0) {
      // Picks the first listed face that is installed locally. For example, candidates [A, B] with
      // only B installed gives B; if none is installed the face stays "". The graphics environment
      // is only queried when at least one candidate exists.
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      String[] supportedFaces = env.getAvailableFontFamilyNames();
      for (String suitableFace : suitableFaces) {
        for (String supportedFace : supportedFaces) {
          if (supportedFace.equals(suitableFace)) {
            fontFace = supportedFace;
            break;
          }
        }
        if (fontFace.length() > 0) break;
      }
    }
    // The grammar's own font face is set only when this description actually overrode the name or
    // the description.
    if (has(node, "name")  ||  (desc.length() > 0)) {
      setFontFace(fontFace);
    }
    for (Node childNode : children(node)) {
      if (is(childNode, "optionCategoryDescription")) {
        // The same resolved face, possibly "", is passed to every category description and on to
        // the options and selections under it.
        decode_optionCategoryDescription(childNode, fontFace);
      }
    }
  }

  // **********

  private String decode_font(Node node) {
    return get(node, "face");
  }

  // **********

  private void decode_optionCategoryDescription(Node node, String fontFace) {
    // The cast holds because both decode methods assign an OptionBook to bookFactory.
    OptionBook book = (OptionBook) bookFactory;
    String idref = get(node, "idref");
    // Only the first category whose id equals idref is updated. Providers that are not
    // OptionCategory instances, such as ones added from code, are skipped.
    for (OptionCategoryProvider provider : book.getOptionCategoryProviders()) {
      if (!(provider instanceof  OptionCategory)) continue;
      OptionCategory category = (OptionCategory) provider;
      if (!category.getID().equals(idref)) continue;
      if (has(node, "name")) {
        category.setName(get(node, "name"));
      }
      String desc = getDocumentation(node);
      if (desc.length() > 0) {
        category.setDesc(desc);
      }
      // The font face is applied only to entries whose text this description replaced, so
      // untouched text keeps its original face.
      if (has(node, "name")  ||  (desc.length() > 0)) {
        category.setFontFace(fontFace);
      }
      break;
    }
    // Option descriptions are processed even when no category matched idref.
    for (Node childNode : children(node)) {
      if (is(childNode, "optionDescription")) {
        decode_optionDescription(childNode, fontFace);
      }
    }
  }

  // **********

  private void decode_optionDescription(Node node, String fontFace) {
    OptionBook book = (OptionBook) bookFactory;
    String idref = get(node, "idref");
    // Scans every registered provider and updates only the first Option whose id equals idref.
    for (Pair<String,OptionProvider> pair : book.getOptionProviders()) {
      OptionProvider provider = pair.second;
      if (!(provider instanceof  Option)) continue;
      Option option = (Option) provider;
      if (!option.getID().equals(idref)) continue;
      if (has(node, "name")) {
        option.setName(get(node, "name"));
      }
      String desc = getDocumentation(node);
      if (desc.length() > 0) {
        option.setDesc(desc);
      }
      if (has(node, "name")  ||  (desc.length() > 0)) {
        option.setFontFace(fontFace);
      }
      break;
    }
    for (Node childNode : children(node)) {
      if (is(childNode, "selectionDescription")) {
        decode_selectionDescription(childNode, fontFace);
      } else if (is(childNode, "optionDescription")) {
        decode_optionDescription(childNode, fontFace);
      }
    }
  }

  // **********

  private void decode_selectionDescription(Node node, String fontFace) {
    OptionBook book = (OptionBook) bookFactory;
    String idref = get(node, "idref");
    // The enum option is found through the enclosing element's idref, so a selection description
    // only works nested directly inside its optionDescription.
    String optionIDRef = get(node.getParentNode(), "idref"); // the option of the enclosing option description
    for (Pair<String,OptionProvider> pair : book.getOptionProviders()) {
      OptionProvider provider = pair.second;
      if (!(provider instanceof EnumOption)) continue;
      EnumOption enumOption = (EnumOption) provider;
      if (!enumOption.getID().equals(optionIDRef)) continue;
      for (EnumOptionSelectionProvider selectionProvider : enumOption.getSelectionProviders()) {
        if (!(selectionProvider instanceof EnumOption.Selection)) continue;
        EnumOption.Selection sel = (EnumOption.Selection) selectionProvider;
        // Matches by selection id, which decode_selection set equal to the selection text.
        if (sel.getID().equals(idref)) {
          if (has(node, "name")) {
            sel.setName(get(node, "name"));
          }
          String desc = getDocumentation(node);
          if (desc.length() > 0) {
            sel.setDesc(desc);
          }
          if (has(node, "name") || (desc.length() > 0)) {
            sel.setFontFace(fontFace);
          }
          // Returns after the first match, so duplicate selection ids beyond the first are not
          // updated.
          return;
        }
      }
    }
  }

  // ***** Support *****

  protected void addPattern(Pattern pattern, Pattern parentPattern) {
    // Null is ignored. Every pattern is recorded in patterns, but only parentless ones go to
    // topPatterns; nested ones are reachable only through their parent.
    if (pattern == null) return;
    patterns.add(pattern);
    if (parentPattern != null) {
        parentPattern.addPattern(pattern);
    } else {
        topPatterns.add(pattern);
    }
  }

  // ***** Accessing *****

  public boolean isPropertyGrammar() {
      return isPropertyGrammar;
  }

  public String getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
          this.desc = desc;
  }

  public String getFontFace() {
          return fontFace;
  }

  public void setFontFace(String fontFace) {
          this.fontFace = fontFace;
  }

  // ***** Parsing *****

  private List<String> unmatchedTokens = new ArrayList<String>();

  /**
   * Clears the previous call's unmatched tokens first. When doReset is true every option is
   * soft-reset before any tokens are applied.
   */
  public void parse(OptionBook book, List<String> tokens, boolean doReset) {
    unmatchedTokens.clear();
    if (doReset) {
      for (Option option : book.getOptions()) {
        option.softReset();
      }
    }

    // Modifiers of every option fire before token matching, so the effects of the current values
    // are applied before the tokens change them.
    for (Option option : book.getOptions()) {
      option.fireModifiers();
    }
    int n = 0;
    // Each pass advances n by at least one, so the loop always ends. For the last token the
    // lookahead is "", which lets a pattern that needs a following value see that none exists.
    while (n < tokens.size()) {
      String token = tokens.get(n);
      String nextToken = "";
      if ((n + 1) < tokens.size()) {
        nextToken = tokens.get(n + 1);
      }
      boolean foundMatch = false;
      // Top-level patterns are tried in declaration order and the first positive count wins. For
      // example, with tokens [a, b, c], if a pattern returns 2 for "a" then "b" is consumed too, n
      // becomes 2, and "c" is tried next.
      for (Pattern pattern : topPatterns) {
        int matchCount = pattern.match(book, token, nextToken);
        if (matchCount > 0) {
          foundMatch = true;
          n += matchCount;
          break;
        }
      }
      if (!foundMatch) {
        // A token that no pattern accepts is recorded in order and skipped one position at a time.
        unmatchedTokens.add(token);
        ++n;
      }
    }
  }

  /**
   * Returns the live list, which the next parse call clears and refills.
   */
  public List<String> getUnmatchedTokens() {
    return unmatchedTokens;
  }

  // ***** Support *****

  private Option.Validator createValidatorByName(String className) {
    // Returns null when the class cannot be instantiated or is not an Option.Validator; each
    // failure is logged before returning.
    Object obj = instantiateClassByName(className);
    if (obj == null) return null; // Any errors are already reported.
    Option.Validator validator = null;
    try {
      validator = (Option.Validator) obj;
    } catch (ClassCastException x) {
      logger.severe(String.format("Failed to cast option validator '%s'.", className));
      logger.severe(x.toString());
      return null;
    }
    return validator;
  }

  // **********

  private Option.Modifier createOptionModifierByName(String className, String idref) {
    Object obj = instantiateClassByName(className);
    if (obj == null) return null; // Any errors are already reported.
    Option.Modifier modifier = null;
    try {
      modifier = (Option.Modifier) obj;
    } catch (ClassCastException x) {
      logger.severe(String.format("Failed to cast option modifier '%s'.",className));
      logger.severe(x.toString());
      return null;
    }
    // setTarget is guarded because a modifier loaded by name may reject the idref. Any exception
    // drops the modifier after logging its stack trace, and callers then attach nothing.
    try {
      modifier.setTarget(idref);
    } catch (Exception x) {
      logger.severe(String.format("Failed to initialize option modifier '%s'.", className));
      logger.severe(PackageLogging.getStackTraceAsString(x));
      return null;
    }
    return modifier;
  }

}
