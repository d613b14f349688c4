/*
 * Lets request types declare a public clone returning a Request.
 */
package com.cyvoria.eReader.request;

import zk.android.networking.Request;

public interface RequestCloneable {

	public Request clone();
}
