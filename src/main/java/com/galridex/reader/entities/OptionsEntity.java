package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable answer option of a question. The content is keyed by language; color is the
 * highlight colour of the option.
 */
public class OptionsEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> content;
    private int color;
    private String optionId;

    public HashMap<String, String> getContent() {
        return content;
    }

    public void setContent(HashMap<String, String> content) {
        this.content = content;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }
}
