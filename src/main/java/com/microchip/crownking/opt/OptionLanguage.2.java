package com.microchip.crownking.opt;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Pair;
import com.microchip.crownking.Paragraph;
import com.microchip.crownking.opt.util.StringJoiner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * 
 * The interface to a command line parser that allows the grammar to be expressed
 * in an XML vocabulary and supports support history.
 * 
 * Typical use case:
 * 
 * OptionLanguage optionLanguage = new OptionLanguage( new FileInputStream( new File(
 * <i>path to grammar</i> ) ), null, contextProps, classLoader );
 * 
 * List<String> args = new ArrayList<String>();
 * 
 * for( String arg : commandLine ) { args.add( arg ); }
 * 
 * optionLanguage.parse( args );
 * 
 * List<OptionCategory> categories = optionLanguage.getOptionCategories();
 * 
 * for( OptionCategory category : categories ) {
 * 
 * List<Option> options = category.getOptions();
 * 
 * for( Option option : options ) {
 * 
 * System.out.println( option.getName() + ": " + option.getValueAsString() );
 * 
 * } }
 * 
 * or to just get the file list, try List<String> files =
 * optionLanguage.getFiles();
 * 
 */
public class OptionLanguage {

	private OptionGrammar grammar;

	private OptionBook book;

	/**
	 * 
	 * Constructor.
	 * 
	 * @param optionLanguageStream InputStream needed to populate the option
	 *           language
	 * @param optionLanguageDescriptionStream Optional InputStream with the
	 *           localized language description; may be null
	 * @param contextProps Properties from some context (e.g. IDE)
	 * 
	 * @param classLoader Used to load various helper (plug-in) objects.
	 * @throws SAXException Generated if parser encounters some bona fide XML problem.
	 * 
	 * @throws IOException Generated if parser encounters a file IO error.
	 * 
	 * @throws ParserConfigurationException Generated if the XML parser isn't properly configured.
	 * 
	 * @throws Anomaly Generated if the grammar document could not be opened.
	 */
	public OptionLanguage(
			InputStream optionLanguageStream,
			InputStream optionLanguageDescriptionStream,
			Properties contextProps,
			ClassLoader classLoader
	) throws Anomaly, SAXException, IOException, ParserConfigurationException {

		this(optionLanguageStream, optionLanguageDescriptionStream, contextProps, classLoader, false);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param optionLanguageStream InputStream needed to populate the option
	 *           language
	 * @param optionLanguageDescriptionStream Optional InputStream with the
	 *           localized language description; may be null
	 * @param contextProps Properties from some context (e.g. IDE)
	 * 
	 * @param classLoader Used to load various helper (plug-in) objects.
	 * @param quiet Don't print diagnostic output
	 * @throws SAXException Generated if parser encounters some bona fide XML problem.
	 * 
	 * @throws IOException Generated if parser encounters a file IO error.
	 * 
	 * @throws ParserConfigurationException Generated if the XML parser isn't properly configured.
	 * 
	 * @throws Anomaly Generated if the grammar document could not be opened.
	 */
	public OptionLanguage(
			InputStream optionLanguageStream,
			InputStream optionLanguageDescriptionStream,
			Properties contextProps,
			ClassLoader classLoader,
			boolean quiet
	) throws Anomaly, SAXException, IOException, ParserConfigurationException {

	  // The description stream is parsed before the grammar, so a bad description throws before
	  // the grammar stream is read.
	  Document optionLanguageDescriptionDoc = null;
	  if (optionLanguageDescriptionStream != null) {
	    optionLanguageDescriptionDoc = DocumentIndex.openDoc(optionLanguageDescriptionStream, quiet);
	  }
		init(DocumentIndex.openDoc(optionLanguageStream, quiet), optionLanguageDescriptionDoc, contextProps, classLoader);
	}

	/**
	 * 
	 * Constructor that builds an OptionLanguage from a file.
	 * 
	 * @param grammarFileName Name of the XML grammar file
	 * @param locale Locale used to find a localized description file next to
	 *           the grammar; may be null
	 * @param contextProps Runtime properties of the parent tool
	 * 
	 * @param classLoader Used to load all plug-ins needed for the tool's
	 *           command language.
	 * 
	 * @throws Anomaly Generated if the grammar document could not be opened
	 */
	public OptionLanguage(
			String grammarFileName,
			Locale locale,
			Properties contextProps,
			ClassLoader classLoader
	) throws Anomaly, SAXException, IOException, ParserConfigurationException {

	  String grammarFileBaseName = null;

	  // ".optionLanguage.xml" must be tested before ".xml", or the base would keep
	  // ".optionLanguage". For example, "tools/cc.optionLanguage.xml" with locale "en" looks for
	  // "tools/cc_en.optionLanguageDescription.xml". Any other extension leaves the base null, so
	  // no description is loaded.
	  if (grammarFileName.endsWith(".optionLanguage.xml")) {
	    grammarFileBaseName = grammarFileName.substring(0, grammarFileName.lastIndexOf(".optionLanguage.xml"));
	  } else if (grammarFileName.endsWith(".optionLanguage")) {
      grammarFileBaseName = grammarFileName.substring(0, grammarFileName.lastIndexOf(".optionLanguage"));
	  } else if (grammarFileName.endsWith(".xml")) {
      grammarFileBaseName = grammarFileName.substring(0, grammarFileName.lastIndexOf(".xml"));
	  }

	  org.w3c.dom.Document optionLanguageDescriptionDoc = null;

	  // A missing description file is not an error. The grammar then loads without localized text.
	  if (grammarFileBaseName != null && locale != null) {
      String optionLanguageDescriptionFileName = new String(grammarFileBaseName + "_"+ locale +".optionLanguageDescription.xml");
      File optionLanguageDescriptionFile = new File(optionLanguageDescriptionFileName);
      if (optionLanguageDescriptionFile.exists()) {
        optionLanguageDescriptionDoc = DocumentIndex.openDoc(optionLanguageDescriptionFile, false);
      }
	  }

		init(DocumentIndex.openDoc(grammarFileName, false), optionLanguageDescriptionDoc, contextProps, classLoader);
	}

	/**
	 * 
	 * Merge an external support history into a language initialized with PS and
	 * PT options.
	 * 
	 * @param optionLanguageHistoryStream File containing the options summary and
	 *           history
	 * @throws SAXException Generated if XML parser encounters some bona fide XML problem
	 * 
	 * @throws IOException Generated if XML parser encounters a file IO problem
	 * 
	 * @throws ParserConfigurationException Generated if the XML parser wasn't properly initialized.
	 */
	public void mergeSupportHistory(
			InputStream optionLanguageHistoryStream
	) throws SAXException, IOException, ParserConfigurationException {

		OptionGrammarSupportHistory history =
				new OptionGrammarSupportHistory();

		// History plug-ins are loaded with the grammar's class loader, and the history is decoded
		// straight into the current book.
		history.setClassLoader(grammar.getClassLoader());

		history.decode(DocumentIndex.openDoc(optionLanguageHistoryStream, false), book);

	}

	private void init(
			Document optionLanguageDoc,
      Document optionLanguageDescriptionDoc,
			Properties contextProps,
			ClassLoader classLoader
	) throws Anomaly, SAXException, IOException, ParserConfigurationException {

		// Thrown when openDoc yields no document. The other methods depend on grammar and book,
		// which are only set once this succeeds.
		if (optionLanguageDoc == null)
			throw new Anomaly();

		grammar = new OptionGrammar(classLoader, optionLanguageDoc, optionLanguageDescriptionDoc);
		// The book is created from the grammar, so the grammar must be built first.
		book = grammar.createOptionBook(contextProps);
	}

	/**
	 * 
	 * Getter for the option language ID
	 * 
	 * @return The option language ID.
	 * 
	 */
	public String getID() {
		return grammar.getID();
	}

	/**
	 * 
	 * Getter for the option language name
	 * 
	 * @return The option language name.
	 * 
	 */
	public String getName() {
		return grammar.getName();
	}

	/**
	 * 
	 * Getter for the option language description
	 * 
	 * @return The option language description.
	 * 
	 */
	public String getDesc() {
		return grammar.getDesc();
	}

	/**
	 * 
	 * Getter for the suggested font to use to render description text.
	 * 
	 * @return The option language description font
	 * 
	 */
	public String getFontFace() {
		return grammar.getFontFace();
	}

	/**
	 * 
	 * Access to information about the language.
	 * 
	 * @return "true" if this is a property language; accessing the parser in this
	 *         case is like
	 * 
	 *         java -Dfoo=bar -cp ...
	 * 
	 */
	public boolean isPropertyLanguage() {
		return grammar.isPropertyGrammar();
	}

	/**
	 * 
	 * Describes whether the language resets to some user specified level.
	 * 
	 * @return "true" if the option book is overriding.
	 */
	public boolean isOverriding() {
		return book.isOverriding();
	}

	/**
	 * 
	 * Modify the current option values to reflect the passed in base properties.
	 * 
	 * @param baseProps New set of options to base the soft reset default values on
	 *           for those options that share the same ID.
	 */
	public void setBaseProperties(Properties baseProps) {
		book.setBaseProperties(baseProps);
	}

	/**
	 * 
	 * Getter for the list of categories representing the current values of all
	 * options
	 * 
	 * @return List of categories providing access to all options for this tool.
	 */
	public List<OptionCategory> getOptionCategories() {
		return book.getOptionCategories();
	}

	@Deprecated
	public void assignOption(String idref, boolean value) {
		book.assignOption(idref, value);
	}

	@Deprecated
	public void assignOption(String idref, String value) {
		book.assignOption(idref, value);
	}

	@Deprecated
	public Boolean getOptionValueAsBoolean(String idref) {
		return book.getOptionValueAsBoolean(idref);
	}

	@Deprecated
	public String getOptionValueAsString(String idref) {
		return book.getOptionValueAsString(idref);
	}

	@Deprecated
	public List<String> getOptionValueAsStringList(String idref) {
		return book.getOptionValueAsStringList(idref);
	}

	/**
	 * 
	 * Parse a list of options and option arguments.
	 * 
	 * @param tokens The command line for parsing
	 */
	public void parse(List<String> tokens) {
		// Equivalent to parse(tokens, true). The doReset flag is passed unchanged to the grammar.
		grammar.parse(book, tokens, true);
	}

	public void parse(List<String> tokens, boolean doReset) {
		grammar.parse(book, tokens, doReset);
	}

	/**
	 * 
	 * Parse a list of command line arguments.
	 * 
	 * Note: parsing an array of strings is the same as initializing a list of
	 * strings with the same elements.
	 * 
	 * @param args The array of command line arguments.
	 */
	public void parse(String[] args) {
		parse(args, true);
	}

	public void parse(String[] args, boolean doReset) {
		// The list keeps the array's order, so both parse forms see the same tokens.
		List<String> argList = new ArrayList<String>();
		for (String arg : args)
			argList.add(arg);
		parse(argList, doReset);
	}

	/**
	 * 
	 * Emit the command line resulting from the currently set option values.
	 * 
	 * @param versionString the version string passed to the option book; may be null.
	 * 
	 * @return The emitted command line as a list of pairs.
	 */
	public List<Pair<String, String>> emit(String versionString) {
		return book.emit(versionString);
	}

	public List<Pair<String, String>> emit() {
		return emit(null);
	}

	public List<Pair<String, String>> emitGroup(String groupidref, String versionString) {
		return book.emitGroup(groupidref, versionString);
	}

	public List<Pair<String, String>> emitGroup(String groupidref) {
		return emitGroup(groupidref, null);
	}

	/**
	 * 
	 * Immediately set all options to their "hard default values", which may be
	 * language or project specific.
	 */
	public void hardReset() {
		book.hardReset();
	}

	/**
	 * 
	 * Load a stored profile into this option book.
	 * 
	 * @param props Stored profile to reflect as the current state of the option
	 *           book
	 */
	public void load(Properties props) {
		book.load(props);
	}

	/**
	 * 
	 * Store the current option book state into a profile
	 * 
	 * @return The current state of the option book as properties.
	 */
	public Properties store() {
		return book.store();
	}

	public String getUsageSummary() {

		String result = "Usage Summary for '" + getName() + "'\n";

		List<String> lhs = new ArrayList<String>();
		List<String> rhs = new ArrayList<String>();

		/*
		 * First emit regular options
		 */

		for (OptionCategory optionCategory : book.getOptionCategories()) {

			result += "\n" + optionCategory.getName() + " Options:\n\n";

			for (Option option : optionCategory.getOptions()) {

				/*
				 * Find the usage monikers associated with option ID
				 */

				List<Pattern> applicablePatterns = new ArrayList<Pattern>();

				// An option may match several patterns, and their monikers are joined with ", ".
				// An option with no matching pattern gets an empty left column.
				for (Pattern pattern : grammar.getPatterns()) {

					String idref = pattern.getIDRef();

					if (idref != null && idref.equals(option.getID())) {

						applicablePatterns.add(pattern);
					}
				}

				List<String> usageMonikers = new ArrayList<String>();

				for (Pattern pattern : applicablePatterns) {

					usageMonikers.add(pattern.getUsageMoniker());
				}

				lhs.add(StringJoiner.join(usageMonikers, ", "));

				rhs.add(option.getName());
			}

			result += columnize(lhs, rhs) + "\n";

			// The column lists are reused for each category. Clearing them keeps one category's
			// rows out of the next, and leaves them empty for the special options.
			lhs.clear();
			rhs.clear();
		}

		/*
		 * Emit special options
		 */

		boolean firstOption = true;

		// The "Special Options" heading appears only if at least one ModifierPattern exists.
		// Otherwise nothing follows the last category.
		for (Pattern pattern : grammar.getPatterns()) {

			if (pattern instanceof ModifierPattern) {

				if (firstOption) {
					result += "\nSpecial Options:\n\n";
					firstOption = false;
				}

				ModifierPattern modifierPattern = (ModifierPattern) pattern;

				lhs.add(modifierPattern.getUsageMoniker());

				rhs.add(modifierPattern.getName());
			}
		}

		result += columnize(lhs, rhs);

		return result;
	}

	/**
	 * lhs and rhs must be the same length, because rhs is indexed by lhs positions. Rows are
	 * joined by "\n" with no trailing newline.
	 */
	private String columnize(List<String> lhs, List<String> rhs) {

		String result = "";

		boolean firstOption = true;

		for (int n = 0; n < lhs.size(); n++) {

			if (!firstOption)
				result += "\n";

			// The left column is padded to 30 characters but never truncated, so a longer moniker
			// pushes the name to the right.
			result += String.format("    %-30s", lhs.get(n));

			result += " " + rhs.get(n);

			firstOption = false;
		}

		return result;
	}

	public String getDetailedHelp() {

		String result = "Detailed Help for '" + getName() + "'\n\n";

		// Option descriptions are indented to 8, deeper than the language description at 4, so
		// they nest under their option names.
		result += Paragraph.breakAndFillText(getDesc(), 78, 4);

		for (OptionCategory optionCategory : book.getOptionCategories()) {

			result += "\n" + optionCategory.getName() + " Options:\n";

			for (Option option : optionCategory.getOptions()) {

				/*
				 * Find the usage monikers associated with option ID
				 */

				List<Pattern> applicablePatterns = new ArrayList<Pattern>();

				for (Pattern pattern : grammar.getPatterns()) {

					String idref = pattern.getIDRef();

					if (idref != null && idref.equals(option.getID())) {

						applicablePatterns.add(pattern);
					}
				}

				List<String> usageMonikers = new ArrayList<String>();

				for (Pattern pattern : applicablePatterns) {

					usageMonikers.add(pattern.getUsageMoniker());
				}

				result += "\n    " + StringJoiner.join(usageMonikers, ", ");

				result += "\n\n        " + option.getName() + "\n";

				// getDesc must not return null here, and an empty description adds no text.
				if (option.getDesc().length() > 0) {

					result += "\n";

					result += Paragraph.breakAndFillText(option.getDesc(), 78, 8);
				}
			}
		}

		return result;
	}

	/**
	 * 
	 * Get a list of tokens that weren't successfully parsed from a command line.
	 * 
	 * @return A list of tokens that weren't successfully parsed from a command
	 *         line.
	 */
	public List<String> getUnmatchedTokens() {
		return grammar.getUnmatchedTokens();
	}

	/**
	 * 
	 * Get a list of unmatched tokens from a command line that begin with a dash.
	 * 
	 * @return A list of unmatched options (i.e. tokens beginning with "-" from a
	 *         command line).
	 */
	public List<String> getUnmatchedOptions() {

		List<String> unmatchedOptions = new ArrayList<String>();

		for (String unmatchedToken : grammar.getUnmatchedTokens()) {
			// A token is a file when it does not start with "-". getFiles uses the opposite test,
			// so the two lists split the unmatched tokens with no overlap. A lone "-" counts as an
			// option.
			if (unmatchedToken.startsWith("-"))
				unmatchedOptions.add(unmatchedToken);
		}

		return unmatchedOptions;
	}

	/**
	 * 
	 * Get a list of unmatched tokens representing files.
	 * 
	 * @return A list of unmatched file tokens from a command line.
	 */
	public List<String> getFiles() {

		List<String> globs = new ArrayList<String>();

		for (String unmatchedToken : grammar.getUnmatchedTokens()) {
			if (!unmatchedToken.startsWith("-"))
				globs.add(unmatchedToken);
		}

		return globs;
	}

	/**
	 * 
	 * A simple vehicle to convey language access information.
	 * 
	 * The reference class is to a class instance inside a JAR file. E.g. in the
	 * folder "language" is a grammar "a.b.c.myGrammar.optionLanguage.xml", and the
	 * plugin classes referenced are inside "com.foo.myPlugin.jar" whose access is
	 * mediated through "com.foo.plugin.MyPlugin", etc.
	 * 
	 * You could imagine a "genPcFileSignature.properties" file that contains
	 * 
	 * referenceClassName = com.foo.plugin.MyPlugin intraJarPath =
	 * language/myGrammar.optionLanguage.xml [[ contextPropsClassName = <blank - no
	 * context props> ]]
	 * 
	 * The getters are used by consumers such as a plug-in installer or an option
	 * browser.
	 * 
	 */
	static public class Signature {
		private String referenceClassName;
		private String intraJarGrammarPath;
		private String contextPropsClassName;

		/**
		 * 
		 * Constructor.
		 * 
		 * @param referenceClassName fully qualified referenceClassName name for a
		 *           class in a JAR.
		 * @param intraJarGrammarPath The path of a grammar file relative to the root
		 *           folder in the referenceClassName class' JAR.
		 * @param contextPropsClassName The fully qualified referenceClassName of a JAR
		 *           describing the resources needed to execute a build.
		 */
		public Signature(String referenceClassName, String intraJarGrammarPath,
				String contextPropsClassName) {
			this.referenceClassName = referenceClassName;
			this.intraJarGrammarPath = intraJarGrammarPath;
			this.contextPropsClassName = contextPropsClassName;
		}

		/**
		 * 
		 * Open the input stream to a tool's grammar.
		 * 
		 * @return The input stream used to prime an OptionLanguage object.
		 */
		public InputStream openGrammarStream(ClassLoader classLoader) {

			// Any missing or empty name or path gives null instead of an exception.
			if (intraJarGrammarPath == null)
				return null;

			if (intraJarGrammarPath.length() == 0)
				return null;

			if (referenceClassName == null)
				return null;

			if (referenceClassName.length() == 0)
				return null;

			Class referenceClass = getReferenceClass(classLoader);

			if (referenceClass == null)
				return null;

			// Per Class.getResourceAsStream, a path without a leading '/' is resolved relative to
			// the reference class's package. A path with one is resolved from the root.
			return referenceClass.getResourceAsStream(intraJarGrammarPath);
		}

		/**
		 * 
		 * Getter - intended accessor for install browsers (e.g. Eclipse)
		 * 
		 * @return The "tool name" associated with this referenceClassName.
		 */
		public String getReferenceClassName() {
			return referenceClassName;
		}

		public Class getReferenceClass(ClassLoader classLoader) {

			Class referenceClass = null;

			// A class that cannot be found is reported as null rather than thrown.
			try {
				referenceClass = classLoader.loadClass(referenceClassName);
			} catch (ClassNotFoundException x) {
			}

			return referenceClass;
		}

		public String getLocalizationPath(Locale locale) {
			/*
			 * First, convert package name into folder path
			 */
			int referencePackageEnd = referenceClassName.lastIndexOf('.');
			if (referencePackageEnd < 0)
				referencePackageEnd = referenceClassName.length();
			String referencePackage = referenceClassName.substring(0, referencePackageEnd);
			String referenceFolder = referencePackage.replace('.', '/');

			/* 
			 * Next, strip off the grammar name and replace with a new name that follows 
			 * the localization convention (file_name_locale)
			 */
			int folderEnd = intraJarGrammarPath.lastIndexOf('/');
			// With no '/' in the path, the folder part is empty and the file part is the whole
			// path.
			if (folderEnd < 0) {
				// Tool is outside a package folder
				folderEnd = 0;
			} else {
				// Include the '/' in the base folder
				folderEnd++;
			}
			
			String folder = intraJarGrammarPath.substring(0, folderEnd);
			String file = intraJarGrammarPath.substring(folderEnd);
			
			// The base name falls back to the last dot, so "g.xml" gives "g". With no dot at all,
			// the whole file name is kept.
			int baseEnd = file.lastIndexOf(".optionLanguage");
			if (baseEnd < 0)
				baseEnd = file.lastIndexOf('.');
			if (baseEnd < 0)
				baseEnd = file.length();
			String base = file.substring(0, baseEnd);
			String remainder = file.substring(baseEnd);
			
			/*
			 * Now add the localization suffix, e.g. "_en", and 
			 * return the result
			 */
			return String.format("%s/%s%s_%s.optionLanguageDescription.xml", referenceFolder, folder, base, locale);
		}

		/**
		 * 
		 * Gets the context props referenceClassName used to access all tool resources.
		 * 
		 * @return The class name of the context props referenceClassName associated with
		 *         the tool
		 */
		public String getRuntimePropsClassName() {
			return contextPropsClassName;
		}

		/**
		 * 
		 * This references a simple object that is capable of returning a signature
		 * when provided the name (e.g. "id") of the tool represented by that
		 * signature.
		 * 
		 * 
		 */
		public interface Provider {
			public Signature getSignature(String id);
		}
	}
}
