/*
 * Callback that receives a view position when the displayed view changes.
 */
package com.lanvevio.view;

/**
 * 切换界面的 Listener
 * 
 */
public interface OnViewChangeListener {

	void OnViewChange(int position);
}
