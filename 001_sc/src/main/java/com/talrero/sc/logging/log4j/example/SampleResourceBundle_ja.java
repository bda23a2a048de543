package com.talrero.sc.logging.log4j.example;

import java.util.ListResourceBundle;

/**
 * This class reproduces the functionality of {@link SampleResourceBundle}, but it uses the
 * Japanese locale.   Note the message strings are appropriately modified, but the
 * format elements (the parameter placeholders ("{0}" and such) stay intact.
 *
 */
public class SampleResourceBundle_ja extends ListResourceBundle {

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private constants
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** the strings for the current resource bundle.  Note the strings are duplicates of the
	 * English message strings, but these begin with a marker stating the language.  This way
	 * the console output makes it apparent which resource bundle was used for which message.
	 */
	static final Object[][] contents = {
		{"shouldNotPrint",
		"(Japanese) ERROR: This message should not be output based on the current config settings {0}{1}"},
		{"printNoArgs",
		"(Japanese) Message with no substitution parameters"},
		{"printOneArg",
		"(Japanese) Message with a substitution parameter: {0}"},
		{"printTwoArgs",
		"(Japanese) Message with a parameter: {0}, and another: {1}"},
		{"printThreeArgs",
		"(Japanese) Message with a parameter: {0}, and another: {1}, and yet another: {2}"},
		{"startupMsg",
		"(Japanese) Begin logging demo\n"},
		{"levelChangeMsg",
		"(Japanese) Changing level for logger {0} to {1}\n"},
		{"levelNotChangedMsg",
		"(Japanese) Unable to change level for logger {0} to {1}\n"},
	};

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Overridden methods from parent
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Returns the contents of the bundle.  The set of strings is identical to the strings in
	 * {@link SampleResourceBundle}, but this class is localized to the "ja" language/country.
	 *
	 * @return This bundle's contents
	 */
	@Override
	protected Object[][] getContents() {
		// The keys must match SampleResourceBundle one for one. Only the visible "(Japanese)"
		// prefix shows that this bundle was chosen. A key left out here is looked up in the parent
		// bundle instead, so that line would print without the marker.
		return contents;
	}
}
