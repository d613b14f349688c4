/*
 * Callback that reports a named item opening or closing.
 */
package com.cyvoria.eReader.actionbar;

public interface OnChangedListener {
	public void OnChanged(String type, boolean isOpen);
}
