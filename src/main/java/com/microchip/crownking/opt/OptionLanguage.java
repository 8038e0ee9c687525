/*
 * Wraps an OptionGrammar and the OptionBook it creates behind a single facade. Each constructor
 * opens the grammar XML, and an optional localized description XML, through DocumentIndex and then
 * calls init, which builds the grammar first and the book from it; every other method relies on
 * both fields being set. Parsing runs the grammar over tokens against the book, emit, load and
 * store go to the book, and the help methods combine the book's categories with the grammar's
 * patterns. The nested Signature locates a grammar resource inside a jar by way of a reference
 * class.
 */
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
import java.util.Objects;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * OptionLanguage provides an interface to the services of the option language
 * library. An option language consists of a grammar that defines the syntax of
 * the language and the options it controls. One can use this library to parse
 * command lines or menus (property files), obtain usage tips, make choices
 * programmatically through the Java API, and to format the selections into
 * command lines or menu representations.
 *
 * An OptionLanguage is created using the XML of an optionLanguage grammar
 * description. Once an OptionLanguage has been created, the class provides
 * methods that 1) recalibrate the language with respect to a given runtime
 * environment, 2) bring the language typestate into alignment with parsed input
 * or a list of user choices, and 3) emit a list of parameter and value string
 * pairs by which one might formulate a command line or menu guide.
 *
 */
public class OptionLanguage
{

    /**
     * Value object naming a grammar resource: a class used to locate it, the resource path, and a
     * context properties class name. equals and hashCode both cover all three fields, so equal
     * signatures also hash alike.
     */
    public static class Signature
    {

        private String referenceClassName;
        private String intraJarGrammarPath;
        private String contextPropsClassName;

        public Signature(String referenceClassName, String intraJarGrammarPath, String contextPropsClassName)
        {
            this.referenceClassName = referenceClassName;
            this.intraJarGrammarPath = intraJarGrammarPath;
            this.contextPropsClassName = contextPropsClassName;
        }

        public InputStream openGrammarStream(ClassLoader classLoader)
        {
            // A null or empty path or class name, or a reference class the loader cannot find,
            // yields null rather than an exception.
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

            // Class.getResourceAsStream resolves a path without a leading slash relative to the
            // reference class's package, which getLocalizationPath mirrors by prefixing the
            // package folder.
            return referenceClass.getResourceAsStream(intraJarGrammarPath);
        }

        public Document openGrammarDoc(ClassLoader classLoader)
        {
            // The stream can be null here when openGrammarStream declined. Each parse, IO or
            // configuration failure below is reduced to a null result, so callers cannot tell the
            // causes apart.
            InputStream grammarStream = openGrammarStream(classLoader);
            try
            {
                return DocumentIndex.openDoc(grammarStream, true);
            }
            catch (SAXException x)
            {
                return null;
            }
            catch (IOException x)
            {
                return null;
            }
            catch (ParserConfigurationException x)
            {
                return null;
            }
        }

        public String getReferenceClassName()
        {
            return referenceClassName;
        }

        public String getIntraJarGrammarPath()
        {
            return intraJarGrammarPath;
        }

        public Class getReferenceClass(ClassLoader classLoader)
        {
            // A missing class is swallowed and reported as null, which openGrammarStream treats as
            // no grammar.
            Class referenceClass = null;
            try
            {
                referenceClass = classLoader.loadClass(referenceClassName);
            }
            catch (ClassNotFoundException e)
            {
            }
            return referenceClass;
        }

