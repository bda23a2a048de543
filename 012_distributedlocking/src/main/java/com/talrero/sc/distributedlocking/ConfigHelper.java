package com.talrero.sc.distributedlocking;

import com.talrero.sc.PropertyHelper;

import java.util.Properties;

/**
 * A helper class to manage the loading of properties from disk.
 */
public class ConfigHelper
{

	/**
	 * An enumeration of the file types managed.
	 */
	private enum FileType
		{
			 XML,
			 PROPS,
			 UNKNOWN
		}

	// Constants.
	/**
	 * The suffix of an xml file.
	 */
	private static final String			XML_SUFFIX = ".xml";
	/**
	 * The suffix of a properties file.
	 */
	private static final String			PROP_SUFFIX = ".properties";


	/**
	 * Private constructor to prevent instantiation.
	 */
	private ConfigHelper()
	{
	}


	/**
	 * Load properties from the given file name.
	 * 
	 * @param	inFileName	The name of the file from which properties will be read.
	 * @return	The properties derived from the file, an empty set if the file could not be
	 * 			read, or <code>null</code> if the file type is unknown.
	 */
	public static Properties loadFromFile(String inFileName)
	{
		// Stays null when the extension is neither .xml nor .properties. A caller therefore gets
		// null for an unknown type but an empty set for a file that could not be read.
		Properties returnProps = null;
		FileType type = findFileType(inFileName);
		if (type == FileType.XML)
		{
			try
			{
				returnProps = PropertyHelper.loadFromXML(inFileName);
			}
			catch (Exception e)
			{
				// If the file has a problem, return an empty set of props.
				returnProps = new Properties();
			}
		}
		else if (type == FileType.PROPS)
		{
			try
			{
				returnProps = PropertyHelper.loadFromProperties(inFileName);
			}
			catch (Exception e)
			{
				// If the file has a problem, return an empty set of props.
				returnProps = new Properties();
			}
		}

		return returnProps;
	}

	/**
	 * Determines the file type based on the extension of the file name.  An extension of <code>.xml</code>
	 * indicates an XML document and the extension <code>.properties</code> indicates a
	 * <code>java.util.Properties</code> object.  Any other extension (or lack thereof) results in
	 * <code>FileType.UNKNOWN</code>.
	 * 
	 * @param	inFileName	The file name.
	 * @return	The corresponding file type.
	 */
	private static FileType findFileType(String inFileName)
	{
		FileType			returnType = FileType.UNKNOWN;

		// A null or empty name is UNKNOWN and never reaches the suffix check.
		if (inFileName != null  &&  inFileName.length() > 0)
		{
			// The last dot is used, so archive.v2.xml has type .xml. The substring keeps the dot
			// so it can match the suffix constants.
			int		dotNdx = inFileName.lastIndexOf(".");
			if (dotNdx >= 0)
			{
				String	typeStr = inFileName.substring(dotNdx);
				// The comparison ignores case, so CONFIG.XML counts as XML.
				if (XML_SUFFIX.equalsIgnoreCase(typeStr))
				{
					returnType = FileType.XML;
				}
				else if (PROP_SUFFIX.equalsIgnoreCase(typeStr))
				{
					returnType = FileType.PROPS;
				}
			}
		}

		return returnType;
	}

}
