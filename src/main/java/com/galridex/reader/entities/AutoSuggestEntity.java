package com.galridex.reader.entities;

/**
 * A user suggested while typing a name. toString gives the first name, which is what an
 * ArrayAdapter shows.
 */
public class AutoSuggestEntity {

    private String id;
    private String fname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    @Override
    public String toString() {
        return fname;
    }
}
