/*
 * Side panel for a file chooser offering a Relative or Absolute choice. Both radio buttons share
 * one ButtonGroup, so only one is selected at a time, Relative by default; isRelative tells
 * callers whether to rewrite a chosen path against a base directory.
 */
package com.microchip.crownking.opt.swing;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PathAccessory extends JPanel {

    JRadioButton relativeButton;
    JRadioButton absoluteButton;
    ButtonGroup buttonGroup;

    public PathAccessory() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        relativeButton = new JRadioButton("Relative");
        relativeButton.setSelected(true);
        absoluteButton = new JRadioButton("Absolute");
        buttonGroup = new ButtonGroup();
        buttonGroup.add(relativeButton);
        buttonGroup.add(absoluteButton);
        add(relativeButton);
        add(absoluteButton);
    }

    public boolean isRelative() {
        return relativeButton.isSelected();
    }
}
