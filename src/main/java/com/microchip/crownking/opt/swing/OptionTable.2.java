package com.microchip.crownking.opt.swing;

import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;
import com.microchip.crownking.opt.BooleanOption;
import com.microchip.crownking.opt.EnumOption;
import com.microchip.crownking.opt.Option;
import com.microchip.crownking.opt.OptionCategory;
import com.microchip.crownking.opt.RangeOption;
import com.microchip.crownking.opt.StringListOption;
import com.microchip.crownking.opt.StringOption;
import com.microchip.crownking.opt.Version;
import com.microchip.crownking.opt.util.IDNamePair;
import com.microchip.crownking.opt.util.StringJoiner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/** The OptionTable is a table representing one category of options.  The table has two columns: one
 * with the names of the options, and the other for the values of said options.  Depending on the
 * option type, the value cell is rendered and edited with a checkbox, combo box, slider, text field
 * or dialog-based editor.
 *
 * The table also provides a description pane and a validation feedback label which the
 * surrounding UI can display next to it.
 *
 * To create a new OptionTable one needs a list of Option objects -- they will become the rows.
 * This is achieved by specifying the OptionCategory that contains the options we wish to
 * display.
 */

public class OptionTable extends JTable
{
   protected Dialog parentDialog;
   protected Frame parentFrame;
   protected JLabel validationFeedbackLabel;

   protected JTextPane descriptionPane;
   protected static final String descriptionHint = "If you select an option its description will appear here.";
   protected static Font defaultFont;

   protected String baseDir;
   protected String initialBrowseDir;

   protected boolean isOverriding = false;

   // ========================================================================
   // Inner classes regarding the table model.

   /** A specialized table model for populating the OptionTable.  It offers methods for populating
    * the table directly from the data in a provided category.
    */
   public static class Model extends AbstractTableModel
   {
      // Data
      protected List<Option> options;
      protected OptionTable table;
      protected Version version;

      // Factory method for creating a model directly from an option category
      public static Model create(OptionCategory category, OptionTable table, Version version)
      {
         // Hidden categories are not displayed at all.
         if(category.isHidden())
         {
            // Callers must handle null: a hidden category, or one whose options are all hidden,
            // yields no model.
            return null;
         }

         // Keep only the options that should be visible.
         List<Option> visibleOptions = new ArrayList<Option>();

         for(Option o : category.getOptions())
         {
            if(!o.isHidden())
            {
               visibleOptions.add(o);
            }
         }

         // If the filtered list is empty, return null
         if(visibleOptions.isEmpty())
         {
            return null;
         }

         Model model = new Model(visibleOptions, table, version);

         if(model == null)
         {
            return null;
         }

         // Keeps the validation feedback label in step with every value change made through
         // setValueAt().
         model.addTableModelListener(new ModelListener(table));

         return model;
      }

      // Factory method without version
      public static Model create(OptionCategory category, OptionTable table)
      {
         // The cast selects the three-argument overload. A null version is passed on to
         // isSupported() and getUnsupportedInterval().
         return create(category, table, (Version)null);
      }

      public Version getVersion()
      {
         return version;
      }

      // Constructor
      public Model(List<Option> options, OptionTable table, Version version)
      {
         // Copied, so later changes to the caller's list do not change the rows.
         this.options = new ArrayList<Option>(options);
         this.table = table;
         this.version = version;
      }

      /** Returns an empty string because our table has no header.
       * @param     col      The column, irrelevant.
       *
       * @return    An empty string.
       */
      public String getColumnName(int col)
      {
         // The constructor removes the table header, so these names are never shown.
         return "";
      }

      /** Returns the number of rows.
       *
       * @return    Number of rows, equivalently the number of option.
       */
      public int getRowCount()
      {
         return options.size();
      }

      /** By definition, the number of columns is 2.
       *
       * @return    Number of columns.
       */
      public int getColumnCount()
      {
         return 2;
      }

      /** Returns the value at the specified table location.
       *
       * @param    row  0-based row number.
       * @param    col  0-based column number.
       *
       * @return   Returns the option name (column 0) or the option itself (column 1),
       *           or null if the specified row/col combination is out of range.
       */
      public Object getValueAt(int row, int col)
      {
         if(row < 0 || row >= options.size())
         {
            return null;
         }

         else if(col == 0)
         {
            return options.get(row).getName();
         }

         else if(col == 1)
         {
            // Column 1 holds the Option itself, not its value. Renderers and editors pick their
            // widget from its type and read the value from it.
            return options.get(row);
         }

         else
         {
            return null;
         }
      }

