/*
 * Converts logging configuration between XML and a LoggingConfigParams object, in both directions.
 * Reading fetches the file, under the "logging" directory, through ConfigurationAgent and parses
 * it to a DOM. XPath queries then fill in the root logger and threshold, each named logger, and
 * each appender. Writing builds one of two documents: a native one rooted at DOC_ROOT with a
 * threshold element, or a log4j one with a threshold attribute and the log4j namespace. Both share
 * the private paramsToDoc, which appends the root logger, the loggers and the appenders in that
 * order. A "file" param is made absolute against the log directory on read, and that directory is
 * stripped again only for the native form; no state is kept between calls.
 */
package com.talrero.sc.logging.log4j.config;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.logging.log4j.WmLogManager;
import com.talrero.sc.xml.DocHelper;
import com.talrero.sc.xml.ListValue;
import com.talrero.sc.xml.XPathHelper;
import com.talrero.sc.xml.XmlHelperException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.helpers.LogLog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static members, and the private constructor below blocks instantiation.
 */
public class ConfigParamsXml	{
	private	static	final	Class<?>						THIS_CLASS = ConfigParamsXml.class;
	/**
	 * The bundle name and class loader are passed to XmlHelperException and LocalizedMessage so
	 * that error texts are looked up in this class's own resource bundle.
	 */
	private	static	final	String							BUNDLE_NAME = ResourceHelper.getBundleName( THIS_CLASS );
	private	static	final	ClassLoader						CLASS_LOADER = ResourceHelper.getClassLoader( THIS_CLASS );

	/**
	 * NL joins chained exception messages; FS is the platform separator checked alongside SLASH
	 * when log-directory prefixes are added or removed.
	 */
	private	static	final	String	NL = System.getProperty( "line.separator" );
	private	static	final	String	FS = System.getProperty( "file.separator" );

	/**
	 * Param name whose value is treated as a file path, made absolute on read and shortened on
	 * native write.
	 */
	private	static	final	String	FILE_NAME_KEY = "file";
	
	/**
	 * Public so callers can build the same directory name that normalizeFileName puts in front of
	 * bare file names.
	 */
	public	static	final	String	LOG_CONFIG_DIR = "logging";


	/**
	 * Used only by paramsToLog4jDoc; the namespace declaration binds the "log4j" prefix used in
	 * the root element name.
	 */
	private	static	final	String	LOG4J_DOC_ROOT = "log4j:configuration";
	private	static	final	String	THRESHOLD_ATTR = "threshold";
	private	static	final	String	NS_ATTR_KEY = "xmlns:log4j";
	private	static	final	String	NS_ATTR_VALUE = "http://jakarta.apache.org/log4j/";

	/**
	 * Root element of the native document; transferOneLogger also compares the parent node name
	 * with it to decide whether to write the bridged element.
	 */
	private	static	final	String	DOC_ROOT = "webm_journal_logging";
	private	static	final	String	APPENDER_TAG = "appender";
	private	static	final	String	ROOT_TAG = "root";
	private	static	final	String	LOGGER_TAG = "logger";
	private	static	final	String	LEVEL_TAG = "level";
	private	static	final	String	BRIDGED_TAG = "bridged";
	private	static	final	String	LAYOUT_TAG = "layout";
	private	static	final	String	PARAM_TAG = "param";
	private	static	final	String	APPENDER_REF_TAG = "appender-ref";

	private	static	final	String	NAME_ATTR = "name";
	private	static	final	String	DESC_ATTR = "description";
	private	static	final	String	VALUE_ATTR = "value";
	private	static	final	String	CLASS_ATTR = "class";
	private	static	final	String	APP_REF_ATTR = "ref";
	private	static	final	String	ADDITIVITY_ATTR = "additivity";


	private	static	final	String	AT = "@";
	private	static	final	String	SLASH = "/";
	private	static	final	String	SLASH_2 = "//";

	private	static	final	String	ROOT_PATH = SLASH_2 + ROOT_TAG;

	private	static	final	String	LEVEL_PATH = SLASH + LEVEL_TAG + SLASH + AT + VALUE_ATTR;

	private	static	final	String	ROOT_LEVEL_PATH = ROOT_PATH + LEVEL_PATH;

