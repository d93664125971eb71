/*
 * Notifies a listener that the given Flasher has finished flashing.
 */
package au.com.dorvavo.table;

interface FlashListener {
	public void onFlashDone(Flasher flasher);
}
