/*
 * Callback that receives the id of the tapped MBQuickAction button.
 */
package pl.mb.mybar;

public interface OnMBQuickActionListener {
	public void onMBQuickAction(int id);
}
