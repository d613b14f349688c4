/*
 * Holds a resultCode and an errorMessage as public Strings.
 */
package com.cyvoria.eReader.server.data;

//一般返回訊息
public class SheBaseApiReturnGsonClass {

    public String resultCode;
    public String errorMessage;

}
