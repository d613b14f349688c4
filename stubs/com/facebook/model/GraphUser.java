// Stand-in for com.facebook.model.GraphUser of the Facebook 3.x SDK (not rebuilt): a Facebook user.
package com.facebook.model;

public interface GraphUser {
}
