package com.selroria.libbbs.jobparam;

import com.selroria.lubanmobile.job.RestInvoker;

import java.util.List;

/**
 * Topic list, new topic and list filter, as sent to and read from the myluban server.
 */
public class TopicEntity {

    public static class SortParam {
        public boolean ignoreCase;
        public String property;
        // 1 descending, 0 ascending
        public int direction;
    }

    /** page starts at 1. */
    public static class PageParam {
        public int page;
        public int size;
        public List<SortParam> orders;
    }

    public static class BbsTopicSearchParam {
        public String author;
        public String startDate;
        public String endDate;
        public String keyword;
        public PageParam pageParam;
    }

    public static class GetBbsTopicListArg {
        public Integer epId;
        public String projectId;
        public BbsTopicSearchParam param;
    }

    public static class BbsTopicItem {
        public int topicId;
        public String topic;
        public String author;
        public long addTime;
        public int approveCount;
        public int replyCount;
        public boolean top;
        public boolean canTop;
        public boolean canDelete;
    }

    /** One page of topics; last is true on the final page. */
    public static class BbsTopicList {
        public List<BbsTopicItem> content;
        public int totalElements;
        public boolean last;
    }

    public static class GetBbsTopicListResult extends RestInvoker.RestStatus {
        public BbsTopicList bbsTopicList;
    }

    /** Filter values chosen in the filter panel; "" or null leaves a field unfiltered. */
    public static class TopicFilterParam {
        public String searchKey;
        public String author;
        public String startDate;
        public String endDate;
        public List<SortParam> orders;
    }

    public static class AddBbsTopicParam {
        public Integer epId;
        public int status;
        public String topic;
        public String content;
    }

    /** photos are local file paths, uploaded and embedded into param.content by AddTopicJob. */
    public static class AddBbsTopicArg {
        public String projectId;
        public AddBbsTopicParam param;
        public List<String> photos;
    }

    public static class AddBbsTopicResult extends RestInvoker.RestStatus {
    }
}
