/*
 * For an untyped node, returns lists of customizer class names, ID references and names.
 */
package com.microchip.crownking.mplabinfo;

import java.util.List;

public interface CustomizerNodeFactProvider {
    public List<String> getCustomizerNodeClassNames(Object node);
    public List<String> getCustomizerNodeIDRefs(Object node);
    public List<String> getCustomizerNodeNames(Object node);
}