	private	static	final	String	THRESHOLD_TAG = "threshold";
	private	static	final	String	THRESHOLD_PATH = SLASH_2 + THRESHOLD_TAG;
	private	static	final	String	THRESHOLD_LEVEL_PATH = THRESHOLD_PATH + LEVEL_PATH;

	private	static	final	String	LOGGER_PATH = SLASH_2 + LOGGER_TAG;
	private	static	final	String	LOGGER_NAME_PATH = LOGGER_PATH + SLASH + AT + NAME_ATTR;

	private	static	final	String	LOGGER_PATH_PREFIX = LOGGER_PATH + "["
				+ AT + NAME_ATTR + " = '";
	private	static	final	String	LOGGER_PATH_SUFFIX = "']";

	/**
	 * These relative paths are appended to a logger or appender selector rather than used alone.
	 */
	private	static	final	String	ADDITIVITY_PATH = SLASH + AT + ADDITIVITY_ATTR;
	private	static	final	String	BRIDGED_PATH = SLASH + BRIDGED_TAG + SLASH + AT + VALUE_ATTR;

	private	static	final	String	APP_REF_PATH = SLASH + APPENDER_REF_TAG + SLASH + AT + APP_REF_ATTR;

	private	static	final	String	APPENDER_PATH = SLASH_2 + APPENDER_TAG;
	private	static	final	String	APPENDER_NAME_PATH = APPENDER_PATH + SLASH + AT + NAME_ATTR;

	private	static	final	String	APPENDER_PATH_PREFIX = APPENDER_PATH + "["
					+ AT + NAME_ATTR + " = '";
	private	static	final	String	APPENDER_PATH_SUFFIX = "']";

	private	static	final	String	CLASS_NAME_PATH = SLASH + AT + CLASS_ATTR;
	private	static	final	String	DESC_PATH = SLASH + AT + DESC_ATTR;


	private	static	final	String	PARAM_PATH = SLASH + PARAM_TAG;
	private	static	final	String	LAYOUT_PATH = SLASH + LAYOUT_TAG;


	private ConfigParamsXml()	{
		super();
	}

	/*
	** File access
	*/


	public static	LoggingConfigParams	configFromXmlFile( String inFileName )	{
		// A null prefix makes getNode and saveBytesToFile use the default ConfigurationAgent
		// instance.
		return configFromXmlFile( null, inFileName );
	}	// configFromXmlFile

	public static	LoggingConfigParams	configFromXmlFile( File inPrefix, String inFileName )	{
		// getNode throws XmlHelperException without declaring it, so that exception is unchecked,
		// and configFromXml is reached only with a parsed node.
		return configFromXml( getNode( inPrefix, inFileName ) );
	}	// configFromXmlFile

	public static	LoggingConfigParams	configFromXml( Node inNode )	{
		LoggingConfigParams	returnParams = new LoggingConfigParams();
		XPathHelper			xPath = new XPathHelper( inNode );

		// Each transfer runs its own queries against the same XPathHelper, so a missing section
		// leaves the others unaffected.
		transferRootInfo( xPath, returnParams );
		transferLoggersInfo( xPath, returnParams );
		transferAppendersInfo( xPath, returnParams );

		return( returnParams );
	}	// configFromXml	Node

	public static	void	configToXmlFile( LoggingConfigParams inParams, String inFileName ) throws XmlHelperException {
		configToXmlFile( null, inParams, inFileName );
	}	// configToXmlFile

	public static	void	configToXmlFile( File inPrefix, LoggingConfigParams inParams,
						String inFileName ) throws XmlHelperException {
		// The document is fully serialized before anything is written, so a failure while building
		// it leaves the stored file untouched.
		byte[]	docBytes = configToXmlBytes( inParams );
		saveBytesToFile( inPrefix, docBytes, inFileName );
	}	// configToXmlFile

	public static	byte[]	configToXmlBytes( LoggingConfigParams inParams ) throws XmlHelperException	{
		DocHelper		docHelper = new DocHelper();
		Document		asDoc = paramsToDoc( inParams, docHelper );
		return( docHelper.docToBytes( asDoc ) );
	}	// configToXmlBytes

	public static	Document	configToXmlDoc( LoggingConfigParams inParams ) throws XmlHelperException	{
		DocHelper		docHelper = new DocHelper();
		return( paramsToDoc( inParams, docHelper ) );
	}	// configToXmlDoc

