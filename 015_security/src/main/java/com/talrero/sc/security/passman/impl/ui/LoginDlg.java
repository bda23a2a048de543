package com.talrero.sc.security.passman.impl.ui;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.security.passman.impl.masterpw.LoginMasterPassword;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Modal login dialog for prompting for password
 */
public class LoginDlg
  extends JDialog
{
  private static final long	serialVersionUID	= -2903980947372669800L;
  /**
   * lookup bundle name
   */
  protected static final String	BUNDLE_NAME	= ResourceHelper.getBundleName(LoginMasterPassword.class);
  
  /**
   * prefix for resource bundle lookups
   */
  protected static final String	ID_PREFIX	= "mpw.";
  /**
   * message ID for default title
   */
  protected static final String	DEFAULT_TITLE_MSG_ID	= ID_PREFIX + "defTitle";
  /**
   * message ID for default prompt
   */
  protected static final String	DEFAULT_MPW_PROMPT_MSG_ID	= ID_PREFIX + "defPrompt";
  /**
   * message ID for OK button title
   */
  protected static final String	OK_BUTTON_TITLE_MSG_ID	= ID_PREFIX + "ok";
  /**
   * message ID for Cancel button title
   */
  protected static final String	CANCEL_BUTTON_TITLE_MSG_ID	= ID_PREFIX + "cancel";
  /**
   * max length of password text field in windowing units
   */
  protected static final int	PW_FIELD_LEN	= 20;
  /**
   * action command for cancel button
   */
  protected String ACTION_CANCEL = "action.cancel";
  /**
   * action command for log in button
   */
  protected String ACTION_LOGIN = "action.login";
  /**
   * text field with password
   */
  private JPasswordField passwordTextField = null;
  /**
   * dialog title
   */
  protected String title		= null;
  /**
   * dialog prompt
   */
  protected String prompt		= null;
  /**
   * true if login was submitted, false on cancel
   */  
	private boolean accepted;
	
	/**
	 * Queues the specified component to get the focus.
	 * This kind of delayed focus is reliable, and only needed
	 * under certain circumstances:
	 *
	 * <ul>
	 * <li>A root panel may produce an empty space at the top of
	 * the root pane if it has BorderLayout.NORTH.
	 * 	
	 * Use a delayed focus on a component in the root panel or the root
	 * panel itself to avoid the spurious empty space.
	 * <li>A modal dialog may produce multiple foci if it is instantiated
	 * from the EventDispatchThread during processing a java.awt.event.InputEvent
	 *
	 * Use requestDelayedFocus() to ensure that only one of the components 
	 * comes out elected as the initial focus-owner.
	 * </ul>
	 *
	 * @param	component	the component to be focused.
	 */
	public static void requestDelayedFocus(final Component component)
	{
    // A null component is ignored, so callers may pass a field that has not been built yet.
    if (component != null)
    {
      SwingUtilities.invokeLater(new Runnable() 
        {
          public void run() 
          {	          
  	        // The sleep runs on the event dispatch thread, so all event handling pauses for about
  	        // 100 ms. An interrupt only cuts the wait short, and focus is still requested.
  	        try {Thread.sleep(100);} catch (InterruptedException ie) {} // allow time for prior event processing
  	        component.requestFocus();
          }
        });
    }		
	}
  
  /**
   * @param parent frame holding dialog
   * @param modal true for modal
   */
  public LoginDlg(Frame parent, boolean modal)
  {
    this(parent, modal, null);
  }
  
  /**
   * @param parent frame holding dialog
   * @param modal true for modal
   * @param inTitle dialog title
   */  
  public LoginDlg(Frame parent, boolean modal, String inTitle)
  {
    this(parent, modal, inTitle, null);
  }
  
  /**
   * @param parent frame holding dialog
   * @param modal true for modal
   * @param inTitle dialog title
   * @param inPrompt prompt for password
   */  
  public LoginDlg(Frame parent, boolean modal, String inTitle, String inPrompt)
  {
    super(parent, modal);
    // Title and prompt must be set before initComponents, which reads both. A null argument falls
    // back to the bundle default.
    title = (inTitle == null) ? lookupMessage(DEFAULT_TITLE_MSG_ID) : inTitle;
    prompt = (inPrompt == null) ? lookupMessage(DEFAULT_MPW_PROMPT_MSG_ID) : inPrompt;
    initComponents();
    // pack must come before centerWindow, which centers using the packed width and height.
    pack();
    centerWindow();
  }
  
  /**
   * @return true if password was submitted, false if cancelled
   */
  public boolean wasAccepted()
  {
    return accepted;
  }
  
  /**
   * @return password (empty array if nothing was entered)
   */
  public char [] getPassword()
  {
    // Each call returns a new array from the field, so the caller owns it and may clear it. The
    // field stays readable after dispose.
    return passwordTextField.getPassword();    
  }
  
  /**
   * Move window to center of primary screen
   */
  protected void centerWindow()
  {
    Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    Point center = new Point((int) screen.getCenterX(), (int) screen.getCenterY());
    // Example: a 1920x1080 screen and a 400x300 dialog give the top-left corner (760, 390).
    Point newLocation = new Point(center.x - (getWidth() / 2), center.y - (getHeight() / 2));
    // If the dialog does not fit entirely on the screen, its location is left unchanged.
    if (screen.contains(newLocation.x, newLocation.y, getWidth(), getHeight()))
    {
      setLocation(newLocation);    
    }
  }
  
  /**
   * form layout code
   */
  protected void initComponents()
  {
    Container contents = getContentPane();
    contents.setLayout(new BorderLayout());
    setTitle(title);
    setResizable(false);
    // Closing from the title bar goes through close with the cancel command, so wasAccepted is
    // false and the dialog is disposed.
    addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent event)
        {
          LoginDlg.this.close(ACTION_CANCEL);
        }
      }
    );
    getAccessibleContext().setAccessibleDescription("login dialog"); 
  
    // show splash with title work on top
    JLabel splashLabel = new JLabel()
    {
      public void paint(Graphics g)
      {
        super.paint(g);
        // draw logo text
        Font lf = new Font("SansSerif", Font.BOLD, 16);
        g.setFont(lf);
        FontMetrics metrics = getFontMetrics(lf);
        // drawString places the baseline at y, so the text sits about its own height plus 20
        // pixels above the bottom, and 10 pixels in from the right.
        Rectangle2D textBounds = metrics.getStringBounds(title, g);
        int x = getWidth() - 10 - (int) textBounds.getWidth();
        int y = getHeight() - 20 - (int) textBounds.getHeight();
        // Clamping makes a title wider than the label start at the left edge rather than at a
        // negative x.
        x = Math.max(0, x);
        y = Math.max(0, y);
        // The gray copy is drawn first, then the blue copy one pixel up and left on top of it,
        // giving a drop shadow.
        g.setColor(new Color(175, 175, 175));
        g.drawString(title, x, y);          
        g.setColor(new Color(12, 63, 129));
        g.drawString(title, x - 1, y - 1);          
      }
    };
    // The path is resolved against the process working directory, not the classpath.
    splashLabel.setIcon(new ImageIcon("resources" + File.separator + "splash.jpg"));
    splashLabel.setHorizontalAlignment(SwingConstants.CENTER);
    splashLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    contents.add(splashLabel, BorderLayout.NORTH);
    
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    JLabel passwordLabel = new JLabel();
    passwordLabel.setText(prompt);
    GridBagConstraints gbc = null;
    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(11, 12, 0, 0);
    panel.add(passwordLabel, gbc);
    
    // The argument is a column count that sets the preferred width. It does not limit how many
    // characters can be typed.
    passwordTextField = new JPasswordField(PW_FIELD_LEN);
    passwordTextField.setEchoChar('\u2022');
    gbc = new GridBagConstraints();
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    gbc.insets = new Insets(11, 7, 0, 11);
    panel.add(passwordTextField, gbc);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));    
    JButton loginButton = new JButton();
    loginButton.setText(lookupMessage(OK_BUTTON_TITLE_MSG_ID));
    loginButton.setActionCommand(ACTION_LOGIN);
    loginButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          close(event);
        }
      }
    );
    buttonPanel.add(loginButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    JButton cancelButton = new JButton();
    cancelButton.setText(lookupMessage(CANCEL_BUTTON_TITLE_MSG_ID));
    cancelButton.setActionCommand(ACTION_CANCEL);
    cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          close(event);
        }
      }
    );
    buttonPanel.add(cancelButton);  
 
    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    // Rows 1 and 2 hold nothing and take no height, so the buttons sit directly under the password
    // row.
    gbc.gridy = 3;
    gbc.gridwidth = 2; // span columns
    gbc.insets = new Insets(17, 12, 11, 11);
    panel.add(buttonPanel, gbc);
    
    contents.add(panel, BorderLayout.CENTER);
  	
    // set OK button as default
    getRootPane().setDefaultButton(loginButton);
    JButton [] buttons = new JButton [] { loginButton, cancelButton };
    // This runs after both buttons have their text, since the shared size is computed from the
    // labels.
    equalizeButtonSizes(buttons);
    requestDelayedFocus(passwordTextField);
  } 
  
  /**
   * Ensure that all the buttons in the array are the same size
   *
   * @param buttons
   */
  protected void equalizeButtonSizes(JButton [] buttons)
  {
    // calc max button size needed based on labels
    Dimension maxSize = new Dimension(0, 0);
    // Font metrics and border insets come from the first button only and are applied to all. An
    // empty array fails here.
    FontMetrics metrics = buttons[0].getFontMetrics(buttons[0].getFont());
    Graphics gfx = getGraphics();
    for (int i = 0; i < buttons.length; i++)
    {
      Rectangle2D textBounds = metrics.getStringBounds(buttons[i].getText(), gfx);
      maxSize.width = Math.max(maxSize.width, (int) textBounds.getWidth());
      maxSize.height = Math.max(maxSize.height, (int) textBounds.getHeight());
    }
    
    // account for border padding (assumes standard for button)
    Insets insets = buttons[0].getBorder().getBorderInsets(buttons[0]);
    maxSize.width += insets.left + insets.right;
    maxSize.height += insets.top + insets.bottom;
    
    // set size
    for (int i = 0; i < buttons.length; i++)
    {
      // Setting the maximum size as well stops BoxLayout from stretching either button past the
      // shared size.
      buttons[i].setPreferredSize(maxSize);
      buttons[i].setMaximumSize(maxSize);
    }
  }
  
  /**
   * @param actionCommand may be a AWT event or the command
   */
  protected void close(Object actionCommand)
  {
    String action = null;
    if (actionCommand instanceof ActionEvent)
    {
      action = ((ActionEvent) actionCommand).getActionCommand();
    }
    else
    {
      // The window listener passes the cancel command here as a plain string. A null argument
      // fails here.
      action = actionCommand.toString();
    }
    // Any command other than cancel counts as accepted. This includes the login button and Enter,
    // which fires the default button.
    accepted = true;
    if (action.equals(ACTION_CANCEL))
    {
      accepted = false;
    }
    else if (action.equals(ACTION_LOGIN))
    {
      // password already prepped      
    }
    setVisible(false);
    dispose();
  }
  
  /**
   * SIMPLE TEST CASE FOLLOWS.
   * 
   * @param args not used
   */
  public static void main(String [] args)
  {
    // create a dummy frame for simplicity
    JFrame frame = new JFrame()
    {
      public Dimension getPreferredSize()
      {
        return new Dimension(300, 300);
      }
    };
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setVisible(false);

    // create and run dialog
    LoginDlg dialog = new LoginDlg(frame, true, "Test title", "Enter");
    dialog.pack();
    // The dialog is modal, so this blocks until close hides it, and only then is the result read.
    dialog.setVisible(true);
    String msg = dialog.wasAccepted() ?
      "password: " + new String(dialog.getPassword()) :
      "cancelled, no password!";
      System.out.println(msg);
      // Exit only after printing: the hidden frame would keep the program running.
      System.exit(0);
  }
  
  /**
   * @param inKey key
   * @return locale message using for key in the resource bundle
   */
  private static final String lookupMessage(String inKey)
  {
    // Keys are resolved in the bundle named after LoginMasterPassword, loaded through this class's
    // loader.
    LocalizedMessage l7dMsg =
      new LocalizedMessage(inKey, BUNDLE_NAME, LoginDlg.class.getClassLoader());
    return l7dMsg.getMessage();
  }
}
