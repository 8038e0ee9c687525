/*
 * Keeps one process-wide map from a language signature to its decoded OptionGrammar. On a miss,
 * the grammar is read from the stream the signature opens with the thread's context class loader
 * and then decoded. Each call returns a new book from the cached grammar.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Caches option grammars, keyed by option language signature, so that each
 * grammar is decoded only once.
 */

public class OptionGrammarCache { 
	
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static OptionGrammarCache instance = null;
	
	private Map<OptionLanguage.Signature, OptionGrammar> grammars = null;

	public static OptionGrammarCache getInstance() {
		if (instance == null) {
			instance = new OptionGrammarCache();
		}
		return instance;
	}
	
	private OptionGrammarCache() {
		grammars = new HashMap<OptionLanguage.Signature, OptionGrammar>();
	}

	public OptionBook createOptionBook(OptionLanguage.Signature signature, Properties props) {
		OptionGrammar grammar = null;
		
		// A failed decode returns null and is not cached, so a later call with the same signature
		// tries again.
		if (!grammars.containsKey(signature)) {
			grammar = createOptionGrammar(signature);
			if (grammar == null) {
				return null;
			}
			grammars.put(signature, grammar);
		}
		else {
			grammar = grammars.get(signature);
		}
		
		return grammar.createOptionBook(props);
	}

	/**
	 * Parse errors are logged at level -2 and give null. Decoding receives a null localization
	 * document.
	 */
	private OptionGrammar createOptionGrammar(OptionLanguage.Signature signature) {
		OptionGrammar newGrammar = new OptionGrammar();
		newGrammar.setClassLoader(Thread.currentThread().getContextClassLoader());
		InputStream grammarStream = signature.openGrammarStream(Thread.currentThread().getContextClassLoader());
		Document grammarDoc = null;
		try {
			grammarDoc = DocumentIndex.openDoc(grammarStream, true);
		}
		catch (SAXException x) {
			Stream.println(-2, x.toString());
			return null;
		}
		catch (IOException x) {
			Stream.println(-2, x.toString());
			return null;
		}
		catch (ParserConfigurationException x) {
			Stream.println(-2, x.toString());
			return null;
		}
		Document localizationDoc = null;
		newGrammar.decode(grammarDoc, localizationDoc);
		return newGrammar;
	}
}
