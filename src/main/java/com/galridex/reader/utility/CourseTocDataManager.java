package com.galridex.reader.utility;

import com.galridex.reader.entities.CourseTocParent;

import java.util.List;

/**
 * In-memory hand-off of a course's parsed contents from CourseTocActivity2 to CourseTocFragment.
 * One holder is kept, for the course last asked for; asking for another course starts an empty
 * one, so getTocItems() is null until that course's contents are set.
 */
public class CourseTocDataManager {

    private static CourseTocDataManager sInstance;

    private final String mCourseId;
    private List<CourseTocParent> mTocItems;

    private CourseTocDataManager(String courseId) {
        mCourseId = courseId;
    }

    public static synchronized CourseTocDataManager getInstance(String courseId) {
        if (sInstance == null || (sInstance.mCourseId == null ? courseId != null : !sInstance.mCourseId.equals(courseId))) {
            sInstance = new CourseTocDataManager(courseId);
        }
        return sInstance;
    }

    public void setTocItems(List<CourseTocParent> tocItems) {
        mTocItems = tocItems;
    }

    public List<CourseTocParent> getTocItems() {
        return mTocItems;
    }
}
