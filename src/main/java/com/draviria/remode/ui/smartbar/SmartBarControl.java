/*
 * Show, hide, and query or set the open state of the smart bar.
 */
package com.draviria.remode.ui.smartbar;

public interface SmartBarControl {
	public void setBarOpen(boolean open);

	public boolean isBarOpen();

	public void showBar();

	public void hideBar();
}
