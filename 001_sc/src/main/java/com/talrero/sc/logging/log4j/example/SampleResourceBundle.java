package com.talrero.sc.logging.log4j.example;

import java.util.ListResourceBundle;

/**
 * This sample class demonstrates a typical Java {@link java.util.ResourceBundle} implementation.
 * The message strings use format elements ("{0}" and such) as placeholders for the parameters
 * passed in when the message is logged.
 *
 */
public class SampleResourceBundle extends ListResourceBundle {

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private constants
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** the strings for the current resource bundle */
	static final Object[][] contents = {
		{"shouldNotPrint",
		"ERROR: This message should not be output based on the current config settings {0}{1}"},
		{"printNoArgs",
		"Message with no substitution parameters"},
		{"printOneArg",
		"Message with a substitution parameter: {0}"},
		{"printTwoArgs",
		"Message with a parameter: {0}, and another: {1}"},
		{"printThreeArgs",
		"Message with a parameter: {0}, and another: {1}, and yet another: {2}"},
		{"startupMsg",
		"Begin logging demo\n"},
		{"levelChangeMsg",
		"Changing level for logger {0} to {1}\n"},
		{"levelNotChangedMsg",
		"Unable to change level for logger {0} to {1}\n"},
	};

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Overridden methods from parent
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Returns the contents of the bundle
	 *
	 * @return This bundle's contents
	 */
	@Override
	protected Object[][] getContents() {
		// Every locale bundle in this package is expected to define this same set of keys. The
		// "{n}" placeholders are filled in order from the logged parameters, so printThreeArgs
		// needs three values. SampleResourceBundle_en inherits this array without copying it.
		return contents;
	}
}
