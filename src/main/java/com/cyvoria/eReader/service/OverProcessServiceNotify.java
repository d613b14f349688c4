/*
 * Event object that OverProcessService posts on the bus. It holds the request type, three string
 * ids, a process id and an integer article type as public mutable fields, and the no-argument
 * constructor leaves them null or 0.
 */
package com.cyvoria.eReader.service;

public class OverProcessServiceNotify {
    public OverProcessService.OverProcessType processType;
    public String processId;
    public String articleId;
    public String bookId;
    public String userId;
    public int articleType;

    public OverProcessServiceNotify(){

    }
    public OverProcessServiceNotify(OverProcessService.OverProcessType processType,String pid,
                                    String articleId,String bookId,String userId,int articleType){
        this.processType = processType;
        this.processId = pid;
        this.articleId = articleId;
        this.bookId = bookId;
        this.userId = userId;
        this.articleType = articleType;
    }
}
