/*
 * Keeps the tag list in one lazily created instance. Readers get it sorted by ascending rank and
 * can look tags up by id, while setTagList swaps in a whole list and clearAllTag empties it in
 * place.
 */
package com.meiqia.client.manager;

import android.content.Context;

import com.meiqia.client.model.Tag;
import com.meiqia.client.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 标签控制类
 */
public class TagManager {

    private List<Tag> tagList;
    private static TagManager mInstance;

    public static TagManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (TagManager.class) {
                if (mInstance == null) {
                    mInstance = new TagManager(context);
                }
            }
        }
        return mInstance;
    }

    private TagManager(Context context) {
        tagList = new ArrayList<Tag>();
    }

    public List<Tag> getTagList() {
        // Sorts the stored list itself on every call and returns it, so a list passed to
        // setTagList is reordered too; ranks 3, 1 and 2 come back as 1, 2 and 3.
        Collections.sort(tagList, new TagCompartor());
        return tagList;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    public Tag getTag(int tag_id) {
        // Returns the first tag with this id, or null.
        for (Tag tag : tagList) {
            if (tag.getId() == tag_id) {
                return tag;
            }
        }
        return null;
    }

    public void clearAllTag() {
        if (!CommonUtils.isEmpty(tagList)) {
            // Clears in place, so a list handed in through setTagList is emptied for its owner as
            // well.
            tagList.clear();
        }
    }

    // 标签按 rank 升序排序
    private static class TagCompartor implements Comparator<Tag> {

        @Override
        public int compare(Tag lhs, Tag rhs) {
            // The result is negative, zero or positive as the left rank is below, equal to or
            // above the right one.
            return lhs.getRank() - rhs.getRank();
        }
    }

}
