package com.talrero.sc.logging.log4j.example;

/**
 * This class reproduces the functionality of {@link SampleResourceBundle} by extending
 * that class.  It is localized to the English language.
 *
 */
public class SampleResourceBundle_en extends SampleResourceBundle {
}
