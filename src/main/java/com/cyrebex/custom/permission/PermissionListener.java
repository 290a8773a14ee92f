package com.cyrebex.custom.permission;

public interface PermissionListener {

	/**
	 * Notified when permissions have been granted, removed or changed.
	 */

	void permissionsGranted(String permissions);

	/**
	 * Receives the same permissions string format as permissionsGranted.
	 */
	void permissionsRemoved(String permissions);

	void permissionsChanged(String permissions);
}
