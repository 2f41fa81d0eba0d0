/*
 * Modal dialog with a message field, a progress bar and a Done button, shown while an asynchronous
 * operation runs. Callers get its TpAsync from getTpAsync and pass it to the worker. The callbacks
 * may run on any thread, and each posts its UI change to the event dispatch thread. Success hides
 * the dialog; failure shows the error in red and enables Done, which hides it. The close button
 * does nothing, so one of these two paths has to end the dialog, which otherwise keeps the
 * caller's setVisible blocked.
 */
package com.welrator.tp.v1.awt.app;

import com.welrator.tp.TpAsync;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

public class ProgressDialog extends javax.swing.JDialog {

    /** Creates new form ProgressDialog */
    public ProgressDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jMessageField = new javax.swing.JTextField();
        jProgressBar = new javax.swing.JProgressBar();
        jButton = new javax.swing.JButton();

        // Closing is disabled so the user cannot dismiss the dialog while the operation is still
        // running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Progress...");
        setPreferredSize(new java.awt.Dimension(500, 150));

        jMessageField.setEditable(false);

        jButton.setText("Done");
        // Stays disabled until onFailure enables it.
        jButton.setEnabled(false);
        jButton.setPreferredSize(new java.awt.Dimension(120, 25));
        jButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The message field and progress bar stretch across the width, and Done is pushed to the
        // right edge by a gap that can grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jMessageField)
                    .addComponent(jProgressBar, GroupLayout.DEFAULT_SIZE, 476, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Rows keep their preferred heights; the gap before Done starts at 56 and absorbs any
        // extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jMessageField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 56, Short.MAX_VALUE)
                .addComponent(jButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Reachable only after a failure, since onFailure is the only place the button is enabled.
     */
    private void jButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Stand-alone preview: picks Nimbus if it is installed, logs look-and-feel errors, and
        // exits the process when the dialog window is closed.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(ProgressDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ProgressDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ProgressDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ProgressDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                ProgressDialog dialog = new ProgressDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration
    private javax.swing.JButton jButton;
    private javax.swing.JTextField jMessageField;
    private javax.swing.JProgressBar jProgressBar;
    // End of variables declaration

    protected final TpAsync tpAsync = new TpAsync() {

        // Each callback captures its argument as final and touches Swing only inside invokeLater,
        // so it can be called from the worker thread.
        @Override
        protected void onProgress(final String message) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    jMessageField.setText(message);
                }
            });
        }

        @Override
        protected void onProgress(final int percent) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    // The value goes straight to the bar, whose default range is 0 to 100; its
                    // model clamps values outside that range.
                    jProgressBar.setValue(percent);
                }
            });
        }

        @Override
        protected void onSuccess(Object result) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    setVisible(false);
                }
            });
        }

        @Override
        protected void onFailure(final Object error) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    String errorMessage;
                    // A Throwable shows its getMessage, which may be null and then shows an empty
                    // field; anything else goes through String.valueOf, so a null error shows
                    // "null".
                    if (error instanceof Throwable) {
                        errorMessage = ((Throwable) error).getMessage();
                    } else {
                        errorMessage = String.valueOf(error);
                    }
                    jMessageField.setForeground(Color.red);
                    jMessageField.setText(errorMessage);
                    jButton.setEnabled(true);
                }
            });
        }
    };

    /**
     * @return the tpAsync
     */
    public TpAsync getTpAsync() {
        // Returns the same instance on every call, created together with the dialog.
        return tpAsync;
    }
}
