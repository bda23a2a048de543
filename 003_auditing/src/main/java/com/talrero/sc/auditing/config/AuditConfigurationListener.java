package com.talrero.sc.auditing.config;

import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.config.api.ConfigurationAgent;
import com.talrero.sc.config.api.ConfigurationEvent;
import com.talrero.sc.config.api.ConfigurationListener;
import com.talrero.sc.xml.DocHelper;

/**
 * This class implements the ConfigurationListener interface for the auditing
 * configuration files. On an update event, it either rereads the transient SQL
 * error codes or reconfigures the Auditing subsystem with the updated
 * configuration data.
 *
 */
public class AuditConfigurationListener
	implements ConfigurationListener
	{
	/**
	 * This value is passed into
	 * {@link ConfigurationAgent#startListening(String, ConfigurationListener)}
	 * and {@link ConfigurationAgent#stopListening(String, ConfigurationListener)}
	 */
	private static final String FILE_PATTERN = "auditing/*.xml"; //$NON-NLS-1$

	AuditConfigurationListener(ConfigurationAgent cfgAgent)
		{
		super();

		cfgAgent.startListening(FILE_PATTERN, this);

		_isPaused = false;

		_pjl.getLogger().debug("4801"); //$NON-NLS-1$
		return;
		}

    /**
     * Disables configuration polling
     *
     * @param cfgAgent  configuration agent
     */
	public synchronized void pauseListener(ConfigurationAgent cfgAgent)
		{
		// Stops the agent's notifications and records that state. resumeListener undoes both, and
		// handleConfigurationEvent also checks the flag.
		cfgAgent.stopListening(FILE_PATTERN, this);
		_isPaused = true;
		return;
		}

    /**
     * Enables configuration polling
     *
     * @param cfgAgent  configuration agent
     */
	public synchronized void resumeListener(ConfigurationAgent cfgAgent)
		{
		cfgAgent.startListening(FILE_PATTERN, this);
		_isPaused = false;
		return;
		}

    /**
     * Indicates whether the configuration polling is on
     *
     * @return Returns true, if the polling is stopped; otherwise returns false
     */
	public synchronized boolean isPaused()
		{
		return _isPaused;
		}

    /**
     * Processes the EventType.UPDATED events by reconfiguring the system.
     *
     * @see
     * com.talrero.sc.config.api.ConfigurationListener#handleConfigurationEvent(com.talrero.sc.config.api.ConfigurationEvent)
     */
	public byte[] handleConfigurationEvent(ConfigurationEvent event)
		{
		EventType type = event.getType();
		_pjl.getLogger().debug("4802", new Object[] {type.toString(), event.getPath()}); //$NON-NLS-1$
		// The flag is read through the synchronized getter so that a pause made on another thread
		// is seen. While paused, events are only traced, and only UPDATED events cause any work.
		if	(isPaused() == false)
			{
			if	(type == EventType.UPDATED)
				{
				try
					{
					// The SQL error-code file is matched by path suffix and reread by the auditor
					// itself, so the event data is not used. Any other file's contents are parsed
					// and applied with the administrator's current context.
					if ( event.getPath().endsWith("transient.sql.errors.xml") ) //$NON-NLS-1$
					    {
					        WmAuditingImpl auditor = (WmAuditingImpl) WmAuditingComponent.getAdministrator();
					        auditor.readSqlCodes();
					    }
					else
					    {
                            byte [] data = event.getData();
                            IWmAuditingAdministrator admin = WmAuditingComponent.getAdministrator();
                            admin.configure(DocHelper.parse(data), admin.getContext());
					    }
					}
				catch (WmAuditException e)
					{
					_pjl.getLogger().warn("4803", new Object[] {type.toString(), e.getMessage()}); //$NON-NLS-1$
					}
				catch (Throwable t)
					{
					// Any failure, including a parse error, is logged as a warning and never
					// passed back to the configuration agent.
					_pjl.getLogger().warn("4803", new Object[] {type.toString(), t.getMessage()}); //$NON-NLS-1$
					}
				}
			}
		else
			{
			_pjl.getLogger().trace("4804"); //$NON-NLS-1$
			}
		// Always returns null, whatever the event.
		return null;
		}

	private PackageJournalLogger _pjl = new PackageJournalLogger();

	private boolean _isPaused = false;
	}
