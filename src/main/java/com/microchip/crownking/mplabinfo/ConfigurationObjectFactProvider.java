/*
 * Lists configuration object IDs and gives the option-language signature for each ID.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.opt.OptionLanguage;

import java.util.List;

public interface ConfigurationObjectFactProvider {
    public List<String> getConfigurationObjectIDs();
    public OptionLanguage.Signature getSignature(String configurationObjectID);
}
