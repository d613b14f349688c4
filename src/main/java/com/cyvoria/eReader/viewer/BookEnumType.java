/*
 * Lists the two encryption states a book's files can be in.
 */
package com.cyvoria.eReader.viewer;

public interface BookEnumType {
    public enum EncryptType {
        ENCRYPT_META, //乱码格式
        UNENCRPT;//原生文件
    }
}
