/*
 * Reads an option support history XML document and attaches a decoded support history to options
 * already held in an OptionBook. decode starts at the root element, may replace the inherited
 * versionFactory, then walks optionCategorySupportHistory children and their optionSupportHistory
 * children in turn. The factory is settled before any per-option decoding, because
 * decode_optionSupportHistory passes it on.
 */
package com.microchip.crownking.opt;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class OptionGrammarSupportHistory extends optDendron
{

    public void decode(Document optionLanguageHistoryDoc, OptionBook book)
    {
        decode_optionLanguageSupportHistory(optionLanguageHistoryDoc.getDocumentElement(), book);
    }

    private void decode_optionLanguageSupportHistory(Node node, OptionBook book)
    {
        String versionFactoryClassName = get(node, "versionfactoryclass");
        // An empty attribute keeps whatever versionFactory the superclass already holds.
        if( !"".equals(versionFactoryClassName) )
            versionFactory = createVersionFactoryByName(versionFactoryClassName);

        for (Node childNode : children(node, "optionCategorySupportHistory"))
            decode_optionCategorySupportHistory(childNode, book);
    }

    private void decode_optionCategorySupportHistory(Node node, OptionBook book)
    {
        for (Node childNode : children(node, "optionSupportHistory"))
            decode_optionSupportHistory(childNode, book);
    }

    private void decode_optionSupportHistory(Node node, OptionBook book)
    {
        // The idref attribute names the option in the book whose support history is replaced.
        String idref = get(node, "idref");
        Option option = book.getOption(idref);
        option.setSupportHistory( decode_supportHistory(node, versionFactory) );
    }
}
