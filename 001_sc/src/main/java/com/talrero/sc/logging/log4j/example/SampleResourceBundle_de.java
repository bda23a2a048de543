package com.talrero.sc.logging.log4j.example;

import java.util.ListResourceBundle;

/**
 * This class reproduces the functionality of {@link SampleResourceBundle}, but it uses the
 * German locale.   Note the message strings are appropriately modified, but the
 * format elements (the parameter placeholders ("{0}" and such) stay intact.
 *
 */
public class SampleResourceBundle_de extends ListResourceBundle {

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private constants
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** the strings for the current resource bundle */
	static final Object[][] contents = {
		{"shouldNotPrint",
		"(German) ERROR: This message should not be output based on the current config settings {0}{1}"},
		{"printNoArgs",
		"(German) Message with no substitution parameters"},
		{"printOneArg",
		"(German) Message with a substitution parameter: {0}"},
		{"printTwoArgs",
		"(German) Message with a parameter: {0}, and another: {1}"},
		{"printThreeArgs",
		"(German) Message with a parameter: {0}, and another: {1}, and yet another: {2}"},
		{"startupMsg",
		"(German) Begin logging demo\n"},
		{"levelChangeMsg",
		"(German) Changing level for logger {0} to {1}\n"},
		{"levelNotChangedMsg",
		"(German) Unable to change level for logger {0} to {1}\n"},
	};

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Overridden methods from parent
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Returns the contents of the bundle.  The set of strings is identical to the strings in
	 * {@link SampleResourceBundle}, but this class is localized to the "de" language/country.
	 *
	 * @return This bundle's contents
	 */
	@Override
	protected Object[][] getContents() {
		// These keys and the position of each "{n}" placeholder must stay in step with
		// SampleResourceBundle. If a key is missing here, ResourceBundle lookup for the "de"
		// locale falls back to the parent bundle's entry. A renumbered placeholder would put the
		// parameters in the wrong places.
		return contents;
	}
}
