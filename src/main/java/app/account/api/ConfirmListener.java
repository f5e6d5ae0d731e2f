/*
 * Callbacks for the two dialog buttons: onConfirm for the positive button and onCancel for the
 * negative one.
 */
package app.account.api;

public interface ConfirmListener {
	
	public void onCancel();

	public void onConfirm();
}