        // Builds the resource path of the localized description file that sits
        // beside the grammar, relative to the reference class's package folder.
        public String getLocalizationPath(Locale locale)
        {
            // With no dot in the class name the whole name is taken as the package, so "Ref" gives
            // the folder "Ref".
            int referencePackageEnd = referenceClassName.lastIndexOf('.');
            if (referencePackageEnd < 0)
                referencePackageEnd = referenceClassName.length();
            String referencePackage = referenceClassName.substring(0, referencePackageEnd);
            String referenceFolder = referencePackage.replace('.', '/');

            // folderEnd points just past the last slash, so folder keeps its trailing slash, or is
            // empty for a bare file name.
            int folderEnd = intraJarGrammarPath.lastIndexOf('/');
            if (folderEnd < 0)
                folderEnd = 0;
            else
                folderEnd++;
            String folder = intraJarGrammarPath.substring(0, folderEnd);
            String file = intraJarGrammarPath.substring(folderEnd);

            // Example: class a.b.Ref, path grammars/x.optionLanguage.xml, locale en_US gives
            // folder "grammars/", file "x.optionLanguage.xml", base "x" and the result
            // "a/b/grammars/x_en_US.optionLanguageDescription.xml". Without ".optionLanguage" the
            // last dot ends the base, and without any dot the whole file name is kept.
            int baseEnd = file.lastIndexOf(".optionLanguage");
            if (baseEnd < 0)
                baseEnd = file.lastIndexOf('.');
            if (baseEnd < 0)
                baseEnd = file.length();
            String base = file.substring(0, baseEnd);

            return String.format("%s/%s%s_%s.optionLanguageDescription.xml", referenceFolder, folder, base, locale);
        }

        public String getRuntimePropsClassName()
        {
            return contextPropsClassName;
        }

        public boolean cacheable()
        {
            // Fixed at true here; the method is public and can be overridden.
            return true;
        }

        @Override
        public int hashCode()
        {
            // Objects.hashCode maps a null field to 0, matching the null-tolerant Objects.equals
            // checks in equals.
            int hash = 7;
            hash = 83 * hash + Objects.hashCode(referenceClassName);
            hash = 83 * hash + Objects.hashCode(intraJarGrammarPath);
            hash = 83 * hash + Objects.hashCode(contextPropsClassName);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison means a subclass instance never equals a plain Signature,
            // even with the same fields.
            if (getClass() != obj.getClass())
                return false;
            Signature other = (Signature) obj;
            if (!Objects.equals(referenceClassName, other.referenceClassName))
                return false;
            if (!Objects.equals(intraJarGrammarPath, other.intraJarGrammarPath))
                return false;
            return Objects.equals(contextPropsClassName, other.contextPropsClassName);
        }

        public interface Provider
        {

            /**
             * Supplies the Signature for a requested version string; the form of that string is
             * left to implementations.
             */
            public Signature getSignature(String version);

        }
    }

    public OptionLanguage(InputStream optionLanguageStream)
            throws Anomaly, SAXException, java.io.IOException, ParserConfigurationException
    {

        // A non-quiet parse, no description document, no context properties and a null class
        // loader are passed on to init.
        Document optionLanguageDoc = DocumentIndex.openDoc(optionLanguageStream, false);
        init(optionLanguageDoc, null, null, null);

    }

    public OptionLanguage(InputStream optionLanguageStream,
            InputStream optionLanguageDescriptionStream,
            Properties contextProps,
            ClassLoader classLoader)
            throws Anomaly, SAXException, java.io.IOException, ParserConfigurationException
    {
        this(optionLanguageStream, optionLanguageDescriptionStream, contextProps, classLoader, false);
    }

    public OptionLanguage(InputStream optionLanguageStream,
            InputStream optionLanguageDescriptionStream,
            Properties contextProps,
            ClassLoader classLoader,
            boolean quiet)
            throws Anomaly, SAXException, java.io.IOException, ParserConfigurationException
    {
        Document optionLanguageDoc;
        Document optionLanguageDescriptionDoc = null;

        // The description document is parsed before the grammar, so a malformed description throws
        // before the grammar stream is read.
        if (optionLanguageDescriptionStream != null)
            optionLanguageDescriptionDoc = DocumentIndex.openDoc(optionLanguageDescriptionStream, quiet);
        optionLanguageDoc = DocumentIndex.openDoc(optionLanguageStream, quiet);
        init(optionLanguageDoc, optionLanguageDescriptionDoc, contextProps, classLoader);
    }

