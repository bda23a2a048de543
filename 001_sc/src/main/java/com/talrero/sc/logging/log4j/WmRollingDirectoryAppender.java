package com.talrero.sc.logging.log4j;

import java.io.IOException;

import org.apache.log4j.Layout;

/**
 * An appender that changes to a new directory periodically, or after exceeding
 * a specified file size.  Appender configuration parameters are same as those
 * specified by {@link WmTimeOrSizeAppender}; the constructors set the
 * <b>directory</b> roller mode.
 */
public class WmRollingDirectoryAppender extends WmTimeOrSizeAppender {

  /**
   * The default constructor uses default values and then sets type to Directory.
   */
  public WmRollingDirectoryAppender() {
    super();
    // Set after super() so it replaces whatever mode the superclass constructor established.
    setType("DIRECTORY");
  }

  /**
   * Creates the appender as the superclass does, then sets type to Directory.
   * 
   * <p><b>See:</b> {@link WmTimeOrSizeAppender#WmTimeOrSizeAppender(Layout, String, String) superclass constructor}.
   * 
   * @param layout New appender layout
   * @param filename Pre-date/size portion of final file name
   * @param datePattern Simple date format string
   * @throws IOException Thrown if appender cannot be initialized
   */
  public WmRollingDirectoryAppender(Layout layout, String filename, String datePattern) throws IOException {
    super(layout, filename, datePattern);
    // Same ordering as the default constructor: the superclass constructor runs with its own mode,
    // and directory mode is applied afterwards.
    setType("DIRECTORY");
  }

  /**
   * Activates options as the superclass does.
   */
  @Override
  public void activateOptions() {
    super.activateOptions();
  }

  /**
   * Rolls appender over to next directory (based on current directory).
   */
  @Override
  public void rollFileOver() {
  	rollOver(true);
  }

}