	/**
	 * inParams must not be null here, because paramsToLog4jDoc calls getHierarchyThreshold on it
	 * directly.
	 */
	public static	Document	configToLog4jDoc( LoggingConfigParams inParams ) throws XmlHelperException	{
		DocHelper		docHelper = new DocHelper();
		return( paramsToLog4jDoc( inParams, docHelper ) );
	}	// configToLog4jDoc

	
	/*
	** Utility
	*/

    private static	Node	getNode( File inPrefix, String inFileName )	{
		Node					returnNode = null;

		// Only reads apply normalizeFileName; saveBytesToFile passes its name to
		// ConfigurationAgent as given.
		String	normFileName = normalizeFileName( inFileName );
		try	{
			ConfigurationAgent ca = (inPrefix != null) ?
					ConfigurationAgent.getInstance( inPrefix ) :
					ConfigurationAgent.getInstance();
			byte[] bytes = ca.read( normFileName );
			returnNode = DocHelper.parse( bytes );

		} catch ( IOException ioe )	{
			// I/O failures are logged through log4j's internal LogLog and rethrown under the
			// ReadError key with the caller's un-normalized name.
			LogLog.warn( formatExceptionMessage( "getNode()", ioe ) );
			throw ( new XmlHelperException( BUNDLE_NAME, "ConfigParamsXml.ReadError",
						inFileName, ioe, CLASS_LOADER ) );

		} catch ( XmlHelperException xhe )	{
			// Parse failures are logged and rethrown unchanged, so callers see the original
			// XmlHelperException.
			LogLog.warn( formatExceptionMessage( "getNode()", xhe ) );
			throw( xhe );
		}

		return( returnNode );
	}	// getNode

    private static	void	saveBytesToFile( File inPrefix,
					byte[] inBytes, String inFileName )	{
		try	{
			ConfigurationAgent ca = (inPrefix != null) ?
					ConfigurationAgent.getInstance( inPrefix ) :
					ConfigurationAgent.getInstance();
			// Any IOException becomes a WriteError XmlHelperException; unlike the read path,
			// nothing is logged first.
			ca.write( inFileName, inBytes );
		} catch ( IOException ioe )	{
			throw ( new XmlHelperException( BUNDLE_NAME, "ConfigParamsXml.WriteError",
						inFileName, ioe, CLASS_LOADER ) );
		}
	}	// saveBytesToFile

	private static	void	transferRootInfo( XPathHelper inPath, LoggingConfigParams inParams )	{
		if ( (inPath != null) && (inParams != null) )	{

			// A missing level is passed through as whatever get returns; the root LoggerConfig is
			// created in every case, with an empty appender list if there are no refs.
			String		rootLevel = inPath.get( ROOT_LEVEL_PATH, String.class );

			List<String>	appNames = extractAppenderRefNames( inPath, ROOT_PATH );

			LoggerConfig	rootCfg = new LoggerConfig( "root", rootLevel, appNames );
			inParams.setRootLogger( rootCfg );

			// The threshold is set only when present, so the params object keeps its own value
			// otherwise.
			String		threshLevel = inPath.get( THRESHOLD_LEVEL_PATH, String.class );
			if ( threshLevel != null )	{
				inParams.setHierarchyThreshold( threshLevel );

			}

		}	// end of if we got something
	}	// transferRootInfo

	private static	void	transferLoggersInfo( XPathHelper inPath, LoggingConfigParams inParams )	{

		if ( (inPath != null) && (inParams != null) )	{

			// Entries whose extraction recorded an exception are skipped silently, and every other
			// name becomes one LoggerConfig.
			List<ListValue<String>> logrNames = inPath.getList( LOGGER_NAME_PATH, String.class );
			if ( logrNames != null )	{
				for ( ListValue<String> nextVal : logrNames )	{
					if ( nextVal.getException() == null )	{
						LoggerConfig	newCfg = createLoggerConfig( inPath, nextVal.getValue() );
						if ( newCfg != null )	{
							inParams.addLogger( newCfg );
						}	// end of if config created
					}	// end of if no extraction exception
				}	// end of for each name value
			}	// end of if we got list of names

		}	// end of if both inputs present
	}	// transferLoggersInfo