    public OptionLanguage(String grammarFileName, Locale locale, Properties contextProps, ClassLoader classLoader)
            throws Anomaly, SAXException, java.io.IOException, ParserConfigurationException
    {
        Document optionLanguageDoc;
        Document optionLanguageDescriptionDoc = null;
        String grammarFileBaseName = null;

        // Only the first matching suffix is stripped, and the longest is checked first, so
        // "cc.optionLanguage.xml" gives "cc" rather than "cc.optionLanguage". A name with none of
        // these suffixes skips the description lookup.
        if (grammarFileName.endsWith(".optionLanguage.xml"))
            grammarFileBaseName = grammarFileName.substring(0, grammarFileName.lastIndexOf(".optionLanguage.xml"));
        else if (grammarFileName.endsWith(".optionLanguage"))
            grammarFileBaseName = grammarFileName.substring(0, grammarFileName.lastIndexOf(".optionLanguage"));
        else if (grammarFileName.endsWith(".xml"))
            grammarFileBaseName = grammarFileName.substring(0, grammarFileName.lastIndexOf(".xml"));

        if (grammarFileBaseName != null && locale != null)
        {
            // Example: "dir/cc.optionLanguage.xml" with locale fr gives
            // "dir/cc_fr.optionLanguageDescription.xml"; a relative name resolves against the
            // working directory, and a missing file leaves the description null.
            String optionLanguageDescriptionFileName = new String(grammarFileBaseName + "_" + locale + ".optionLanguageDescription.xml");
            File optionLanguageDescriptionFile = new File(optionLanguageDescriptionFileName);
            if (optionLanguageDescriptionFile.exists())
                optionLanguageDescriptionDoc = DocumentIndex.openDoc(optionLanguageDescriptionFile, false);
        }

        optionLanguageDoc = DocumentIndex.openDoc(grammarFileName, false);
        init(optionLanguageDoc, optionLanguageDescriptionDoc, contextProps, classLoader);
    }

    public void mergeSupportHistory(InputStream optionLanguageHistoryStream)
            throws SAXException, java.io.IOException, ParserConfigurationException
    {
        // Must run after construction, since it reads the grammar's class loader and writes the
        // decoded histories into the options of book. A fresh decoder per call carries no
        // versionFactory over from an earlier merge.
        OptionGrammarSupportHistory history = new OptionGrammarSupportHistory();

        history.setClassLoader(grammar.getClassLoader());

        Document optionLanguageHistoryDoc = DocumentIndex.openDoc(optionLanguageHistoryStream, false);

        history.decode(optionLanguageHistoryDoc, book);

    }

    private void init(Document optionLanguageDoc,
            Document optionLanguageDescriptionDoc,
            Properties contextProps,
            ClassLoader classLoader)
            throws Anomaly, SAXException, java.io.IOException, ParserConfigurationException
    {

        // A null document raises Anomaly before anything is built, leaving grammar and book unset.
        if (optionLanguageDoc == null)
            throw new Anomaly();

        // grammar must exist before book, because the book is created by the grammar and seeded
        // with contextProps.
        grammar = new OptionGrammar(classLoader, optionLanguageDoc, optionLanguageDescriptionDoc);

        book = grammar.createOptionBook(contextProps);
    }

    public String getID()
    {
        return grammar.getID();
    }

    public String getName()
    {
        return grammar.getName();
    }

    public String getDesc()
    {
        return grammar.getDesc();
    }

    public String getFontFace()
    {
        return grammar.getFontFace();
    }

    public boolean isPropertyLanguage()
    {
        return grammar.isPropertyGrammar();
    }

    public boolean isOverriding()
    {
        return book.isOverriding();
    }

    public void setBaseProperties(Properties baseProps)
    {
        book.setBaseProperties(baseProps);
    }

