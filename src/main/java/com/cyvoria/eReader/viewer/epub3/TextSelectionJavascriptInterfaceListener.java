package com.cyvoria.eReader.viewer.epub3;

/**
 * Callbacks for page text selection: script errors, selection mode start and end, content width,
 * and selection changes carrying a CFI with the selected text and the text around it.
 */
public interface TextSelectionJavascriptInterfaceListener {
	public void tsjiJSError							(String errorMessage);
	public void tsjiStartSelectionMode				();
	public void tsjiEndSelectionMode				();
	public void tsjiSetContentWidth					(float contentWidth);
	public void tsjiSelectionChanged				(final String CFI,final String selectedText,final String selectedTextAfter,final String selectedTextBefore);
	
}
