package com.microchip.crownking.opt;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * A cache for option grammars, keyed by option language signature. Grammars
 * for cacheable signatures are created once and reused to create option
 * books.
 */
public class OptionGrammarCache {

    private static OptionGrammarCache instance = null;
    private Map<OptionLanguage.Signature, OptionGrammar> grammars = null;

    /**
     * Created on the first call; every later call returns the same cache.
     */
    public static OptionGrammarCache getInstance() {
        if (instance == null) {
            instance = new OptionGrammarCache();
        }
        return instance;
    }//getInstance()

    /*
     * Creates a fresh cache, separate from the singleton instance.
     */
    public static OptionGrammarCache _create() {
        return new OptionGrammarCache();
    }

    private OptionGrammarCache() {
        grammars = new HashMap<>();
    }//OptionGrammarCache()

    /**
     * @note "contextProps" are any properties that are available specifically
     * to the runtime. These are handled specially in the case of cacheable
     * document signatures: a fresh create call is invoked to make sure that
     * all option book providers are _actualized_ for the current context.
     */
    public OptionBook createOptionBook(OptionLanguage.Signature signature, Properties contextProps) {

        /*
         * If the signature is uncacheable, don't consult the cache, but always
         * make a brand new grammar; such a grammar is not added to the cache.
         */
        OptionGrammar grammar = null;

        // Uncacheable signatures never touch the map. Lookup relies on the signature's equals and
        // hashCode.
        if (signature.cacheable() && grammars.containsKey(signature)) {
            grammar = grammars.get(signature);
        } else {
            grammar = createOptionGrammar(signature);
            // No grammar document means no book, and nothing is cached, so a later call tries
            // again.
            if (grammar == null) {
                return null;
            }
            if (signature.cacheable()) {
                grammars.put(signature, grammar);
            }
        }
        // A cached grammar still makes a fresh book, actualized with these context properties.
        return grammar.createOptionBook(contextProps);

    }//createOptionBook()

    private OptionGrammar createOptionGrammar(OptionLanguage.Signature signature) {

        OptionGrammar newGrammar = new OptionGrammar();
        // Both the grammar and its document load through the calling thread's context class
        // loader.
        newGrammar.setClassLoader(Thread.currentThread().getContextClassLoader());


        Document grammarDoc = signature.openGrammarDoc(Thread.currentThread().getContextClassLoader());
        if (grammarDoc == null) {
            return null;
        }
        Document localizationDoc = null; //TODO Get this document

        newGrammar.decode(grammarDoc, localizationDoc);

        return newGrammar;
    }//createOptionGrammar()

    /**
     * Counts only grammars for cacheable signatures.
     */
    protected int _getSize() {
        return grammars.size();
    }//_getSize()

}//OptionGrammarCache
