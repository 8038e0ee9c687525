package com.microchip.crownking.opt;

import java.util.List;
import java.util.Properties;

/**
 * Provides an option list for consumers of options
 *
 */
public interface OptionProvider
{

    public void setRuntimeProperties(Properties props);

    public List<Option> getOptions();

}
