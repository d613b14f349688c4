/*
 * Adds only a factory method; all its behavior comes from NotifyDownloadPadFragment, which it
 * extends unchanged.
 */
package com.cyvoria.eReader.fragment.notify;

/**
 * 平板主畫面的下載清單面板；清單、續傳與暫停由 NotifyDownloadPadFragment 處理。
 */
public class DownloadListFragmentPadV5 extends NotifyDownloadPadFragment {

	public static DownloadListFragmentPadV5 newInstance() {
		return new DownloadListFragmentPadV5();
	}
}
