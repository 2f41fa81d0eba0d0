/*
 * Lets a user edit one controller's name, host, port, user and password in a modal form. setTpCtrl
 * must be called before the dialog is shown. It copies the controller's values into the fields and
 * keeps the controller, and the OK handler later writes back to that same controller. OK runs the
 * trimmed name, host and port through TpV1Ctrl.checkEntries; a rejected entry shows the message
 * and the dialog stays open, while accepted entries set all five values, set okButtonPressed and
 * hide the dialog. Cancel and closing the window write nothing back.
 */
package com.welrator.tp.v1.awt.app;

import com.welrator.tp.v1.TpV1Ctrl;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

/**
 * Modal editor of one controller's connection settings. The controller changes only on OK, and
 * only when the entries would load back (a name, a host and a positive port).
 */
public class TpCtrlDialog extends javax.swing.JDialog {

    /** Creates new form TpCtrlDialog */
    public TpCtrlDialog(java.awt.Frame parent, boolean modal) {
        // With modal true, setVisible(true) blocks the caller until the dialog hides, so the
        // caller can read isOkButtonPressed right after it returns.
        super(parent, modal);
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jNameLabel = new javax.swing.JLabel("Name:");
        jHostLabel = new javax.swing.JLabel("Host:");
        jPortLabel = new javax.swing.JLabel("Port:");
        jUserLabel = new javax.swing.JLabel("User:");
        jPassLabel = new javax.swing.JLabel("Password:");
        jNameField = new javax.swing.JTextField(20);
        jHostField = new javax.swing.JTextField(20);
        jPortField = new javax.swing.JTextField(6);
        jUserField = new javax.swing.JTextField(20);
        jPassField = new javax.swing.JPasswordField(20);
        jOkButton = new javax.swing.JButton();
        jCancelButton = new javax.swing.JButton();

        // Closing the window disposes the dialog and writes nothing back, so it acts like Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Maestro Controller");

        jOkButton.setText("OK");
        jOkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jOkButtonActionPerformed(evt);
            }
        });
        jCancelButton.setText("Cancel");
        // Cancel only hides the dialog; neither the controller nor okButtonPressed is touched.
        jCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setVisible(false);
            }
        });
        // Pressing Enter in any field triggers OK, so typed entries still pass through the same
        // validation.
        getRootPane().setDefaultButton(jOkButton);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Labels form one leading column and fields a second, and the outer trailing group pushes
        // the OK and Cancel row to the right edge. The port field is pinned to its preferred
        // six-column width instead of stretching with the others.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jNameLabel)
                    .addComponent(jHostLabel)
                    .addComponent(jPortLabel)
                    .addComponent(jUserLabel)
                    .addComponent(jPassLabel))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jNameField)
                    .addComponent(jHostField)
                    .addComponent(jPortField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jUserField)
                    .addComponent(jPassField)))
            .addGroup(layout.createSequentialGroup()
                .addComponent(jOkButton)
                .addComponent(jCancelButton))
        );
        // Each row lines up its label and field on the text baseline, and an unrelated gap
        // separates the button row from the password row.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jNameLabel).addComponent(jNameField))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jHostLabel).addComponent(jHostField))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jPortLabel).addComponent(jPortField))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jUserLabel).addComponent(jUserField))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jPassLabel).addComponent(jPassField))
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jOkButton).addComponent(jCancelButton))
        );

        // The dialog's size comes from the preferred sizes, which the field column counts of 20
        // and 6 determine.
        pack();
    }

    private void jOkButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Only name, host and port are trimmed, because those are the values checkEntries
        // validates; user and password are stored exactly as typed.
        String name = jNameField.getText().trim();
        String host = jHostField.getText().trim();
        String port = jPortField.getText().trim();
        // checkEntries returns null when the entries pass; otherwise it returns the message to
        // show, such as "Port must be a positive number!" for "22a".
        String error = TpV1Ctrl.checkEntries(name, host, port);
        if (error != null) {
            // The dialog stays open so the entry can be corrected.
            JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Writing starts only after validation succeeds, so a rejected entry leaves the controller
        // exactly as it was.
        tpCtrl.setName(name);
        tpCtrl.setHost(host);
        // The port text has already passed checkEntries, which rejects text such as "0" or "22a",
        // so it parses to a positive number here.
        tpCtrl.setPort(Integer.parseInt(port));
        tpCtrl.setUser(jUserField.getText());
        // getPassword returns a char array, which is turned into a String for the controller.
        tpCtrl.setPass(new String(jPassField.getPassword()));
        okButtonPressed = true;
        setVisible(false);
    }

    // Variables declaration
    private javax.swing.JLabel jNameLabel;
    private javax.swing.JLabel jHostLabel;
    private javax.swing.JLabel jPortLabel;
    private javax.swing.JLabel jUserLabel;
    private javax.swing.JLabel jPassLabel;
    private javax.swing.JTextField jNameField;
    private javax.swing.JTextField jHostField;
    private javax.swing.JTextField jPortField;
    private javax.swing.JTextField jUserField;
    private javax.swing.JPasswordField jPassField;
    private javax.swing.JButton jOkButton;
    private javax.swing.JButton jCancelButton;
    // End of variables declaration

    private TpV1Ctrl tpCtrl = null;
    /**
     * Set to true only after OK has accepted the entries and written them back.
     */
    private boolean okButtonPressed = false;

    /**
     * Fills the fields from the controller, which is written back on OK.
     */
    public void setTpCtrl(TpV1Ctrl ctrl) {
        // The reference is kept, not copied, so an accepted OK changes the caller's own object.
        tpCtrl = ctrl;
        jNameField.setText(ctrl.getName());
        jHostField.setText(ctrl.getHost());
        // The port is shown as decimal text so that the OK handler can parse it back.
        jPortField.setText(String.valueOf(ctrl.getPort()));
        jUserField.setText(ctrl.getUser());
        jPassField.setText(ctrl.getPass());
    }

    public boolean isOkButtonPressed() {
        return okButtonPressed;
    }
}