	private static	LoggerConfig	createLoggerConfig( XPathHelper inPath, String inName )	{
		// For name "com.x", the level is read from "//logger[@name = 'com.x']/level/@value".
		String	loggerPath = LOGGER_PATH_PREFIX + inName + LOGGER_PATH_SUFFIX;

		String	levelPath = loggerPath + LEVEL_PATH;
		String	level = inPath.get( levelPath, String.class );

		List<String>	appNames = extractAppenderRefNames( inPath, loggerPath );

		LoggerConfig	returnCfg = new LoggerConfig( inName, level, appNames );

		String	addPath = loggerPath + ADDITIVITY_PATH;
		String	addFlag = inPath.get( addPath, String.class );
		// Additivity is set only when the attribute exists; Boolean.valueOf yields true only for
		// "true" in any letter case, and false for any other text.
		if ( addFlag != null )	{
			returnCfg.setAdditivity( Boolean.valueOf( addFlag ) );
		}

		String	bridgePath = loggerPath + BRIDGED_PATH;
		String	bridgeFlag = inPath.get( bridgePath, String.class );
		// The bridged child element is written only into native documents, so log4j-form input
		// never sets this flag.
		if ( bridgeFlag != null )	{
			returnCfg.setBridged( Boolean.valueOf( bridgeFlag ) );
		}

		return( returnCfg );
	}	// createLoggerConfig

	private static	void	transferAppendersInfo( XPathHelper inPath, LoggingConfigParams inParams )	{

		if ( (inPath != null) && (inParams != null) )	{

			// Mirrors transferLoggersInfo: each cleanly extracted name becomes one AppenderConfig.
			List<ListValue<String>> appNames = inPath.getList( APPENDER_NAME_PATH, String.class );
			if ( appNames != null )	{
				for ( ListValue<String> nextVal : appNames )	{
					if ( nextVal.getException() == null )	{
						AppenderConfig	newCfg = createAppConfig( inPath, nextVal.getValue() );
						if ( newCfg != null )	{
							inParams.addAppender( newCfg );
						}	// end of if config created
					}	// end of if no extraction exception
				}	// end of for each name value
			}	// end of if we got list of names

		}	// end of if we got the lot
	}	// transferAppendersInfo

	private static	AppenderConfig	createAppConfig( XPathHelper inPath, String inName )	{

		String	appenderPath = APPENDER_PATH_PREFIX + inName + APPENDER_PATH_SUFFIX;

		AppenderConfig	returnCfg = new AppenderConfig( inName );

		String	descPath = appenderPath + DESC_PATH;
		String	desc = inPath.get( descPath, String.class );
		// The description is stored even when it is absent from the document.
		returnCfg.setDescription( desc );

		// Reads appender-ref children of the appender itself, for appenders that forward to other
		// appenders.
		List<String>	appNames = extractAppenderRefNames( inPath, appenderPath );
		returnCfg.saveAppenders( appNames );

		// The appender's class and params come from the appender element; those of its layout come
		// from the nested layout element.
		ClassPropsConfig	appCfg = extractClassPropsConfig( inPath, appenderPath );
		returnCfg.setAppenderConfig( appCfg );

		String			layoutPath = appenderPath + LAYOUT_PATH;
		ClassPropsConfig	layoutCfg = extractClassPropsConfig( inPath, layoutPath );
		// extractClassPropsConfig returns a new object in every case, so a layout config is set
		// even when no layout element exists.
		if ( layoutCfg != null )	{
			returnCfg.setLayoutConfig( layoutCfg );
		}

		return( returnCfg );
	}	// createAppConfig

	/**
	 * Always returns a list and never null, so callers can iterate or store the result without
	 * checks.
	 */
	private static	List<String>	extractAppenderRefNames( XPathHelper inPath, String inNodeName )	{
		List<String>	returnList = new ArrayList<String>();
		if ( (inPath != null) && (inNodeName != null) )	{

			// For the root logger this gives "//root/appender-ref/@ref".
			String	targetPath = inNodeName + APP_REF_PATH;
			List<ListValue<String>> appNames = inPath.getList( targetPath, String.class );
			if ( appNames != null )	{
				for ( ListValue<String> nextVal : appNames )	{
					if ( nextVal.getException() == null )	{
						String	appName = nextVal.getValue();
						returnList.add( appName );
					}	// end of if no extract exception

				}	// end of for each name value
			}	// end of if we got something

		}	// end of if we got the lot
		return( returnList );
	}	// extractAppenderRefNames

