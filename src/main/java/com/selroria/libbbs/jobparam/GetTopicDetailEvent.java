package com.selroria.libbbs.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

/**
 * Topic detail with one page of its replies.
 */
public class GetTopicDetailEvent extends RestInvoker.RestStatus {
    public BbsResultView result;

    public static class PageParam {
        public List<TopicEntity.SortParam> orders;
        public int page;
        public int size;
    }

    public static class BbsDetailParam {
        public Integer epId;
        public int topicId;
        public PageParam param;
        // Raises the read count once, on the first load of the detail screen.
        public boolean isFirstEnter;
    }

    public static class UserView {
        public String username;
        public String avatar;
    }

    public static class AttachmentView {
        public String attachmentName;
        public String downloadUrl;
        public String fileId;
    }

    /** The topic body (replayId 0) or one reply. */
    public static class BbsContentView {
        public int replayId;
        public String content;
        public long addTime;
        public UserView user;
        public List<AttachmentView> attachments;
        public int approveCount;
        public boolean approved;
        // 1 when the current user may delete this reply
        public int canDelete;
    }

    public static class ContentPage {
        public List<BbsContentView> content;
        public int totalElements;
        public boolean first;
        public boolean last;
    }

    public static class BbsResultView {
        public String title;
        public int readCount;
        public int approveCount;
        public boolean approved;
        public BbsContentView topicContent;
        public ContentPage contents;
    }
}
