/*
 * Returns the tag list in result, which starts as an empty list rather than null.
 */
package com.selroria.bimview4phone.events;

import com.selroria.lubanmobile.job.RestInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetTagListEvent extends RestInvoker.RestStatus {
    public static class TagInfo implements Serializable{
        public String tagId = "";
        public String tagName = "";

        public TagInfo(String tagId, String tagName){
            this.tagId = tagId;
            this.tagName = tagName;
        }

        /**
         * Two tags are equal when their tagId strings match, whatever the tagName; for example
         * ("7","A") equals ("7","B"), so List.contains and List.remove match tags by id alone.
         */
        @Override
        public boolean equals(Object obj) {
            return this.tagId.equals(((TagInfo)obj).tagId);
        }
    }

    public List<TagInfo> result = new ArrayList<>();
}
