/*
 * Shows option-language grammars in a Swing window where a user can browse languages and their
 * categories, edit option values in a table, parse a command line into options, watch the emitted
 * command line, reset, and store values. main calls parseArgs and then run. run loads the
 * languages, builds one table model per category, loads saved values from properties files and
 * then builds and lays out the widgets. The tree selection listener sets currentLang and
 * currentModel, which the reset, parse and store listeners then read. The table is made before the
 * models and the frame because both take it as an argument.
 */
package com.microchip.crownking.opt.swing;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;
import com.microchip.crownking.opt.OptionCategory;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.Version;
import com.microchip.crownking.opt.util.IDNamePair;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class Demo {
  /**
   * All loaded languages, in load order; the same order fills the category tree.
   */
  protected List< OptionLanguage > langs;

  /**
   * Table models keyed "languageID.categoryID", each paired with its owning language; categories
   * for which no model could be created have no entry.
   */
  protected Map< String, Pair< OptionLanguage, OptionTable.Model > > tableModels;

  /**
   * Maps each language ID to the base name of its properties file; run maps every ID to itself, so
   * files are "<ID>.properties" relative to the working directory.
   */
  protected Map< String, String > filenames;

  /**
   * Language of the selected tree node, or null when nothing usable is selected.
   */
  protected OptionLanguage currentLang;

  /**
   * Model of the selected category; stays null when a language node is selected, so listeners
   * check it before firing table events.
   */
  protected OptionTable.Model currentModel;

  /**
   * Fixed pixel height of the lower panel; layoutContentWidgets gives the split pane whatever
   * height is left above it.
   */
  protected static final int basePaneHeight = 250;

  protected JFrame frame;

  protected JSplitPane splitPane;

  protected JTree tree;

  protected JScrollPane treeScrollPane;

  protected JButton resetButton;

  protected ResetListener resetListener;

  protected OptionTable table;

  protected JScrollPane tableScrollPane;

  protected JScrollPane infoScrollPane;

  protected JLabel parseLabel;

  protected JTextField parseText;

  protected JButton parseButton;

  protected ParseListener parseListener;

  protected JLabel emissionLabel;

  protected JTextArea emissionText;

  protected JScrollPane emissionScrollPane;

  protected JButton storeButton;

  protected StoreListener storeListener;

  protected JPanel basePane;

  protected SpringLayout contentLayout;

  protected SpringLayout basePaneLayout;

  /**
   * Rebuilds the emission text whenever a model of its language changes; each category model gets
   * its own instance bound to that model's language.
   */
  protected class OptionTableModelListener implements TableModelListener {
    OptionLanguage lang;

    OptionTableModelListener(OptionLanguage lang) {
      this.lang = lang;
    }

    /**
     * Pairs are joined with single spaces, and property languages write each as key=value; pairs
     * (O,2) and (g,-g) give "O=2 g=-g", or "2 -g" otherwise.
     */
    public void tableChanged(TableModelEvent e) {
      String emission = "";
      List< Pair< String, String > > pairs = lang.emit(version);
      for (Pair< String, String > pair: pairs) {
        if (emission.length() > 0) emission += " ";
        if (lang.isPropertyLanguage()) emission += pair.first + "=";
        emission += pair.second;
      }
      emissionText.setText(emission);
    }
  }

  /**
   * Updates the table, description, emission text and button states to match the node chosen in
   * the category tree.
   */
  protected class CategoryTreeSelectionListener
  implements TreeSelectionListener {
    public void valueChanged(TreeSelectionEvent e) {
      // State and buttons are cleared first so that a deselection or an unmatched node leaves
      // nothing active.
      currentLang = null;
      currentModel = null;
      parseButton.setEnabled(false);
      resetButton.setEnabled(false);
      TreePath path = tree.getSelectionPath();
      if (path == null || path.getPathCount() == 0) return;

      // Joins the IDs of every node on the path with dots, adding a dot only once the string is
      // non-empty; the result is matched against language IDs and tableModels keys.
      String dottedID = "";
      int count = path.getPathCount();
      for (int n = 0; n < count; ++n) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
          path.getPathComponent(n);
        IDNamePair pair = (IDNamePair) node.getUserObject();
        if (dottedID.length() > 0) dottedID += ".";
        dottedID += pair.getID();
      }

      // The table is emptied before either branch, so a language node, or a category with no
      // model, shows a blank table.
      table.setModel(new DefaultTableModel());
      emissionText.setText("");
      storeButton.setEnabled(false);
      // Paths of length 2 end at a language node; the language with the matching ID gets its
      // description and full emission, but no table.
      if (count == 2) {
        for (OptionLanguage lang: langs) {
          if (lang.getID().equals(dottedID)) {
            currentLang = lang;
            parseButton.setEnabled(true);
            resetButton.setEnabled(true);
            // A language font face replaces the family while keeping the current style and size;
            // setting a null font makes the component use its parent's font again.
            if (lang.getFontFace() != null && lang.getFontFace().length() > 0) {
              table.getDescriptionComponent().setFont(
                new java.awt.Font(
                  lang.getFontFace(),
                  table.getDescriptionComponent().getFont().getStyle(),
                  table.getDescriptionComponent().getFont().getSize()
                )
              );
            }
            else {
              table.getDescriptionComponent().setFont(null);
            }
            table.setDescription(lang.getDesc());
            String emission = "";
            List< Pair< String, String > > emissionPairs = currentLang.emit(version);
            for (Pair< String, String > emissionPair: emissionPairs) {
              if (emission.length() > 0) emission += " ";
              if (currentLang.isPropertyLanguage()) {
                emission += emissionPair.first + "=";
              }
              emission += emissionPair.second;
            }
            emissionText.setText(emission);
            storeButton.setEnabled(true);
          }
        }
      }
      else if (count == 3 && tableModels.containsKey(dottedID)) {
        // Paths of length 3 end at a category node, and only categories that received a model in
        // run are handled here.
        Pair< OptionLanguage, OptionTable.Model > pair
          = tableModels.get(dottedID);
        currentLang = pair.first;
        currentModel = pair.second;
        parseButton.setEnabled(true);
        resetButton.setEnabled(true);
        // The category ID is the second dot-separated segment of the path ID and is used to find
        // the category for its description and font.
        String catID = dottedID.split("\\.")[1];
        categoryListLoop:
        for (OptionCategory cat: currentLang.getOptionCategories()) {
          if (!cat.getID().equals(catID)) continue categoryListLoop;
          if (cat.getFontFace() != null && cat.getFontFace().length() > 0) {
            table.getDescriptionComponent().setFont(
              new java.awt.Font(
                cat.getFontFace(),
                table.getDescriptionComponent().getFont().getStyle(),
                table.getDescriptionComponent().getFont().getSize()
              )
            );
          }
          else {
            table.getDescriptionComponent().setFont(null);
          }
          table.setDescription(cat.getDesc());
          // Stops at the first category whose ID matches.
          break;
        }
        // The model is installed after the description so the table shows this category's rows.
        table.setModel(currentModel);
        String emission = "";
        List< Pair< String, String > > emissionPairs = currentLang.emit(version);
        for (Pair< String, String > emissionPair: emissionPairs) {
          if (emission.length() > 0) emission += " ";
          if (currentLang.isPropertyLanguage()) {
            emission += emissionPair.first + "=";
          }
          emission += emissionPair.second;
        }
        emissionText.setText(emission);
        storeButton.setEnabled(true);
      }
    }
  }

  /**
   * Applies a hard reset to the current language's values; firing a structure change on the model
   * makes the table rebuild from the reset values, and when a language node is selected only the
   * language is reset.
   */
  protected class ResetListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      currentLang.hardReset();
      if (currentModel != null) currentModel.fireTableStructureChanged();
    }
  }

  /**
   * Runs for both Enter in the text field and the Parse button.
   */
  protected class ParseListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The text field fires this even when no language is chosen.
      if (currentLang == null) return;
      // Tokens are split on single spaces after trimming, so runs of spaces give empty tokens and
      // an empty field gives one empty token.
      String[] tokenArray = parseText.getText().trim().split(" ");
      List< String > tokenList = new ArrayList< String >();
      for (String token: tokenArray) tokenList.add(token);
      currentLang.parse(tokenList);
      // A structure change makes the table redraw with the values the parse set.
      if (currentModel != null) currentModel.fireTableStructureChanged();
    }
  }

  /**
   * Writes the current language's values to "<ID>.properties", the same path run reads on startup,
   * so stored values come back on the next launch unless loading is suppressed.
   */
  protected class StoreListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The Store button is enabled only after a selection has set currentLang.
      try {
        String propsFilePath = filenames.get(currentLang.getID())
          + ".properties";
        System.out.format("Storing option values to '%s'.\n", propsFilePath);
        Properties props = currentLang.store();
        try (FileOutputStream out = new FileOutputStream(propsFilePath)) {
          props.store(out, "");
        }
      } catch (Exception x) {
        Stream.err.println("Failed to store.");
      }
    }
  }

  /**
   * parseArgs may later replace the default locale through --locale.
   */
  public Demo() {
    locale = Locale.getDefault();
  }

  /**
   * Loads the languages and builds the whole window; parseArgs must run first because this reads
   * extraGrammarFiles, locale, contextProps, version, baseDir and initialBrowseDir.
   */
  public void run()
  throws Anomaly, org.xml.sax.SAXException,
  java.io.IOException, javax.xml.parsers.ParserConfigurationException {
    langs = new ArrayList< OptionLanguage >();
    // With no grammar files on the command line, the fixed demo grammars are loaded from a
    // directory beside the code location.
    if (extraGrammarFiles.isEmpty()) {
      String demoDir;
      // The demo directory is derived from where this class was loaded: a path such as
      // "/opt/lib/opt.jar" loses its last segment to give "/opt/lib", and demoDir becomes
      // "/opt/lib/../demo".
      String jarDir = Demo.class.getProtectionDomain()
        .getCodeSource().getLocation().getFile();
      System.out.println(jarDir);
      // Anything from the last '!' on is dropped, as in a jar URL path, before the last path
      // segment is removed.
      int lastBang = jarDir.lastIndexOf('!');
      if (lastBang >= 0) {
        jarDir = jarDir.substring(0, lastBang);
      }
      int lastSlash = jarDir.lastIndexOf('/');
      if (lastSlash >= 0) {
        jarDir = jarDir.substring(0, jarDir.lastIndexOf('/'));
      }
      if (jarDir.startsWith("file:")) {
        jarDir = jarDir.substring("file:".length());
      }
      demoDir = jarDir + "/../demo";

      String[] tools = {
        "hi-tech-global.optionLanguage.xml",
        "hi-tech-comp.optionLanguage.xml",
        "hi-tech-link.optionLanguage.xml",
        "realice.optionLanguage.xml",
        "MPASMWIN.optionLanguage.xml",
        "MPLINK.optionLanguage.xml",
        "mcc18.optionLanguage.xml",
        "pic30-as.optionLanguage.xml",
        "pic30-gcc.optionLanguage.xml",
        "pic30-ld.optionLanguage.xml",
        "pic32-as.optionLanguage.xml",
        "pic32-gcc.optionLanguage.xml",
        "pic32-ld.optionLanguage.xml",
      };
      for (String tool: tools) {
        langs.add(new OptionLanguage(demoDir + "/" + tool, locale,
          contextProps, null));
        // Only this grammar gets a support history merged, and it goes into the language just
        // added at the end of the list.
        if (tool.equals("MPASMWIN.optionLanguage.xml")) {
          FileInputStream fileInputStream
            = new FileInputStream(demoDir
            + "/MPASMWIN.optionLanguageSupportHistory.xml");
          langs.get(langs.size() - 1).mergeSupportHistory(fileInputStream);
        }
      }
    }
    else {
      // Each argument file is loaded in order; a companion
      // "<base>.optionLanguageSupportHistory.xml" is merged only when the grammar name ends in
      // ".optionLanguage.xml" and that file exists.
      for (String file: extraGrammarFiles) {
        OptionLanguage optionLanguage = new OptionLanguage(file, locale,
          contextProps, null);
        String grammarFileBaseName = null;
        if (file.endsWith(".optionLanguage.xml")) {
          grammarFileBaseName = file.substring(0,
            file.lastIndexOf(".optionLanguage.xml"));
        }
        if (grammarFileBaseName != null) {
          String supportHistoryFilePath
            = grammarFileBaseName + ".optionLanguageSupportHistory.xml";
          File supportHistoryFile = new File(supportHistoryFilePath);
          if (supportHistoryFile.exists()) {
            System.out.format("Merging external support history from '%s'.\n",
              supportHistoryFilePath);
            FileInputStream supportHistoryInputStream
              = new FileInputStream(supportHistoryFile);
            optionLanguage.mergeSupportHistory(supportHistoryInputStream);
          }
        }
        langs.add(optionLanguage);
      }
    }
    // The table must exist here because each model below is created against it.
    makeOptionTable();
    tableModels = new TreeMap< String, Pair<
      OptionLanguage, OptionTable.Model > >();
    for (OptionLanguage lang: langs) {
      for (OptionCategory category: lang.getOptionCategories()) {
        // A Version is built only from a non-empty --version value; otherwise null goes to the
        // model.
        Version v = null;
        if (version != null && version.length() > 0) {
          v = new Version(version);
        }
        OptionTable.Model model = OptionTable.Model.create(category,
          table, v);
        // Categories without a model get no map entry, so the tree shows them but selecting one
        // leaves the table empty.
        if (model == null) continue;
        model.addTableModelListener(new OptionTableModelListener(lang));
        tableModels.put(lang.getID() + "." + category.getID(),
          new Pair< OptionLanguage, OptionTable.Model >(lang, model));
      }
    }
    filenames = new TreeMap< String, String >();
    for (OptionLanguage lang: langs) filenames.put(lang.getID(), lang.getID());
    // Each language loads separately; an error is printed and the next language still loads.
    if (!suppressLoading) {
      for (OptionLanguage lang: langs) {
        try {
          String propsFilePath = filenames.get(lang.getID()) + ".properties";
          File propsFile = new File(propsFilePath);
          if (propsFile.exists()) {
            System.out.format("Loading option values from '%s'.\n",
              propsFilePath);
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(propsFile)) {
              props.load(in);
            }
            lang.load(props);
          }
        } catch (Exception x) {
          System.err.println(x);
        }
      }
    }
    // The widget builders depend on each other in this order: the tree before the split pane, the
    // reset, info, parse and emission widgets before the base pane, and layout only after
    // everything has been added.
    makeFrame();
    makeCategoryTree();
    makeSplitPane();
    makeResetWidgets();
    makeInfoWidgets();
    makeParsingWidgets();
    makeEmissionWidgets();
    makeBasePane();
    layoutContentWidgets();
    layoutBasePaneWidgets();
    frame.show();
    // Set after the frame is shown so the split pane has a size to take half of.
    splitPane.setDividerLocation(0.5);
  }

  /**
   * Creates the 800 by 600 main window, which ends the program when closed, and hands it to the
   * table as its parent frame.
   */
  protected void makeFrame() {
    frame = new JFrame("Demonstration of opt Implemented in Java/Swing");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setBounds(0, 0, 800, 600);
    table.setParentFrame(frame);
    frame.show();
  }

  /**
   * The root is hidden and each language node holds its visible categories, so selection paths
   * have length 2 for languages and 3 for categories; hidden categories are left out.
   */
  protected void makeCategoryTree() {
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
      new IDNamePair("", "_root"));
    for (OptionLanguage lang: langs) {
      DefaultMutableTreeNode langNode = new DefaultMutableTreeNode(
        new IDNamePair(lang.getID(), lang.getName()));
      for (OptionCategory category: lang.getOptionCategories()) {
        if (category.isHidden()) continue;
        DefaultMutableTreeNode catNode = new DefaultMutableTreeNode(
          new IDNamePair(category.getID(), category.getName()));
        langNode.add(catNode);
      }
      rootNode.add(langNode);
    }
    tree = new JTree(rootNode);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.getSelectionModel().setSelectionMode(
      TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.addTreeSelectionListener(new CategoryTreeSelectionListener());
    treeScrollPane = new JScrollPane(tree);
  }

  /**
   * Overriding is turned on, and the base and browse directories come from the command line and
   * may be null.
   */
  protected void makeOptionTable() {
    table = new OptionTable();
    table.setBaseDir(baseDir);
    table.setInitialBrowseDir(initialBrowseDir);
    table.setOverriding(true);
    tableScrollPane = new JScrollPane(table);
  }

  /**
   * The tree goes on the left and the table on the right.
   */
  protected void makeSplitPane() {
    splitPane = new JSplitPane(
      JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, tableScrollPane);
    frame.getContentPane().add(splitPane);
  }

  protected void makeResetWidgets() {
    resetButton = new JButton("Reset");
    resetButton.setEnabled(false);  // Enable only if a language is chosen.
    resetListener = new ResetListener();
    resetButton.addActionListener(resetListener);
  }

  /**
   * Puts the table's description component in a scroll pane so long descriptions can scroll.
   */
  protected void makeInfoWidgets() {
    infoScrollPane = new JScrollPane(table.getDescriptionComponent());
  }

  protected void makeParsingWidgets() {
    parseLabel = new JLabel("Parse me:");
    parseText = new JTextField();
    parseButton = new JButton("Parse");
    parseButton.setEnabled(false);  // Enable only if a language is chosen.
    parseListener = new ParseListener();
    parseText.addActionListener(parseListener);
    parseButton.addActionListener(parseListener);
  }

  /**
   * The emission area is read-only and wraps long lines; Store stays disabled until a selection
   * fills it.
   */
  protected void makeEmissionWidgets() {
    emissionLabel = new JLabel("Emission:");
    emissionText = new JTextArea();
    emissionText.setLineWrap(true);
    emissionText.setEditable(false);
    emissionScrollPane = new JScrollPane(emissionText);
    storeButton = new JButton("Store");
    storeListener = new StoreListener();
    storeButton.addActionListener(storeListener);
    storeButton.setEnabled(false);
  }

  /**
   * Adding the panel to the content pane here is what lets layoutContentWidgets place it against
   * the frame.
   */
  protected void makeBasePane() {
    basePane = new JPanel();
    basePane.add(table.getValidationFeedbackLabel());
    basePane.add(resetButton);
    basePane.add(infoScrollPane);
    basePane.add(parseLabel);
    basePane.add(parseText);
    basePane.add(parseButton);
    basePane.add(emissionLabel);
    basePane.add(emissionScrollPane);
    basePane.add(storeButton);
    frame.getContentPane().add(basePane);
  }

  /**
   * The base pane is pinned to the bottom at basePaneHeight pixels tall, and the split pane fills
   * everything from the top down to the base pane's top edge.
   */
  protected void layoutContentWidgets() {
    contentLayout = new SpringLayout();
    frame.getContentPane().setLayout(contentLayout);
    contentLayout.putConstraint(SpringLayout.EAST, basePane,
      0, SpringLayout.EAST, frame.getContentPane());
    contentLayout.putConstraint(SpringLayout.SOUTH, basePane,
      0, SpringLayout.SOUTH, frame.getContentPane());
    contentLayout.putConstraint(SpringLayout.WEST, basePane,
      0, SpringLayout.WEST, frame.getContentPane());
    contentLayout.putConstraint(SpringLayout.NORTH, basePane,
      -basePaneHeight, SpringLayout.SOUTH, frame.getContentPane());
    contentLayout.putConstraint(SpringLayout.EAST, splitPane,
      0, SpringLayout.EAST, frame.getContentPane());
    contentLayout.putConstraint(SpringLayout.SOUTH, splitPane,
      0, SpringLayout.NORTH, basePane);
    contentLayout.putConstraint(SpringLayout.WEST, splitPane,
      0, SpringLayout.WEST, frame.getContentPane());
    contentLayout.putConstraint(SpringLayout.NORTH, splitPane,
      0, SpringLayout.NORTH, frame.getContentPane());
  }

  /**
   * From the bottom up: the emission area is 80 pixels tall with Store to its right, the parse row
   * sits above it, and the info pane stretches from below the Reset button down to the parse row.
   * Labels sit in the 80-pixel left margin.
   */
  protected void layoutBasePaneWidgets() {
    basePaneLayout = new SpringLayout();
    basePane.setLayout(basePaneLayout);
    basePaneLayout.putConstraint(SpringLayout.EAST, storeButton,
      -5, SpringLayout.EAST, basePane);
    basePaneLayout.putConstraint(SpringLayout.SOUTH, storeButton,
      -5, SpringLayout.SOUTH, basePane);
    basePaneLayout.putConstraint(SpringLayout.EAST, emissionScrollPane,
      -5, SpringLayout.WEST, storeButton);
    basePaneLayout.putConstraint(SpringLayout.WEST, emissionScrollPane,
      80, SpringLayout.WEST, basePane);
    basePaneLayout.putConstraint(SpringLayout.SOUTH, emissionScrollPane,
      -5, SpringLayout.SOUTH, basePane);
    basePaneLayout.putConstraint(SpringLayout.NORTH, emissionScrollPane,
      -85, SpringLayout.SOUTH, basePane);
    basePaneLayout.putConstraint(SpringLayout.SOUTH, emissionLabel,
      0, SpringLayout.SOUTH, emissionScrollPane);
    basePaneLayout.putConstraint(SpringLayout.WEST, emissionLabel,
      5, SpringLayout.WEST, basePane);
    basePaneLayout.putConstraint(SpringLayout.NORTH, storeButton,
      0, SpringLayout.NORTH, emissionScrollPane);
    basePaneLayout.putConstraint(SpringLayout.EAST, parseButton,
      -5, SpringLayout.EAST, basePane);
    basePaneLayout.putConstraint(SpringLayout.SOUTH, parseButton,
      -5, SpringLayout.NORTH, emissionScrollPane);
    basePaneLayout.putConstraint(SpringLayout.EAST, parseText,
      -5, SpringLayout.WEST, parseButton);
    basePaneLayout.putConstraint(SpringLayout.SOUTH, parseText,
      -5, SpringLayout.NORTH, emissionScrollPane);
    basePaneLayout.putConstraint(SpringLayout.WEST, parseText,
      80, SpringLayout.WEST, basePane);
    basePaneLayout.putConstraint(SpringLayout.NORTH, parseButton,
      0, SpringLayout.NORTH, parseText);
    basePaneLayout.putConstraint(SpringLayout.SOUTH, parseLabel,
      0, SpringLayout.SOUTH, parseText);
    basePaneLayout.putConstraint(SpringLayout.WEST, parseLabel,
      5, SpringLayout.WEST, basePane);
    basePaneLayout.putConstraint(SpringLayout.EAST, infoScrollPane,
      -5, SpringLayout.EAST, basePane);
    basePaneLayout.putConstraint(SpringLayout.SOUTH, infoScrollPane,
      -5, SpringLayout.NORTH, parseText);
    basePaneLayout.putConstraint(SpringLayout.WEST, infoScrollPane,
      5, SpringLayout.WEST, basePane);
    basePaneLayout.putConstraint(SpringLayout.NORTH, infoScrollPane,
      5, SpringLayout.SOUTH, resetButton);
    basePaneLayout.putConstraint(SpringLayout.EAST, resetButton,
      -5, SpringLayout.EAST, basePane);
    basePaneLayout.putConstraint(SpringLayout.NORTH, resetButton,
      5, SpringLayout.NORTH, basePane);
    // The validation feedback label shares the top row, to the left of Reset.
    basePaneLayout.putConstraint(SpringLayout.EAST,
      table.getValidationFeedbackLabel(),
      -5, SpringLayout.WEST, resetButton);
    basePaneLayout.putConstraint(SpringLayout.WEST,
      table.getValidationFeedbackLabel(),
      5, SpringLayout.WEST, basePane);
    basePaneLayout.putConstraint(SpringLayout.NORTH,
      table.getValidationFeedbackLabel(),
      5, SpringLayout.NORTH, basePane);
  }

  /**
   * When empty, run loads the built-in demo grammar list instead.
   */
  protected List< String > extraGrammarFiles = new ArrayList< String >();

  /**
   * Set by --no-loading or -L to skip reading saved properties files at startup.
   */
  protected boolean suppressLoading = false;

  protected Locale locale;

  protected String baseDir;

  protected String initialBrowseDir;

  protected String version;

  /**
   * Runtime context passed to every OptionLanguage; stays null when no --context file was given or
   * it could not be read.
   */
  protected Properties contextProps = null;

  public static void showUsage() {
    Stream.out.println("Usage: optdemo [options]");
    Stream.out.println("Options:");
    Stream.out.print("  --no-loading, -L  : ");
    Stream.out.println(
      "Suppress automatic loading of options from files");
    Stream.out.print("  --locale=LOCALE   : ");
    Stream.out.println("Override the default locale");
    Stream.out.print("  --base-dir=DIR : ");
    Stream.out.println("Set the base directory");
    Stream.out.print("  --browse-dir=DIR  : ");
    Stream.out.println("Set the initial browse directory");
    Stream.out.print("  --version=VERSION : ");
    Stream.out.println("Set the version of the option consumer");
    Stream.out.print("  --context=FILE    : ");
    Stream.out.println("Load properties for runtime context from FILE");
  }

  /**
   * Applies the command-line options to the fields and returns false only for help, which tells
   * main to stop. Any argument not recognised as an option is taken as a grammar file path.
   */
  public boolean parseArgs(String[] args) {
    for (int argIndex = 0; argIndex < args.length; ++argIndex) {
      String arg = args[argIndex];
      if (arg.equals("--help") || arg.equals("-h") || arg.equals("-?")) {
        showUsage();
        return false;
      }
      else if (arg.equals("--no-loading") || arg.equals("-L")) {
        suppressLoading = true;
      }
      else if (arg.startsWith("--locale=")) {
        // "de_CH" gives language "de" and country "CH", while "fr" gives an empty country; any
        // parts after the second are ignored.
        String localeCode = arg.substring(arg.indexOf("=") + 1);
        String[] localeCodeParts = localeCode.split("_");
        String language, country;

        language = localeCodeParts[0];
        country = localeCodeParts.length > 1 ? localeCodeParts[1] : "";
        locale = new Locale(language, country);
      }
      else if (arg.startsWith("--base-dir=")) {
        baseDir = arg.substring(arg.indexOf("=") + 1);
      }
      else if (arg.startsWith("--browse-dir=")) {
        initialBrowseDir = arg.substring(arg.indexOf("=") + 1);
      }
      else if (arg.startsWith("--version=")) {
        version = arg.substring(arg.indexOf("=") + 1);
      }
      else if (arg.startsWith("--context=") || arg.equals("-c")) {
        // The file name comes either from the text after "=" or, for "-c", from the next argument,
        // which is then consumed.
        String filename = arg.equals("-c") && argIndex + 1 < args.length
          ? args[++argIndex] : arg.substring(arg.indexOf("=") + 1);
        try (FileInputStream in = new FileInputStream(filename)) {
          contextProps = new Properties();
          contextProps.load(in);
        } catch (FileNotFoundException x) {
          // A read failure leaves contextProps null rather than half-loaded.
          System.err.println(x);
          contextProps = null;
        } catch (IOException x) {
          System.err.println(x);
          contextProps = null;
        }
      }
      else {
        extraGrammarFiles.add(arg);
      }
    }
    return true;
  }

  /**
   * Prints the chosen locale before run so the language and country used for the grammars can be
   * seen.
   */
  public static void main(String[] args)
  throws Anomaly, org.xml.sax.SAXException,
  java.io.IOException, javax.xml.parsers.ParserConfigurationException {
    Demo demo = new Demo();
    if (!demo.parseArgs(args)) return;
    Stream.out.println("Locale code is: " + demo.locale);
    Stream.out.println("Language is: " + demo.locale.getDisplayLanguage());
    Stream.out.println("Country is: " + demo.locale.getDisplayCountry());
    demo.run();
  }

}
