/*
 * Payloads for collaboration updates: fetching rectification statuses, with a refresh flag, and
 * posting a comment on the collaboration named by coid. CoCommentArg holds the comment with its
 * attached files. CoCommentParam nests a CoComment whose docs give each file's uuid, md5 and size
 * plus thumbnail equivalents.
 */
package com.selroria.bimview4phone.events;

import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.Common;

import java.util.Date;
import java.util.List;

public class AddUpdateEvent {
    public static class RectifyStatusArg {
        public boolean isRefresh;
    }

    public static class RectifyStatusResult extends RestInvoker.RestStatus {
        public List<Common.DynamicItem> statuses;
    }

    public static class CoCommentArg {
        public String coid;
        public String commentator;
        public Integer status = -1;
        public String comment;
        public Date commentTime;
        public CreateCollaborationEvent.AttachmenFile files;
    }

    public static class CoCommentParam {
        public String coid;
        public Integer status;
        public CoComment comment;
    }

    public static class CoCommentDoc {
        public String name;
        public String suffix;
        public String uuid;
        public String thumbnailUuid;
        public String md5;
        public String thumbnailMd5;
        public Long size;
        public Long thumbnailSize;
    }

    /**
     * Holds the same comment fields as CoCommentArg, but the files become a docs list and a speech
     * entry is added. The coid lives on the outer CoCommentParam.
     */
    public static class CoComment {
        public String comment;
        public String commentator;
        public List<CoCommentDoc> docs;
        public Integer status;
        public Date commentTime;
        public CreateCollaborationEvent.CoSpeech speech;
    }

    public static class CoCommentResult extends RestInvoker.RestStatus {
    }
}
