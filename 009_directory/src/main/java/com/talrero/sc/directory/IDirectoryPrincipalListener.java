/*
 * Callback that receives a principal id and one of five int action codes, 1 to 5.
 */
package com.talrero.sc.directory;

public interface IDirectoryPrincipalListener
{
	int ACTION_CREATED = 1;
	int ACTION_DELETED = 2;
	int ACTION_GROUP_MEMBERSHIP_CHANGED = 3;
	int ACTION_ROLE_MEMBERSHIP_CHANGED = 4;
	int ACTION_ATTRIBUTES_MODIFIED = 5;
	
	void onAction(String id, int action);
}
