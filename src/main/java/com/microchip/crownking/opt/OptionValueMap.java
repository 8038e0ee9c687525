package com.microchip.crownking.opt;

import java.util.List;

/**
 * Provides a map interface from the options of the library to their values.
 */
public interface OptionValueMap
{

    public Boolean getOptionValueAsBoolean(String id);

    public String getOptionValueAsString(String id);

    public List<String> getOptionValueAsStringList(String id);

}
