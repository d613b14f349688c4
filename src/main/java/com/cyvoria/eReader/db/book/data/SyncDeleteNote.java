package com.cyvoria.eReader.db.book.data;

/**
 * A note deleted locally whose server copy (syncId) still has to be deleted.
 */
public class SyncDeleteNote {
    /**
     * Kinds of note; the ordinal is what the noteType column stores.
     */
    public enum notetype {
        bookMark, bookMemo, BookPaint, BookDrawLine
    }

    public Integer _id;
    private String syncId;
    /**
     * -1 marks an unset type.
     */
    public Integer noteType = -1;
    private String userId;
    private String lastModifiedTime;

    public SyncDeleteNote() {
    }

    public SyncDeleteNote(String userId, int noteType) {
        this.userId = userId;
        this.noteType = noteType;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public Integer getNoteType() {
        return noteType;
    }

    public void setNoteType(Integer noteType) {
        this.noteType = noteType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }
}
