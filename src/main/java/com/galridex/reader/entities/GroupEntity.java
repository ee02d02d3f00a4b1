/*
 * Holds a group's id, name and selected state with plain accessors, and can be serialized.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable discussion group; active marks the selected one.
 */
public class GroupEntity implements Serializable {

    /**
     * A fixed version keeps serialized groups readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String groupId;
    private String groupName;
    /**
     * This starts false, and nothing here clears other groups when one is set active, so callers
     * must keep only one active.
     */
    private boolean active;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isActive() {
        return active;
    }

    public void setIsActive(boolean active) {
        this.active = active;
    }
}
