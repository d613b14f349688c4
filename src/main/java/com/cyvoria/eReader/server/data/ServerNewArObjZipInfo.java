/*
 * Stores a filename, a size and a STATUS value describing a zip file. All three are set once in
 * the constructor and there are no setters, so an instance is read-only after it is built.
 */
package com.cyvoria.eReader.server.data;

/**
 * 新版AR 书籍管理 服务端 传回来的数据 处理逻辑
 */

public class ServerNewArObjZipInfo {

    private String filename;
    /**
     * fileSize is an int, so any size above Integer.MAX_VALUE cannot be stored here.
     */
    private int fileSize;
    private final STATUS status;


    public ServerNewArObjZipInfo(String filename, int fileSize, STATUS status){
        this.filename = filename;
        this.fileSize = fileSize;
        this.status = status;
    }

    public String getFilename() {
        return filename;
    }

    public int getFileSize() {
        return fileSize;
    }

    public STATUS getStatus() {
        return status;
    }

    /**
     * The three outcomes are whole, incomplete, or not enough space; the constructor does not
     * check the status against fileSize.
     */
    public enum STATUS{
        FILE_COMPLETE,
        FILE_INCOMPLETE,
        SPACE_NOT_ENOUGH;
    }

}