      /** Modifies the configuration option in the specified location and updates
       * the table display.
       *
       * @param val   The new value of the configuration option.
       * @param row   0-based row number.
       * @param col   0-based column number, must always be 1.
       */
      public void setValueAt(Object val, int row, int col)
      {
         // Values coming from combo boxes are IDNamePairs; only their ID is assigned.
         // String-list options receive a semicolon-separated string that is split and
         // assigned element by element.
         if(col != 1)
         {
            return;
         }

         if(val instanceof IDNamePair)
         {
            // Combo items carry the option's value as their ID; the display text with its "(N/A)"
            // or "(!)" prefix is dropped here.
            val = new String(((IDNamePair)val).getID());
         }

         Option o = options.get(row);
         if(o instanceof StringListOption)
         {
            // The list is cleared before re-adding, so the text replaces the old items instead of
            // appending to them. The value must be a String here. " a;;b " becomes "a;;b", splits
            // into "a", "" and "b", and only "a" and "b" are assigned.
            o.softReset();   // as befitting the special treatment of string-list options

            String strlist = (String)val;
            String[] strAry = strlist.trim().split(";");
            for(String str : strAry)
            {
               if(str.length() > 0)
               {
                  o.assign(str);
               }
            }
         }
         else if(val instanceof Boolean)
         {
            o.assign(((Boolean)val).booleanValue());
         }
         else if(val instanceof Integer)
         {
            o.assign(((Integer)val).intValue());
         }
         else if(val instanceof String)
         {
            o.assign((String)val);
         }

         if(o.hasModifiers())
         {
            // After the above assignment, the options affected may have changed
            // so we can't just change the one value, we need to redraw the
            // entire table.
            fireTableStructureChanged();
         }
         else
         {
            // This here is different from fireTableCellUpdated() as it will tell the
            // table to update every single element, whereas the other one will only
            // update the specified cell.  The reason we do this is that we need
            // for the (N/A) and the (!) labels to be reconstructed.
            fireTableDataChanged();
         }
      }

      /** Tests whether the specified cell is editable or not.
       *
       * @param    row  0-based row number.
       * @param    col  0-based column number.
       * @return   True or false depending on whether the cell can be modified
       *           by the user via the GUI, or not.
       */
      public boolean isCellEditable(int row, int col)
      {
         Option o = options.get(row);
         // Only the value column is editable, and only for a mutable option supported in the
         // model's version. While overriding, the option must also be overridable.
         return col == 1 && o.isMutable() && o.isSupported(version)
               && (!(table.isOverriding()) || o.isOverridable());
      }
   }

   /** A listener on the table model.  Whenever the table data is updated, the listener
    * refreshes the validation feedback label for the option being edited, else for the
    * option in the first changed row.
    */
   protected static class ModelListener implements TableModelListener
   {
      protected OptionTable table;

      public ModelListener(OptionTable table)
      {
         this.table = table;
      }

      public void tableChanged(TableModelEvent e)
      {
         if (e.getType() == TableModelEvent.UPDATE)
         {
            // Re-run the validation on the changed option so that the
            // feedback label stays consistent with its value.
            int row = table.isEditing() ? table.getEditingRow() : e.getFirstRow();
            Option selected_o = (Option)(table.getValueAt(row, 1));
            table.updateValidationFeedbackLabel(selected_o);
         }
      }
   }

   // ========================================================================

   /** The selection listener reacts when a row is selected:  it updates the
    * description pane (including the option's font face) and the validation
    * feedback label.  Without a valid selection the description hint is shown.
    */
   protected class SelectionListener implements ListSelectionListener
   {
      public void valueChanged(ListSelectionEvent e)
      {
         // Skip the intermediate events sent while the selection is still being dragged.
         if(e.getValueIsAdjusting())
         {
            return;
         }

         if(e.getFirstIndex() < 0)
         {
            return;
         }

         // The event's index range covers both the old and the new row, so the current selection
         // is read instead.
         int row = OptionTable.this.getSelectedRow();

         // The row is -1 when the selection is cleared; the hint is shown then.
         if(row >= 0 && row < OptionTable.this.getRowCount())
         {
            Option selected_o = (Option)(OptionTable.this.getValueAt(row, 1));

            // Update the description
            if(selected_o.getFontFace() != null && selected_o.getFontFace().length() > 0)
            {
               OptionTable.this.descriptionPane.setFont(
                     new Font(selected_o.getFontFace(),
                        OptionTable.this.descriptionPane.getFont().getStyle(),
                        OptionTable.this.descriptionPane.getFont().getSize()));
            }
            else
            {
               // Restore the default font face
               OptionTable.this.descriptionPane.setFont(OptionTable.defaultFont);
            }

            OptionTable.this.setDescription(selected_o.getDesc());

            // Re-execute the validation procedure on the option we are
            // currently looking at.
            OptionTable.this.updateValidationFeedbackLabel(selected_o);
         }
         else
         {
            // Set directly, not through setDescription(), so the hint gets no font wrapper.
            OptionTable.this.descriptionPane.setText(OptionTable.descriptionHint);
         }
      }
   }