    public List<OptionCategory> getOptionCategories()
    {
        return book.getOptionCategories();
    }

    public Option findOption(String id)
    {
        // Linear search over every category; the first option with an equal ID wins, and null
        // means no option matched.
        for (OptionCategory optionCategory : book.getOptionCategories())
            for (Option option : optionCategory.getOptions())
                if (option.getID().equals(id))
                    return option;
        return null;
    }

    @Deprecated
    public void assignOption(String idref, boolean value)
    {
        book.assignOption(idref, value);
    }

    @Deprecated
    public void assignOption(String idref, String value)
    {
        book.assignOption(idref, value);
    }

    @Deprecated
    public Boolean getOptionValueAsBoolean(String idref)
    {
        return book.getOptionValueAsBoolean(idref);
    }

    @Deprecated
    public String getOptionValueAsString(String idref)
    {
        return book.getOptionValueAsString(idref);
    }

    @Deprecated
    public List<String> getOptionValueAsStringList(String idref)
    {
        return book.getOptionValueAsStringList(idref);
    }

    public void parse(List<String> tokens)
    {
        // Passes true for doReset; the overload below lets the caller choose.
        grammar.parse(book, tokens, true);
    }

    public void parse(List<String> tokens, boolean doReset)
    {
        grammar.parse(book, tokens, doReset);
    }

    public void parse(String[] args)
    {
        parse(args, true);
    }

    public void parse(String[] args, boolean doReset)
    {
        // Copies the array into a mutable list one element at a time; an empty array gives an
        // empty token list.
        List<String> argList = new ArrayList<>();

        for (String arg : args)
            argList.add(arg);

        parse(argList, doReset);
    }

    public List<Pair<String, String>> emit(String versionString)
    {
        return book.emit(versionString);
    }

    public List<Pair<String, String>> emit()
    {
        // A null version string is handed to the book, which decides what null means.
        return emit(null);
    }

    public List<Pair<String, String>> emitGroup(String groupidref, String versionString)
    {
        return book.emitGroup(groupidref, versionString);
    }

    public List<Pair<String, String>> emitGroup(String groupidref)
    {
        return emitGroup(groupidref, null);

    }

    public void hardReset()
    {
        book.hardReset();
    }

    public void load(Properties props)
    {
        book.load(props);
    }

    public Properties store()
    {
        return book.store();
    }

    public String getUsageSummary()
    {
        String result = "Usage Summary for '"
                + getName() + "'\n";

        List<String> lhs = new ArrayList<>();
        List<String> rhs = new ArrayList<>();

        // For each option, the monikers of every grammar pattern whose idref equals the option's
        // ID are joined with ", " into the left column, so an option with no pattern gets an empty
        // left cell. Patterns with a null idref are skipped.
        for (OptionCategory optionCategory : book.getOptionCategories())
        {
            result += "\n" + optionCategory.getName() + " Options:\n\n";
            for (Option option : optionCategory.getOptions())
            {

                List<Pattern> applicablePatterns = new ArrayList<>();

                for (Pattern pattern : grammar.getPatterns())
                {
                    String idref = pattern.getIDRef();
                    if (idref == null)
                        continue;

                    if (idref.equals(option.getID()))
                        applicablePatterns.add(pattern);

                }

                List<String> usageMonikers = new ArrayList<>();

                for (Pattern pattern : applicablePatterns)
                    usageMonikers.add(pattern.getUsageMoniker());

                lhs.add(StringJoiner.join(usageMonikers, ", "));
                rhs.add(option.getName());

            }
            // The column lists are cleared after each category so the next category starts its own
            // table; the same lists are reused for the special options below.
            result += columnize(lhs, rhs) + "\n";
            lhs.clear();
            rhs.clear();
        }

        boolean firstOption = true;

        // Only ModifierPattern instances are listed, and the header is written once, on the first
        // one found; with none, columnize gets empty lists and appends nothing.
        for (Pattern pattern : grammar.getPatterns())
        {
            if (!(pattern instanceof ModifierPattern))
            {
                continue;
            }

            if (firstOption)
            {

                result += "\nSpecial Options:\n\n";
                firstOption = false;
            }

            ModifierPattern modifierPattern = (ModifierPattern) pattern;

            lhs.add(modifierPattern.getUsageMoniker());
            rhs.add(modifierPattern.getName());
        }

        result += columnize(lhs, rhs);

        return result;

    }

