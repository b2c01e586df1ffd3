package de.dorlaza.androlyzer.client;

/**
 * Constants of the manifest
 * 
 * 
 */
public final class Manifest {
	/**
	 * Custom permissions
	 */
	public static final class permission {
		/**
		 * Custom permission name; must equal the one declared in the manifest.
		 */
		public static final String BROADCAST_PROGRESS = "de.dorlaza.androlyzer.client.BROADCAST_PROGRESS";
	}
}