	/**
	 * Builds a class name and property map from the class attribute and the param children of the
	 * element at inNodePath.
	 */
	private static	ClassPropsConfig	extractClassPropsConfig( XPathHelper inPath, String inNodePath )	{
		String	nextClassPath = inNodePath + CLASS_NAME_PATH;
		String	nextClass = inPath.get( nextClassPath, String.class );
		ClassPropsConfig	returnCfg = new ClassPropsConfig( nextClass );

		String	nextParamPath = inNodePath + PARAM_PATH;
		List<ListValue<Node>> paramNodes = inPath.getList( nextParamPath, Node.class );
		if ( paramNodes != null )	{
			// The log directory is fetched once per param list and used only for the "file" param.
			String	logDir = WmLogManager.getLogFileDirectory();

			for ( ListValue<Node> nextVal : paramNodes )	{
				if ( nextVal.getException() == null )	{
					Node	nextNode = nextVal.getValue();
					if ( nextNode instanceof Element )	{
						Element nextElem = (Element) nextNode;

						String	attrName = nextElem.getAttribute( NAME_ATTR );
						String	attrValue = nextElem.getAttribute( VALUE_ATTR );

						if ( FILE_NAME_KEY.equals( attrName ) )	{
							// A relative file name is resolved against the log directory; see
							// applyPrefix for the rules.
							attrValue = applyPrefix( attrValue, logDir );
						}	// end of if file name key

						// A property is stored only when both its name and its value are non-null.
						if ( (attrName != null) && (attrValue != null) )	{
							returnCfg.setProperty( attrName, attrValue );
						}
					}
				}	// end of if no extraction exception

			}	// end of for each node

		}	// end of if we got something

		return( returnCfg );
	}	// extractClassPropsConfig

	/**
	 * Joins with exactly one slash at the boundary: "logs/" with "/a.log", "logs" with "a.log",
	 * and "logs/" with "a.log" all give "logs/a.log". Only SLASH is checked, not FS.
	 */
	private static	String	concat( String inDir, String inFile )	{

		String	returnStr = "";

		boolean	dirHasSlash = inDir.endsWith( SLASH );
		boolean	fileHasSlash = inFile.startsWith( SLASH );

		if ( dirHasSlash && fileHasSlash )	{
			returnStr = inDir + inFile.substring( 1 );

		} else if ( !dirHasSlash && !fileHasSlash )	{
			returnStr = inDir + SLASH + inFile;

		} else	{
			returnStr = inDir + inFile;
		}

		return( returnStr );
	}	// concat

	/**
	 * A null inParams is tolerated: every transfer step checks it, so the result is a bare
	 * DOC_ROOT element.
	 */
	private static	Document	paramsToDoc( LoggingConfigParams inParams, DocHelper inHelper )
					throws XmlHelperException	{
		Document	returnDoc = null;
		if ( inHelper != null )	{
			returnDoc = inHelper.newDocument();

			Element	root = returnDoc.createElement( DOC_ROOT );
			returnDoc.appendChild( root );

			String	threshLevel = (inParams == null) ? null : inParams.getHierarchyThreshold();
			// An empty threshold writes nothing, so reading the document back leaves the threshold
			// unset.
			if ( (threshLevel != null) && (threshLevel.length() > 0) )	{
				Element	threshTag = returnDoc.createElement( THRESHOLD_TAG );
				Element	levelTag = returnDoc.createElement( LEVEL_TAG );
				levelTag.setAttribute( VALUE_ATTR, threshLevel );
				threshTag.appendChild( levelTag );
				root.appendChild( threshTag );
			}

			// true asks transferOneAppender to strip the log directory from "file" params in this
			// native form.
			paramsToDoc( inParams, returnDoc, root, true );
		}

		return( returnDoc );
	}	// paramsToDoc

