package com.galridex.reader.entities;

/**
 * A chat message as stored in Firestore: text, sender name and id, and whether the sender is an
 * admin. The stored send time only orders the query and is not kept here. The no-argument
 * constructor and the setters let Firestore fill it; the id is the document id, set after
 * reading and not stored in the document.
 */
public class ChatMessage {

    private String txt;
    private String uname;
    private String uid;
    private boolean isadmin;
    private String id;

    public ChatMessage() {
    }

    public String getTxt() {
        return txt;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isIsadmin() {
        return isadmin;
    }

    public void setIsadmin(boolean isadmin) {
        this.isadmin = isadmin;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
