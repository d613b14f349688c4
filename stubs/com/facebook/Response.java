// Stand-in for com.facebook.Response of the Facebook 3.x SDK (not rebuilt): the reply of a Request.
package com.facebook;

public class Response {

	Response() {
	}
}