	private static	Document	paramsToLog4jDoc( LoggingConfigParams inParams, DocHelper inHelper )
					throws XmlHelperException	{
		Document	returnDoc = null;
		if ( inHelper != null )	{
			returnDoc = inHelper.newDocument();

			Element	root = returnDoc.createElement( LOG4J_DOC_ROOT );
			returnDoc.appendChild( root );

			String	threshLevel = inParams.getHierarchyThreshold();
			if ( (threshLevel != null) && (threshLevel.length() > 0) )	{
				// The log4j form carries the threshold as a root attribute rather than a child
				// element.
				root.setAttribute( THRESHOLD_ATTR, threshLevel );
			}
			root.setAttribute( NS_ATTR_KEY, NS_ATTR_VALUE );

			// false keeps "file" params as stored, with their full paths, in the log4j document.
			paramsToDoc( inParams, returnDoc, root, false );
		}

		return( returnDoc );
	}	// paramsToLog4jDoc

	private static	void	paramsToDoc( LoggingConfigParams inParams, Document inDoc,
						Element inRoot, boolean inDropPrefixFlag )
					throws XmlHelperException	{
		// The order root, loggers, appenders fixes the order of children under the root element.
		if ( (inRoot != null) && (inDoc != null) )	{
			transferRootLogger( inParams, inDoc, inRoot );
			transferLoggers( inParams, inDoc, inRoot );
			transferAppenders( inParams, inDoc, inRoot, inDropPrefixFlag );

		}	// end of if we got the lot
	}	// paramsToDoc

	/**
	 * The root element is written whenever params exist, and the level element is always added,
	 * even without a level.
	 */
	private static	void	transferRootLogger( LoggingConfigParams inParams, Document inDoc, Node inNode )	{
		if ( (inDoc != null) && (inParams != null) )	{

			Node	rootLoggerNode = inDoc.createElement( ROOT_TAG );

			String	levelStr = inParams.getRootLoggerLevel();
			Element	levelTag = inDoc.createElement( LEVEL_TAG );
			levelTag.setAttribute( VALUE_ATTR, levelStr );
			rootLoggerNode.appendChild( levelTag );

			String[]	appNames = inParams.getRootLoggersAppenderNames();
			// getRootLoggersAppenderNames must return an array; it is iterated with no null check.
			for ( String nextName : appNames )	{
				Element		appTag = inDoc.createElement( APPENDER_REF_TAG );
				appTag.setAttribute( APP_REF_ATTR, nextName );
			
				rootLoggerNode.appendChild( appTag );
				
			}	// end of for each above

			inNode.appendChild( rootLoggerNode );

		}	// end of if we got it

	}	// transferRootLogger

	private static	void	transferLoggers( LoggingConfigParams inParams, Document inDoc, Node inNode )	{
	
		if ( inParams != null )	{
			String[]	loggerNames = inParams.getLoggerNames();
			for ( String nextName : loggerNames )	{
				transferOneLogger( inParams, inDoc, inNode, nextName );
				
			}	// end of for each name
			
		}	// end of if we got it
	
	}	// transferLoggers
	
	private static	void	transferOneLogger( LoggingConfigParams inParams,
								Document inDoc, Node inNode, String inLoggerName )	{
		if ( (inDoc != null) && (inParams != null) )	{
	
			Element	loggerNode = inDoc.createElement( LOGGER_TAG );
			loggerNode.setAttribute( NAME_ATTR, inLoggerName );
	
			// Additivity is always written explicitly, so reading this document back always calls
			// setAdditivity.
			boolean	addFlag = inParams.loggerAdditivityOn( inLoggerName );
			loggerNode.setAttribute( ADDITIVITY_ATTR, String.valueOf( addFlag ) );
			
			String	levelStr = inParams.getLoggerLevel( inLoggerName );
			// The level element is omitted when the level is null or empty, leaving the logger
			// without a level on re-read.
			if ( (levelStr != null) && (levelStr.length() > 0) )	{
				Element	levelTag = inDoc.createElement( LEVEL_TAG );
				levelTag.setAttribute( VALUE_ATTR, levelStr );
			
				loggerNode.appendChild( levelTag );
				
			}	// end of if got level

			// Native document only; log4j's own configurator does not know this element.
			if ( inParams.isLoggerBridged( inLoggerName ) && DOC_ROOT.equals( inNode.getNodeName() ) )	{
				Element	bridgedTag = inDoc.createElement( BRIDGED_TAG );
				bridgedTag.setAttribute( VALUE_ATTR, "true" );
				loggerNode.appendChild( bridgedTag );
			}
	
			String[]	appNames = inParams.getLoggersAppenderNames( inLoggerName );
			for ( String nextName : appNames )	{
				Element		appTag = inDoc.createElement( APPENDER_REF_TAG );
				appTag.setAttribute( APP_REF_ATTR, nextName );
			
				loggerNode.appendChild( appTag );
				
			}	// end of for each above
	
			inNode.appendChild( loggerNode );
	
		}	// end of if we got it
	
	}	// transferOneLogger
	
