package com.talrero.sc.security.passman.impl.masterpw;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.WmSecureString;
import com.talrero.sc.io.Console;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.impl.ui.LoginDlg;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * LoginMasterPassword - Invokes a dialog or console prompt for obtaining the
 * master password from the login user.
 */
public class LoginMasterPassword extends BaseMasterPassword {
    /** Prefix ID of localized message keys; used by this and extending classes */
    protected static final String ID_PREFIX = "mpw.";
    /**
     * Message keys are resolved from BUNDLE_NAME through LOADER, and subclasses use the same keys.
     */
    protected static final String DEFAULT_TITLE_MSG_ID = ID_PREFIX + "defTitle";
    protected static final String DEFAULT_MPW_PROMPT_MSG_ID = ID_PREFIX + "defPrompt";
    protected static final String SHORT_MPW_PROMPT_MSG_ID = ID_PREFIX + "shortPrompt";

    protected static final int DEFAULT_ATTEMPTS_LIMIT = 3;
    /**
     * This is the platform line separator. NLNL puts a blank line above and below the default
     * console title.
     */
    protected static final String NL = System.getProperty("line.separator");
    protected static final String NLNL = NL + NL;

    /** The default title for the GUI dialog */
    private LocalizedMessage DEFAULT_GUI_TITLE =
        new LocalizedMessage(DEFAULT_TITLE_MSG_ID, BUNDLE_NAME, LOADER);
    /** The default cold-console prompt for obtaining a master password */
    private LocalizedMessage DEFAULT_FULL_PROMPT_MSG = new LocalizedMessage(DEFAULT_MPW_PROMPT_MSG_ID, BUNDLE_NAME, LOADER);
    /** The default prompt, for warm-console and GUI prompt */
    private LocalizedMessage DEFAULT_PROMPT = new LocalizedMessage(SHORT_MPW_PROMPT_MSG_ID, BUNDLE_NAME, LOADER);

    /** true obtains the password through a GUI dialog; false through the console */
    private boolean _useGUI = true;
    /** The title for the GUI dialog */
    private String _title = null;
    /** The prompt to display to the user */
    private String _prompt = null;

    // ------------------------------------------------------------
    // Class methods
    // ------------------------------------------------------------
    /**
     * Sets whether the password should be obtained through a GUI interface; if
     * false, re-direct the request to the console
     *
     * @param useGUI Whether to set this to be a GUI login; or not
     */
    public void setUseGUI(String useGUI) {
        // Only the text "true", in any case, selects the GUI dialog. Any other value, including
        // null, sends the request to the console.
        _useGUI = new Boolean(useGUI);
    }

    /**
     * Sets the window title for the GUI dialog or console. If null, the
     * current title is kept; if never set, a default is used.
     *
     * @param inTitle Title of window
     */
    public void setTitle(String inTitle) {
        if (inTitle != null)
            _title = inTitle;
    }

    /**
     * Sets the prompt message for the GUI dialog or console. If null, the
     * current prompt is kept; if never set, a default is used.
     *
     * @param inPrompt Prompt message
     */
    public void setPrompt(String inPrompt) {
        if (inPrompt != null)
            _prompt = inPrompt;
    }

    /**
     * sets limit to number of times users may try when they get their master
     * password wrong
     *
     * @param inLimitStr maximum number of times login dialog will be retried
     */
    public void setAttemptsLimit(String inLimitStr) {
        // DEFAULT_ATTEMPTS_LIMIT (3) is passed as the fallback value when inLimitStr cannot be
        // parsed.
        int limit = super.parseLoginAttemptsLimit(inLimitStr, DEFAULT_ATTEMPTS_LIMIT);
        super.setLoginAttemptsLimit(limit);
    }

    /**
     * Returns, possibly "re-obtaining", the master password used for
     * encryption/decryption of passwords for this instance. Invokes a GUI login
     * dialog or console prompt.
     *
     * @param inForceFlag
     *     if true, the user is always prompted again for the password
     * @return The password, as a WmSecureString
     */
    public WmSecureString retrieve(boolean inForceFlag) throws MasterPasswordException {
        // The user is prompted only on the first call or when inForceFlag is set. Later calls
        // reuse the cached _mpw, which may hold an empty string from a cancelled dialog.
        if ((_mpw == null) || (inForceFlag))
            _mpw = (_useGUI) ? masterFromGui() : masterFromConsole();

        // Callers get a new wrapper around the cached value rather than the _mpw field itself.
        return new WmSecureString(_mpw);
    }


