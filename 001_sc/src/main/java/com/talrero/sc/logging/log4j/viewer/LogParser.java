package com.talrero.sc.logging.log4j.viewer;

/**
 * This simple interface creates the method necessary to parse a line from a formatted
 * log file into a {@link LoggedRecord} or a {@link LoggedException} instance.
 *
 */
public interface LogParser {

	/*-------------------------------------------------------------------------------------------
	 * Method used to create a {@link LoggedRecord} instance from the passed-in log file line.
	 *
	 * @param inLine a line from the log file.  The line should hold one complete message.
	 *
	 * @return a valid {@link LoggedRecord} instance.  The return type will be null if the
	 * line cannot be parsed.
	 */
	LoggedRecord parseMessage(String inLine);

	/*-------------------------------------------------------------------------------------------
	 * Parses a {@link LoggedException} from the array of lines.
	 *
	 * @param inLines the entry from the log file
	 *
	 * @return A new exception built from the lines
	 */
	LoggedException parseException(String[] inLines);

}