	private static	void	transferAppenders( LoggingConfigParams inParams, Document inDoc,
							Node inNode, boolean inDropPrefixFlag )	{
		if ( inParams != null )	{
			String[]	appNames = inParams.getAppenderNames();
			for ( String nextName : appNames )	{
				transferOneAppender( inParams, inDoc, inNode, nextName, inDropPrefixFlag );
				
			}	// end of for each name
			
		}	// end of if we got it
	
	}	// transferAppenders
	
	private static	void	transferOneAppender( LoggingConfigParams inParams, Document inDoc,
					Node inNode, String inAppenderName, boolean inDropPrefixFlag )	{
		if ( (inDoc != null) && (inParams != null) )	{
	
			Element	appNode = inDoc.createElement( APPENDER_TAG );
			appNode.setAttribute( NAME_ATTR, inAppenderName );
			// Class and description are attributes of the appender element, where createAppConfig
			// and extractClassPropsConfig read them back.
			appNode.setAttribute( DESC_ATTR,
							inParams.getAppenderDescription( inAppenderName ) );
			appNode.setAttribute( CLASS_ATTR,
							inParams.getAppenderClassName( inAppenderName ) );
	
			String[]	appNames = inParams.getAppendersAppenderNames( inAppenderName );
			for ( String nextName : appNames )	{
				Element		appTag = inDoc.createElement( APPENDER_REF_TAG );
				appTag.setAttribute( APP_REF_ATTR, nextName );
			
				appNode.appendChild( appTag );
				
			}	// end of for each above
	
			Map<String,String>	props = inParams.getAppenderProps( inAppenderName );
			if ( (props != null) && (props.size() > 0) )	{
				String	logDir = WmLogManager.getLogFileDirectory();
				// The extra 1 skips the separator after the directory, unless the directory already
				// ends with one. For logDir "/var/log" (8 chars), "/var/log/a.log" becomes "a.log"
				// via substring(9).
				int	logDirPlus = (logDir == null) ? 0 : logDir.length()
							+ ((logDir.endsWith( SLASH ) || logDir.endsWith( FS )) ? 0 : 1);

				// Appender params are written in the order the map's keySet returns them.
				for ( String nextKey : props.keySet() )	{
					String	nextValue = props.get( nextKey );

					// strip the log directory (and its separator) from file names
					if ( inDropPrefixFlag && FILE_NAME_KEY.equals( nextKey )
								&& (logDir != null) && nextValue.startsWith( logDir )
								&& ((logDirPlus == logDir.length())
									|| nextValue.startsWith( SLASH, logDir.length() )
									|| nextValue.startsWith( FS, logDir.length() )) )	{
						// The separator test above keeps sibling names intact: with logDir
						// "/var/log", "/var/logs2/a.log" is written unchanged, while
						// "/var/log/a.log" becomes "a.log". This undoes applyPrefix from the read
						// path.
						nextValue = nextValue.substring( logDirPlus );
					}

					Element	paramTag = inDoc.createElement( PARAM_TAG );
					paramTag.setAttribute( NAME_ATTR, nextKey );
					paramTag.setAttribute( VALUE_ATTR, nextValue );
					
					appNode.appendChild( paramTag );
					
				}	// end of for each key
				
			}	// end of if we got stuff
	
			// A layout element and its params are written only when a layout class is set; layout
			// params are copied with no prefix stripping.
			String	layout = inParams.getAppenderLayoutClassName( inAppenderName );
			if (	(layout != null) && (layout.length() > 0) )	{
				Element	layoutTag = inDoc.createElement( LAYOUT_TAG );
				layoutTag.setAttribute( CLASS_ATTR, layout );
			
				appNode.appendChild( layoutTag );
					
				props = inParams.getAppenderLayoutProps( inAppenderName );
				if ( (props != null) && (props.size() > 0) )	{
					for ( String nextKey : props.keySet() )	{
	
						Element	paramTag = inDoc.createElement( PARAM_TAG );
						paramTag.setAttribute( NAME_ATTR, nextKey );
						paramTag.setAttribute( VALUE_ATTR, props.get( nextKey ) );
						
						layoutTag.appendChild( paramTag );
						
					}	// end of for each key
					
				}	// end of if got parms
					
			}	// end of if got layout
	
			// The appender is appended to the parent only after all of its children are built.
			inNode.appendChild( appNode );
	
		}	// end of if we got it
	
	}	// transferOneAppender
	