    /**
     * Prompts user via GUI dialog for the master password
     *
     * @return Obtained password; empty string if the dialog was not accepted
     */
    protected synchronized WmSecureString masterFromGui() {
        // create the frame so the dialog can have a parent
        JFrame frame = new JFrame() {
            // A fixed 200x100 preferred size gives pack() a size for the hidden owner frame.
            public Dimension getPreferredSize() {
                return new Dimension(200, 100);
            }
        };
        // The frame is never shown; it only acts as the owner of the dialog and is disposed once
        // the answer is read.
        frame.pack();
        frame.setVisible(false);

        // Create the dialog
        String title = _title != null ? _title : DEFAULT_GUI_TITLE.getMessage();
        String prompt = _prompt != null ? _prompt : DEFAULT_PROMPT.getMessage();
        // The result is read right after setVisible(true), so this relies on the dialog blocking
        // until the user closes it.
        LoginDlg dialog = new LoginDlg(frame, true, title, prompt);
        dialog.pack();
        dialog.toFront();
        dialog.setVisible(true);

        // Retrieve return code
        WmSecureString returnStr = dialog.wasAccepted() ? new WmSecureString(dialog.getPassword()) : new WmSecureString("");

        // Prepare to exit
        frame.dispose();

        return returnStr;
    }

    /**
     * Prompts user via the console for the master password.
     */
    protected synchronized WmSecureString masterFromConsole() {
        // This is set by the console read; a failed read throws instead of returning null.
        WmSecureString returnStr = null;
        // Without a custom title, the console shows the full default prompt with two line
        // separators before and after it.
        final String DEFAULT_CONSOLE_TITLE = NLNL + DEFAULT_FULL_PROMPT_MSG.getMessage() + NLNL;

        String title = _title != null ? _title : DEFAULT_CONSOLE_TITLE;
        String prompt = _prompt != null ? _prompt : DEFAULT_PROMPT.getMessage();

        try {
            // NO_ECHO keeps the typed password from being shown on the console.
            Console c = Console.get(Console.NO_ECHO);
            returnStr = c.readLine(prompt, title);
        } catch (IOException ioe) {
            throw new MasterPasswordException("mpwe.wrapped", BUNDLE_NAME, ioe, LOADER);
        }

        return returnStr;
    }

    /** Keeps the new master pw in memory only */
    public void store(WmSecureString inPw) throws MasterPasswordException {
        _mpw = new WmSecureString(inPw);
    }

    public void reset() throws MasterPasswordException {
        // This only swaps the in-memory password for a fixed built-in default. Nothing is
        // persisted here.
        _mpw = new WmSecureString("manage");
    }

    // ------------------------------------------------------------
    // Test methods
    // ------------------------------------------------------------
    /** Test harness */
    public static void main(String[] args) {
        String prompt = "Test prompt";
        String title = "Test Title";

        testGui(prompt, title);
        testConsole(prompt, title);
        System.out.println("program ends");

        // An explicit exit is needed because the AWT event thread started by the dialog test can
        // keep the JVM running.
        System.exit(0);
    }

    private static void testGui(String inPrompt, String inTitle) {
        LoginMasterPassword lmp = new LoginMasterPassword();
        lmp.setPrompt(inPrompt);
        lmp.setTitle(inTitle);
        lmp.setUseGUI("true");

        retrieveMaster(lmp, "dialog");
    }

    private static void testConsole(String inPrompt, String inTitle) {
        LoginMasterPassword lmp = new LoginMasterPassword();
        lmp.setPrompt(inPrompt);
        lmp.setTitle(inTitle);
        lmp.setUseGUI("false");

        retrieveMaster(lmp, "console");
    }

    private static void retrieveMaster(LoginMasterPassword inLmp, String inSource) {
        WmSecureString secPw = null;
        try {
            System.out.println("retrieve password from " + inSource);
            secPw = inLmp.retrieve();
        } catch (Exception e) {
            // The exception is printed and not rethrown, so the console test still runs after a
            // failed dialog test.
            System.out.println("login master.retrieve threw this:  type(" + e.getClass().getName() + "), msg(" + e.getMessage() + ")");
        }

        System.out.println(inSource + " password: " + secPw);
    }

    protected Encryptor getEncryptor() {
        return null;
    }
}
