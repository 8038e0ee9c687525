/*
 * Wraps text in an HTML paragraph whose width attribute makes Swing tooltips wrap. The component
 * overloads measure the text in the component's font and use the smaller of that width and the
 * component's width. For example, 350-pixel text on a 200-pixel component wraps at 200. A null
 * component gives width 0, and null text gives null.
 */
package com.microchip.crownking.opt.swing;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class ToolTipFormatter {

    public static String format(String s, int width) {
        if(s == null) {
            return null;
        }
        return "<html><p width=" + "\"" + width + "\">" + s + "</p></html>";
    }

    public static String format(String s, JComponent c) {
        if (c == null) {
            return format(s, 0);
        } else {
            FontMetrics metrics = c.getFontMetrics(c.getFont());
            int stringWidth = SwingUtilities.computeStringWidth(metrics, s);
            return format(s, Math.min(c.getWidth(), stringWidth));
        }
    }

    public static String format(String s, Component c) {
        if (c == null) {
            return format(s, 0);
        } else {
            FontMetrics metrics = c.getFontMetrics(c.getFont());
            int stringWidth = SwingUtilities.computeStringWidth(metrics, s);
            return format(s, Math.min(c.getWidth(), stringWidth));
        }
    }
}