	/**
	 * Null, empty and absolute names are returned unchanged. If log directory plus name resolves
	 * to the same absolute path as the name alone, as when inPref is null, the name is kept.
	 * Otherwise the result is usually concat(inPref, inFile); for inPref "/var/log", "app.log"
	 * becomes "/var/log/app.log".
	 */
	private static	String	applyPrefix( String inFile, String inPref )	{
		String	returnStr = inFile;
		if ( (inFile != null) && (inFile.length() > 0) )	{
			File	targetFile = new File( inFile );
			if ( !targetFile.isAbsolute() )	{
				String	fullTargetPath = targetFile.getAbsoluteFile().getPath();
				String	fullTargetWithPrefix = (new File( inPref, inFile)).getAbsoluteFile().getPath();
				if ( fullTargetWithPrefix.equals( fullTargetPath ) )	{
					returnStr = inFile;
				} else	{
					// The trailing FS makes the startsWith test match whole directory names only.
					String	fullPrefixPath = (new File( inPref )).getAbsoluteFile().getPath() + FS;
					String	prefixedInFile = concat( inPref, inFile);
					if ( fullTargetPath.startsWith( fullPrefixPath ) )	{
						String	tail = fullTargetPath.substring( fullPrefixPath.length() );
						returnStr = tail.equals( inFile ) ? inFile : prefixedInFile;
					} else	{
						returnStr = prefixedInFile;
					}
				}
			}	// end of if relative file
		}	// end of if we got stuff
		return( returnStr );
	}	// applyPrefix

	/**
	 * The test is a plain prefix match: "a.xml" becomes "logging/a.xml", while "logging/a.xml" and
	 * "loggingX.xml" are returned as given.
	 */
	public static	String	normalizeFileName( String inFileName )	{
	    StringBuilder	returnBuff = new StringBuilder( inFileName );
	
	    if ( !inFileName.startsWith( LOG_CONFIG_DIR ) )	{
			returnBuff = new StringBuilder( LOG_CONFIG_DIR );
			returnBuff.append( SLASH ).append( inFileName );
		}
	
		return( returnBuff.toString() );
	}	// normalizeFileName

	private	static	String	formatExceptionMessage( String inSource, Throwable inExcept )	{
		return( formatExceptionMessage( inSource, "ConfigParamsXml.caughtException", inExcept ) );
	}	// formatExceptionMessage

	/**
	 * Recurses along the cause chain: each cause is formatted under the wrappedException key with
	 * its wrapper's toString as source, and the results are joined with NL.
	 */
	private	static	String	formatExceptionMessage( String inSource, String inMsgId, Throwable inExcept )	{
		String	type = "unknown";
		String	msg = "none";
		String	wrappedMsg = null;
		if ( inExcept != null )	{
			type = inExcept.getClass().getName();
			msg = inExcept.getMessage();
			Throwable	cause = inExcept.getCause();
			if ( cause != null )	{
				wrappedMsg = formatExceptionMessage( inExcept.toString(),
						"ConfigParamsXml.wrappedException", cause );
			}
		}	// end of if we got something
		// The localized message is filled with the source, exception type and message, in that
		// order.
		Object[]	params = new String[]{ inSource, type, msg };
		LocalizedMessage	lm = new LocalizedMessage( inMsgId, params, BUNDLE_NAME, CLASS_LOADER );
		String		returnStr = lm.getMessage();
		return( (wrappedMsg == null) ? returnStr : returnStr + NL + wrappedMsg );
	}	// formatExceptionMessage

}	// end of class ConfigParamsXml