    /**
     * Left-justifies each left cell in a 30-character field after four spaces, then adds a space
     * and the right cell; rows are separated, not ended, by newlines. Example: "-g" and "Debug"
     * give four spaces, "-g", 28 spaces, a space and "Debug". A longer left cell is not cut and
     * pushes the right cell further along. rhs is read at the same index, so it needs at least as
     * many entries as lhs.
     */
    private String columnize(List<String> lhs, List<String> rhs)
    {

        String result = "";
        boolean firstOption = true;

        for (int n = 0; n < lhs.size(); n++)
        {
            if (!firstOption)
            {
                result += "\n";
            }
            result += String.format("    %-30s", lhs.get(n));
            result += " " + rhs.get(n);
            firstOption = false;
        }

        return result;
    }

    public String getDetailedHelp()
    {
        String result = "Detailed Help for '"
                + getName() + "'\n\n";

        // Text goes through Paragraph.breakAndFillText with 78 and 4 here, and with 78 and 8 for
        // options, the latter matching the eight-space indent of the option name line.
        result += Paragraph.breakAndFillText(getDesc(), 78, 4);

        for (OptionCategory optionCategory : book.getOptionCategories())
        {
            result += "\n" + optionCategory.getName() + " Options:\n";
            for (Option option : optionCategory.getOptions())
            {

                List<Pattern> applicablePatterns = new ArrayList<>();

                // The same pattern matching as getUsageSummary, so an option with no matching
                // pattern prints an empty moniker line.
                for (Pattern pattern : grammar.getPatterns())
                {
                    String idref = pattern.getIDRef();
                    if (idref == null)
                        continue;

                    if (idref.equals(option.getID()))
                        applicablePatterns.add(pattern);

                }

                List<String> usageMonikers = new ArrayList<>();

                for (Pattern pattern : applicablePatterns)
                    usageMonikers.add(pattern.getUsageMoniker());

                result += "\n    " + StringJoiner.join(usageMonikers, ", ");
                result += "\n\n        " + option.getName() + "\n";

                // The blank line and wrapped text are added only when the option description is
                // non-empty.
                if (option.getDesc().length() > 0)
                {
                    result += "\n";
                    result += Paragraph.breakAndFillText(option.getDesc(), 78, 8);
                }
            }
        }

        return result;
    }

    public List<String> getUnmatchedTokens()
    {
        return grammar.getUnmatchedTokens();
    }

    public List<String> getUnmatchedOptions()
    {
        List<String> unmatchedOptions = new ArrayList<>();

        // Splits unmatched tokens by a leading dash: this method keeps those with one and getFiles
        // keeps the rest, so each token lands in exactly one list, for example "-Wfoo" here and
        // "main.c" in getFiles.
        for (String unmatchedToken : grammar.getUnmatchedTokens())
            if (unmatchedToken.startsWith("-"))
                unmatchedOptions.add(unmatchedToken);

        return unmatchedOptions;
    }

    public List<String> getFiles()
    {
        List<String> globs = new ArrayList<>();

        for (String unmatchedToken : grammar.getUnmatchedTokens())
            if (!unmatchedToken.startsWith("-"))
                globs.add(unmatchedToken);

        return globs;

    }

    /**
     * Both are set only by init, and every constructor ends by calling it, so a constructed
     * instance holds both.
     */
    private OptionGrammar grammar;
    private OptionBook book;

}
