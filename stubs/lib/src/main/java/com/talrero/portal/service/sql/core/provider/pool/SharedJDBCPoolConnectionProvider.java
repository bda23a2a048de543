// Stand-in for the portal server's SharedJDBCPoolConnectionProvider (com.talrero.portal.service.sql.core.provider.pool.SharedJDBCPoolConnectionProvider): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.sql.core.provider.pool;

public class SharedJDBCPoolConnectionProvider {
}
