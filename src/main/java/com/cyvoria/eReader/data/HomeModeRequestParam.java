/*
 * Declares no fields or methods, so an instance carries nothing beyond its type.
 */
package com.cyvoria.eReader.data;

public class HomeModeRequestParam {
}
