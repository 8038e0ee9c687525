/*
 * Edits a single path-valued string option through a Swing file chooser. The caller sets baseDir
 * and initialDir, then calls display, which blocks on the modal save dialog. Afterwards
 * commitChanges tells whether the user approved, and getValue returns the chosen path. When a
 * baseDir was given and the accessory's Relative choice is selected, that path is first passed
 * through PathRelativizer.convert with baseDir.
 */
package com.microchip.crownking.opt.swing;

import com.microchip.crownking.opt.StringOption;
import com.microchip.crownking.opt.util.PathRelativizer;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * FileChooserDialog is a JFileChooser used as a dialog based option editor
 */
public class FileChooserDialog extends JFileChooser implements DialogBasedOptionEditor {

    private Component parent;
    private String path;  // subject of this dialog - the value to be edited -
    // either relative to baseDir or absolute
    private String baseDir;
    private String initialDir;
    private boolean commitChanges = false;

    /**
     * File-only options keep the chooser's default FILES_ONLY mode; directory options allow only
     * directories, and options that are both allow either.
     */
    public FileChooserDialog(Component parent, StringOption stringOption) {
        this.parent = parent;
        if (stringOption.isFile() && stringOption.isDirectory()) {
            setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        } else if (stringOption.isDirectory()) {
            setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        setDialogTitle(stringOption.getName());
    }

    @Override
    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
        if (this.baseDir != null) {
            setAccessory(new PathAccessory());
        }
    }

    @Override
    public void setInitialDir(String initialDir) {
        this.initialDir = initialDir;
    }

    @Override
    public void display() {
        if (path == null || path.equals("")) { // no path set so use initial dir
            setCurrentDirectory(initialDir != null ? new File(initialDir) : null);
        } else {
            // e.g. baseDir "/proj" and path "src/a.c" give "/proj/src/a.c"; if only "/proj/src"
            // exists, the loop climbs to it and the chooser opens there.
            File dir = baseDir != null ? new File(baseDir).toPath().resolve(path).toFile() : new File(path);
            while (dir != null && !dir.exists()) {
                dir = dir.getParentFile();
            }
            setCurrentDirectory(dir);
        }

        // A save dialog lets the user type a name that does not exist yet.
        if (JFileChooser.APPROVE_OPTION == showSaveDialog(parent)) {
            commitChanges = true;
            path = getSelectedFile().getPath();
            if (baseDir != null) {
                PathAccessory accessory = (PathAccessory) getAccessory();
                if (accessory.isRelative()) {
                    path = PathRelativizer.convert(baseDir, path, File.separator);
                }
            }
        } else {
            commitChanges = false;
        }
    }

    @Override
    public boolean commitChanges() {
        return commitChanges;
    }

    @Override
    public String getValue() {
        return path;
    }
}
