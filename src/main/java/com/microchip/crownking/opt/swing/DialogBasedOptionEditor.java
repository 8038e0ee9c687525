package com.microchip.crownking.opt.swing;

import com.microchip.crownking.opt.StringOption;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * An editor that lets the user reassign a string option in a dialog
 */
public interface DialogBasedOptionEditor {

    void setBaseDir(String baseDir);

    void setInitialDir(String initialDir);

    /**
     * Callers read commitChanges() and getValue() as soon as this returns, so the edit must be
     * finished by then.
     */
    void display();

    boolean commitChanges();

    String getValue();

    /**
     * Creates the editor; named in the grammar by opt:dialogbasededitorfactoryclass
     */
    interface Factory {

        DialogBasedOptionEditor create(Dialog parent, StringOption stringOption);

        DialogBasedOptionEditor create(Frame parent, StringOption stringOption);
    }
}