   // ========================================================================
   // Cell renderers.

   /** The check-box cell renderer for boolean options.
    */
   protected class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         // If the row is selected, use the table's selection colors.
         if(isSelected)
         {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
         }

         // Draw a border around the focused cell.
         if(hasFocus)
         {
            Border b = null;
            if(isSelected)
            {
               b = null;
            }
            if(b == null)
            {
               b = new LineBorder(new Color(99, 130, 191));
            }

            setBorder(b);
         }

         // This renderer is only used for boolean options.
         BooleanOption binary = (BooleanOption)value;

         // Paint according to actual value of the option
         setSelected(binary.getValue());

         // A cell that cannot be edited is drawn disabled, so the look matches isCellEditable().
         setEnabled(table.isEnabled() && table.getModel().isCellEditable(row,column));

         return this;
      }
   }

   protected class IsOverridingCellRenderer extends JCheckBox implements TableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         // The value must be a non-null Boolean; anything else throws.
         Boolean isOverriding = (Boolean)value;
         setSelected(isOverriding.booleanValue());
         return this;
      }
   }

   /** The combo-box cell renderer shows the current choice of an enum option.
    * If the value does not correspond to a visible selection, it is shown
    * prefixed with "(!)" on a red background.
    */
   protected class ComboBoxCellRenderer extends JComboBox implements TableCellRenderer
   {
      /**
       * A null font makes the component use its parent's font.
       */
      public ComboBoxCellRenderer(Option option)
      {
         if(option.getFontFace() != null && option.getFontFace().length() > 0)
         {
            this.setFont(new Font(option.getFontFace(), this.getFont().getStyle(),
                  this.getFont().getSize()));
         }
         else
         {
            // Restore the default font face
            this.setFont(null);
         }
      }

      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         // If the row is selected, use the table's selection colors.
         if(isSelected)
         {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
         }

         // Draw a border around the focused cell.
         if(hasFocus)
         {
            Border b = null;
            if(isSelected)
            {
               b = null;
            }
            if(b == null)
            {
               b = new LineBorder(new Color(99, 130, 191));
            }

            setBorder(b);
         }

         Version version = null;
         if(table.getModel() instanceof Model)
         {
            version = ((Model)table.getModel()).getVersion();
         }

         EnumOption enumOpt = (EnumOption)value;

         // Populate the combo-box; unsupported and suppressed selections are
         // marked in their display names.
         for(EnumOption.Selection sel : enumOpt.getVisibleSelections())
         {
            String fullText = sel.getName();
            if(!sel.isSupported(version))
            {
               Pair<Version,Version> pair = sel.getUnsupportedInterval(version);
               // The message shows only the known ends of the interval. Given only a start
               // version, the item reads "(N/A since v…) - name".
               fullText = getUnsupportedMessage(pair.first, pair.second) + " - " + fullText;
            }
            else if(sel.isSuppressed())
            {
               fullText = "(N/A) - " + fullText;
            }

            addItem(new IDNamePair(sel.getText(), fullText));
         }

         // The index counts visible selections in the same order the items were added above.
         int index = enumOpt.getIndexOfVisibleSelection();
         if(index >= 0)
         {
            setSelectedIndex(index);
         }
         else
         {
            // The current value is not among the visible selections. It is put first and selected
            // so it stays visible, marked "(!)".
            setBackground(Color.RED);

            String fullText = "(!) - " + enumOpt.getValue();
            insertItemAt(new IDNamePair(enumOpt.getValue(), fullText), 0);
            setSelectedIndex(0);
         }

         setEnabled(table.isEnabled() && table.getModel().isCellEditable(row,column));

         return this;
      }
   }

   /** A panel holding a slider and a label showing the slider's current value.
    */
   private class SliderPanel extends JPanel implements ChangeListener
   {
      private JSlider slider;
      private JLabel label;

      public SliderPanel(int fromVal, int toVal, int currVal)
      {
         slider = new JSlider(fromVal, toVal, currVal); // from, to, init
         add(slider);

         // The label shows the starting value until the first stateChanged() call updates it.
         label = new JLabel(String.format("%d", currVal), JLabel.CENTER);
         label.setFont(OptionTable.defaultFont);
         add(label);

         // Layout the widgets inside this panel
         SpringLayout layout = new SpringLayout();
         this.setLayout(layout);

         // Anchor the label's position:  on the right side with a width of 24 px
         layout.putConstraint("East", label, 0, "East", this);
         layout.putConstraint("South", label, 0, "South", this);
         // The label's west edge sits 24 px left of the panel's east edge, which makes the label
         // 24 px wide.
         layout.putConstraint("West", label, -24, "East", this);
         layout.putConstraint("North", label, 0, "North", this);

         // Anchor the slider's position on the rest of the table's width; we leave
         // a 4px separation from the label
         layout.putConstraint("East", slider, -4, "West", label);
         layout.putConstraint("South", slider, 0, "South", this);
         layout.putConstraint("West", slider, 0, "West", this);
         layout.putConstraint("North", slider, 0, "North", this);

         // Listen to its events, because if we manipulate the widget our
         // label on the side should change its displayed value
         slider.addChangeListener(this);
      }

      public JSlider getSlider()
      {
         return slider;
      }

      public JLabel getLabel()
      {
         return label;
      }

      public void stateChanged(ChangeEvent e)
      {
         label.setText(String.format("%d", slider.getValue()));
      }
   }

   /** A slider renderer for range options ("from:to:by").
    */
   protected class SliderCellRenderer extends SliderPanel implements TableCellRenderer
   {
      public SliderCellRenderer(RangeOption option)
      {
         // The slider ends one step below toValue: from 0, to 10, by 2 gives a slider range of 0
         // to 8. The step itself is not applied to the slider.
         super(option.getFromValue(), option.getToValue() - option.getStepValue(),
            option.getValue());
      }

      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         return this;
      }
   }

   /** A cell renderer for raw text options
    */
   protected class TextFieldCellRenderer extends JTextField implements TableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         // If the row is selected, use the table's selection colors.
         if(isSelected)
         {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
         }

         // Draw a border around the focused cell.
         if(hasFocus)
         {
            Border b = null;
            if(isSelected)
            {
               b = null;
            }
            if(b == null)
            {
               b = new LineBorder(new Color(99, 130, 191));
            }

            setBorder(b);
         }

         if(value instanceof StringListOption)
         {
            StringListOption opt = (StringListOption)value;
            String s = StringJoiner.join(opt.getValues(), ";");

            // The whole list is marked invalid if any of its items is invalid.
            List<Boolean> validStates = opt.isValid();
            // isValid() returns one flag per item.
            if(validStates.contains(false))
            {
               setBackground(Color.RED);
               setText("(!) - " + s);
            }
            else
            {
               setText(s);
            }
         }
         else // it must be a single-line option like a string if it isn't a list
         {
            // getCellRenderer() only picks this renderer for non-browsable StringOptions, so the
            // cast holds for the rows it is used on.
            StringOption opt = (StringOption)value;

            boolean flag_OK = opt.isValid();

            if(!flag_OK)
            {
               setBackground(Color.RED);
               setText("(!) - " + opt.getValue());
            }
            else
            {
               setText(opt.getValue());
            }
         }

         // No tooltip for an empty value. Each renderer is new, so no tooltip from another cell is
         // left behind.
         if(getText().length() > 0)
         {
            setToolTipText(getText());
         }

         setEnabled(table.isEnabled() && table.getModel().isCellEditable(row,column));
         return this;
      }
   }

   /** A cell renderer for string-list and browsable string options.  It offers a text box
    * and next to it a "..." button; for lists the text box chains all items and separates
    * them by semicolons.
    */
   protected class DialogCellRenderer extends JPanel implements TableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         String stringValue = "";
         boolean flag_OK = true;

         if(value instanceof StringListOption)
         {
            StringListOption opt = (StringListOption)value;
            stringValue = StringJoiner.join(opt.getValues(), ";");

            // The whole list is marked invalid if any of its items is invalid.
            List<Boolean> validStates = opt.isValid();
            flag_OK = !(validStates.contains(false));
         }
         else if(value instanceof StringOption)
         {
            StringOption opt = (StringOption)value;
            stringValue = opt.getValue();
            flag_OK = opt.isValid();
         }

         // Child widgets are added on each call. This only works because getCellRenderer() creates
         // a new panel every time.
         JTextField editBox = new JTextField(stringValue);

         if(isSelected)
         {
            editBox.setForeground(table.getSelectionForeground());
            editBox.setBackground(table.getSelectionBackground());
         }

         if(!flag_OK)
         {
            editBox.setBackground(Color.RED);
            editBox.setText("!!! " + stringValue);
         }

         if(editBox.getText().length() > 0)
         {
            setToolTipText(editBox.getText());
         }

         editBox.setEnabled(table.isEnabled() && table.getModel().isCellEditable(row,column));
         this.add(editBox);

         // The button is only painted here. Clicks are handled by the cell editor, which tests for
         // this 20 px strip.
         JButton button = new JButton("...");
         button.setEnabled(table.isEnabled() && table.getModel().isCellEditable(row,column));
         this.add(button);

         // Layout the widgets inside this panel
         SpringLayout layout = new SpringLayout();
         this.setLayout(layout);

         // Anchor the button's position:  on the right side with a width of 20 px
         layout.putConstraint("East", button, 0, "East", this);
         layout.putConstraint("South", button, 0, "South", this);
         // This 20 px width must match the hit test in getCellEditor() that decides whether the
         // file chooser opens.
         layout.putConstraint("West", button, -20, "East", this);
         layout.putConstraint("North", button, 0, "North", this);

         // The text box takes the rest of the cell's width, up to the button
         layout.putConstraint("East", editBox, 0, "West", button);
         layout.putConstraint("South", editBox, 0, "South", this);
         layout.putConstraint("West", editBox, 0, "West", this);
         layout.putConstraint("North", editBox, 0, "North", this);

         return this;
      }
   }

   /** A renderer for suppressed options; it simply shows "(N/A)" in a disabled field.
    */
   protected class SuppressedCellRenderer extends JTextField implements TableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         // If the row is selected, use the table's selection colors.
         if(isSelected)
         {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
         }

         // Draw a border around the focused cell.
         if(hasFocus)
         {
            Border b = null;
            if(isSelected)
            {
               b = null;
            }
            if(b == null)
            {
               b = new LineBorder(new Color(99, 130, 191));
            }

            setBorder(b);
         }

         setText("(N/A)");
         setToolTipText(getText());
         setEnabled(false);

         return this;
      }
   }

   /**
    * A null version means that end of the interval is open. Both null gives the generic "(N/A in
    * this version)".
    */
   private static String getUnsupportedMessage(Version sinceVersion, Version untilVersion)
   {
      if(sinceVersion != null && untilVersion == null)
      {
         return String.format("(N/A since v%s)", sinceVersion);
      }

      else if(sinceVersion == null && untilVersion != null)
      {
         return String.format("(N/A until v%s)", untilVersion);
      }

      else if(sinceVersion != null && untilVersion != null)
      {
         return String.format("(N/A since v%s and until v%s)", sinceVersion, untilVersion);
      }

      else
      {
         return "(N/A in this version)";
      }
   }

   /** A renderer for unsupported options that tells the user the exact
    * range of versions in which the option is not available.
    */
   protected class UnsupportedCellRenderer extends JTextField implements TableCellRenderer
   {
      private Version sinceVersion;
      private Version untilVersion;

      public UnsupportedCellRenderer(Version since, Version until)
      {
         this.sinceVersion = since;
         this.untilVersion = until;
      }

      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         this.setText(getUnsupportedMessage(sinceVersion, untilVersion));
         this.setToolTipText(this.getText());
         setEnabled(false);

         return this;
      }
   }

   /** A special renderer used while overriding, for those options that are not
    * declared as overridable.
    */
   protected class NotOverridableCellRenderer extends JTextField implements TableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         // If the row is selected, use the table's selection colors.
         if(isSelected)
         {
            this.setForeground(table.getSelectionForeground());
            this.setBackground(table.getSelectionBackground());
         }

         // Draw a border around the focused cell.
         if(hasFocus)
         {
            Border b = null;
            if(isSelected)
            {
               b = null;
            }
            if(b == null)
            {
               b = new LineBorder(new Color(99, 130, 191));
            }

            setBorder(b);
         }

         this.setText("(Option is not overridable)");
         this.setToolTipText(this.getText());
         setEnabled(false);

         return this;
      }
   }

   /** The label cell renderer just shows text, e.g. the option names in the
    * first column.
    */
   protected class LabelCellRenderer extends JLabel implements TableCellRenderer
   {
      public LabelCellRenderer(Option option)
      {
         if(option.getFontFace() != null && option.getFontFace().length() > 0)
         {
            this.setFont(new Font(option.getFontFace(), this.getFont().getStyle(),
                  this.getFont().getSize()));
         }
         else
         {
            // Restore the default font face
            this.setFont(null);
         }
      }

      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         // Draw a border around the focused cell.
         if(hasFocus)
         {
            Border b = null;
            if(isSelected)
            {
               b = null;
            }
            if(b == null)
            {
               b = new LineBorder(new Color(99, 130, 191));
            }

            setBorder(b);
         }

         // The value must be a String, which the name column provides.
         setText((String)value);
         setToolTipText(getText());

         setEnabled(table.isEnabled());

         return this;
      }
   }

   // ========================================================================
   // Cell editors.

   /** The stock cell editor offers a check-box for a BooleanOption, a
    * combo-box for an EnumOption, and an edit-text box for string and
    * string-list options.
    *
    * This is not intended for the dialog-based editors.
    */
   protected class StockCellEditor extends DefaultCellEditor
   {
      public StockCellEditor(Option option, JCheckBox widget)
      {
         super(widget);
      }

      public StockCellEditor(Option option, JComboBox widget)
      {
         super(widget);

         if(option.getFontFace() != null && option.getFontFace().length() > 0)
         {
            widget.setFont(new Font(option.getFontFace(), widget.getFont().getStyle(),
                  widget.getFont().getSize()));
         }
         else
         {
            // Restore the default font face
            widget.setFont(null);
         }
      }

      public StockCellEditor(Option option, JTextField widget)
      {
         super(widget);
      }

      /**
       * DefaultCellEditor returns a Boolean for the check box, the selected IDNamePair for the
       * combo box and a String for the text field. setValueAt() dispatches on exactly these types.
       */
      public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
      {
         if(value instanceof BooleanOption)
         {
            BooleanOption option = (BooleanOption)value;
            ((JCheckBox)getComponent()).setSelected(option.getValue());
         }
         else if(value instanceof EnumOption)
         {
            Version version = null;
            if(table.getModel() instanceof Model)
            {
               version = ((Model)table.getModel()).getVersion();
            }

            EnumOption enumOpt = (EnumOption)value;

            JComboBox comboBox = (JComboBox)getComponent();
            // The combo box is created empty for each editor, so these items are never duplicated.
            for(EnumOption.Selection sel : enumOpt.getVisibleSelections())
            {
               String fullText = sel.getName();
               if(!sel.isSupported(version))
               {
                  Pair<Version,Version> pair = sel.getUnsupportedInterval(version);
                  fullText = getUnsupportedMessage(pair.first, pair.second) + " - " + fullText;
               }
               else if(sel.isSuppressed())
               {
                  fullText = "(N/A) - " + fullText;
               }

               comboBox.addItem(new IDNamePair(sel.getText(), fullText));
            }

            int index = enumOpt.getIndexOfVisibleSelection();
            if(index >= 0)
            {
               comboBox.setSelectedIndex(enumOpt.getIndexOfVisibleSelection());
            }
            else
            {
               String fullText = "(!) - " + enumOpt.getValue();
               // The inserted item's ID is the current value, so stopping the edit without a
               // change assigns the same value again.
               comboBox.insertItemAt(new IDNamePair(enumOpt.getValue(), fullText), 0);
               comboBox.setSelectedIndex(0);
            }
         }
         else if(value instanceof StringListOption)
         {
            StringListOption opt = (StringListOption)value;
            JTextField textBox = (JTextField)getComponent();
            textBox.setText(StringJoiner.join(opt.getValues(), ";"));
         }
         else if(value instanceof StringOption)
         {
            StringOption opt = (StringOption)value;
            JTextField textBox = (JTextField)getComponent();
            textBox.setText(opt.getValue());
         }

         return getComponent();
      }
   }

   /** A slider based cell editor for range options.  Editing stops as soon as
    * the mouse is released on the slider.
    */
   protected class SliderCellEditor extends AbstractCellEditor implements TableCellEditor
   {
      RangeOption option;
      SliderPanel panel;

      public SliderCellEditor(RangeOption option)
      {
         this.option = option;

         panel = new SliderPanel(option.getFromValue(), option.getToValue() - option.getStepValue(),
               option.getValue());
         // Ending the edit on mouse release commits the slider value without the user leaving the
         // cell.
         panel.getSlider().addMouseListener(new SliderMouseListener());
      }

      public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
      {
         return panel;
      }

      public Object getCellEditorValue()
      {
         // Yields an Integer, which setValueAt() assigns through its int branch.
         return new Integer(panel.getSlider().getValue());
      }

      protected class SliderMouseListener extends MouseAdapter
      {
         public void mouseReleased(MouseEvent e)
         {
            fireEditingStopped();
         }
      }
   }

   /** Base class for cell editors that edit their value in a dialog.  The
    * editor component is a button; pressing it displays the dialog, and the
    * dialog's value is taken over if the changes were committed.
    */
   protected abstract class DialogBasedCellEditor extends AbstractCellEditor implements TableCellEditor,
             ActionListener
   {
      protected JButton button = new JButton();
      protected String value;

      protected DialogBasedOptionEditor dialog;

      public DialogBasedCellEditor()
      {
         // actionPerformed() reacts only to this command.
         button.setActionCommand("edit");
         button.addActionListener(this);
         button.setBorderPainted(false);
      }

      public void actionPerformed(ActionEvent e)
      {
         if(e.getActionCommand().equals("edit"))
         {
            // The dialog is null if its factory could not be instantiated
            if(dialog != null)
               dialog.display();

            // Only take over the value if the dialog committed its changes
            if(dialog != null && dialog.commitChanges())
            {
               // value was set to the option's current text when editing started. On cancel,
               // editing still stops, and that unchanged text is assigned again.
               value = dialog.getValue();
            }

            // Make the renderer reappear
            fireEditingStopped();
         }
      }

      public Object getCellEditorValue()
      {
         return value;
      }
   }

   protected class StringListCellEditor extends DialogBasedCellEditor implements TableCellEditor,
             ActionListener
   {
      public StringListCellEditor(StringListOption stringListOption)
      {
         super();

         // A parent dialog takes precedence over the parent frame.
         if(parentDialog != null)
         {
            dialog = new StringListEditorDialog(parentDialog, stringListOption);
         }
         else
         {
            dialog = new StringListEditorDialog(parentFrame, stringListOption);
         }

         // The table's directories are read once, when the editor is built. A new editor is built
         // for each edit, so later changes still take effect.
         dialog.setBaseDir(baseDir);
         dialog.setInitialDir(initialBrowseDir);
      }

      public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
      {
         StringListOption stringListOption = (StringListOption)value;
         // Joined with ";" to match the split in Model.setValueAt().
         this.value = StringJoiner.join(stringListOption.getValues(), ";");
         return button;
      }
   }

   /**
    * This class is a cell editor which creates a popup file chooser when activated.
    */
   protected class FileChooserCellEditor extends DialogBasedCellEditor implements TableCellEditor,
             ActionListener
   {
      public FileChooserCellEditor(StringOption stringOption)
      {
         super();
         // The chooser is positioned relative to the cell's button.
         dialog = new FileChooserDialog(button, stringOption);
         dialog.setBaseDir(baseDir);
         dialog.setInitialDir(initialBrowseDir);

      }

      public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
      {
         StringOption stringOption = (StringOption)value;
         this.value = stringOption.getValue();
         return button;
      }
   }

   protected class CustomDialogBasedCellEditor extends DialogBasedCellEditor implements TableCellEditor,
             ActionListener
   {
      public CustomDialogBasedCellEditor(StringOption stringOption)
      {
         super();

         // The factory class is the one named in the grammar; it needs an accessible no-argument
         // constructor.
         Class klass = stringOption.getDialogBasedEditorFactoryClass();

         DialogBasedOptionEditor.Factory factory = null;

         try
         {
            factory = (DialogBasedOptionEditor.Factory)klass.newInstance();
         }
         catch(InstantiationException x)
         {
            Stream.println(-2, "Failed to instantiate extension class '" +
                  klass.getName() + "'.  " + "Reason: " + x + ".");
            // dialog stays null, and actionPerformed() then only stops editing with the unchanged
            // value.
            return;
         }
         catch(IllegalAccessException x)
         {
            Stream.println(-2, "Failed to instantite extension class '" +
                  klass.getName() + "'.  " + "Reason: " + x + ".");
            return;
         }

         if(parentDialog != null)
         {
            dialog = factory.create(parentDialog, stringOption);
         }
         else
         {
            dialog = factory.create(parentFrame, stringOption);
         }

         dialog.setBaseDir(baseDir);
         dialog.setInitialDir(initialBrowseDir);
      }

      public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
      {
         StringOption stringOption = (StringOption)value;
         this.value = stringOption.getValue();
         return button;
      }
   }

   // ========================================================================
   // Constructors and methods for OptionTable.

   /** Creates the table without data; a model has to be set afterwards.
    */
   public OptionTable()
   {
      // Increase the default row height by a few border-less pixels
      setRowHeight(getRowHeight() + 8);

      // Only allow the user to select (highlight) one option from the list
      getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      getSelectionModel().addListSelectionListener(new SelectionListener());

      validationFeedbackLabel = new JLabel(" ");
      validationFeedbackLabel.setForeground(Color.RED);

      descriptionPane = new JTextPane();
      // HTML content lets setDescription() wrap descriptions in a font tag.
      descriptionPane.setContentType("text/html");
      descriptionPane.setEditable(false);

      // Static and captured from the first table's pane. The selection listener restores it after
      // a per-option font face.
      if(defaultFont == null)
      {
         defaultFont = descriptionPane.getFont();
      }

      // Without a header the table has no header separator line and looks cleaner.
      setTableHeader(null);
   }

   public void setParentDialog(Dialog parent)
   {
      parentDialog = parent;
   }

   public void setParentFrame(Frame parent)
   {
      parentFrame = parent;
   }

   public void setBaseDir(String baseDir)
   {
      this.baseDir = baseDir;
      // Null stays null. Otherwise a trailing separator is added once, e.g. "C:\proj" becomes
      // "C:\proj\" on Windows, and "C:\proj\" is left as is.
      if(this.baseDir != null)
      {
         // use File.separator rather than '/' for cross-platform compatibility.
         if(!(this.baseDir.endsWith(File.separator)))
         {
            this.baseDir = this.baseDir + File.separator;
         }
      }
   }

   public void setInitialBrowseDir(String dir)
   {
      this.initialBrowseDir = dir;
   }

   public boolean isOverriding()
   {
      return isOverriding;
   }

   public void setOverriding(boolean flag)
   {
      isOverriding = flag;
   }

   /**
    * A new renderer is returned for every call, so renderers can fill in items, children and fonts
    * without clearing the previous cell's state.
    */
   public TableCellRenderer getCellRenderer(int row, int column)
   {
      // The option of this row; column 0 shows its name.
      Option option = (Option)getModel().getValueAt(row, 1);

      Version version = null;
      if(getModel() instanceof Model)
      {
         version = ((Model)getModel()).getVersion();
      }

      if(column == 1)
      {
         // Unsupported is tested before suppressed, and both before the type-based widgets.
         if(!(option.isSupported(version)))
         {
            Pair<Version,Version> pair = option.getUnsupportedInterval(version);
            return new UnsupportedCellRenderer(pair.first, pair.second);
         }
         else if(option.isSuppressed())
         {
            return new SuppressedCellRenderer();
         }
         // Checked after the supported/suppressed cases, so that those take
         // precedence over the "not overridable" display.
         else if(isOverriding && !(option.isOverridable()))
         {
            return new NotOverridableCellRenderer();
         }
         else if(option instanceof BooleanOption)
         {
            return new CheckBoxCellRenderer();
         }
         else if(option instanceof EnumOption)
         {
            return new ComboBoxCellRenderer(option);
         }
         else if(option instanceof RangeOption)
         {
            return new SliderCellRenderer((RangeOption)option);
         }
         else if(option instanceof StringListOption)
         {
            return new DialogCellRenderer();
         }
         else if(option instanceof StringOption)
         {
            if(((StringOption)option).isBrowsable())
            {
               return new DialogCellRenderer();
            }
            else
            {
               return new TextFieldCellRenderer();
            }
         }
      }

      // The name column, or an option type without a dedicated renderer.
      return new LabelCellRenderer(option);
   }

   public TableCellEditor getCellEditor(int row, int column)
   {
      // Column 0 yields the name String, which matches no branch here; isCellEditable() never
      // allows that column.
      Option option = (Option)getModel().getValueAt(row, column);

      if(option instanceof BooleanOption)
      {
         // Selecting the cell makes the description and feedback label follow the option whose
         // check box was clicked.
         changeSelection(row, column, false, false);
         return new StockCellEditor(option, new JCheckBox());
      }
      else if(option instanceof EnumOption)
      {
         return new StockCellEditor(option, new JComboBox());
      }
      else if(option instanceof RangeOption)
      {
         return new SliderCellEditor((RangeOption)option);
      }
      else if(option instanceof StringListOption)
      {
         return new StringListCellEditor((StringListOption)option);
      }
      else if(option instanceof StringOption)
      {
         StringOption stringOption = (StringOption)option;
         if(stringOption.hasDialogBasedEditor())
         {
            return new CustomDialogBasedCellEditor(stringOption);
         }
         else if(stringOption.isBrowsable())
         {
            // Only open the file chooser when the click was on the "..." button area
            Point p = getMousePosition(false);
            if (p != null && p.getX() >= this.getWidth() - 20) {
               return new FileChooserCellEditor(stringOption);
            }
         }
      }

      return new StockCellEditor(option, new JTextField());
   }

   /** Returns a label for the validation feedback specific to each option
    * and which should be updated whenever the selected cell changes.
    *
    * @return  A label to put on the window.
    */
   public JLabel getValidationFeedbackLabel()
   {
      return validationFeedbackLabel;
   }

   /** Returns the (text) component we are using for the description.
    * @return  The description component.
    */
   public JTextComponent getDescriptionComponent()
   {
      return descriptionPane;
   }

   /** Sets the description to be the specified string, rendered as HTML in
    * the description pane's font, and scrolls to its beginning.
    */
   public void setDescription(String str)
   {
      // str is inserted as markup as is, so HTML in descriptions is rendered; size "-1" is one
      // step below the base size.
      descriptionPane.setText("<font face=\"" + descriptionPane.getFont().getFontName() + "\" size=\"-1\">" + str + "</font>");
      // Scrolls a long description back to its beginning.
      descriptionPane.setCaretPosition(0);
   }

   /** Updates the validation feedback label: it is cleared, and if the option
    * is a string-option and it is invalid, the reason is shown.
    *
    * @param o  The option to validate.
    */
   protected void updateValidationFeedbackLabel(Option o)
   {
      // A single space keeps the label's height; an empty text would give it none and shift the
      // layout. A null or non-string option just leaves the label cleared.
      validationFeedbackLabel.setText(" ");

      if(!(o instanceof StringOption))
      {
         return;
      }

      StringOption opt = (StringOption)o;

      Pair<Boolean,String> pair = opt.validate();
      boolean flag_OK = pair.first.booleanValue();
      String reason = pair.second;

      if(!flag_OK)
      {
         if(reason.length() == 0)
         {
            // Same reason: an invalid option with an empty reason still keeps the label's height.
            reason = " ";
         }

         validationFeedbackLabel.setText(reason);
      }
   }
}
