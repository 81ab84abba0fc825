/*
 * Binds each BbsTopicItem to one list row through the base class's a(e_2, item) hook. The title is
 * shown with the current keyword, the date is formatted in the China locale, and the top mark is
 * hidden when the topic is not top.
 */
package com.selroria.libbbs.ui.adapter;

import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.libbbs.R;
import com.selroria.libbbs.jobparam.TopicEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Topic rows: title (search keyword highlighted), top mark, author and date, replies and likes.
 */
public class TopicListAdapter extends c_2<TopicEntity.BbsTopicItem> {
    /**
     * Passed along with the title on every bind; null until setKeyword is called.
     */
    private String keyword;

    public TopicListAdapter(int layoutResId, List<TopicEntity.BbsTopicItem> data) {
        super(layoutResId, data);
    }

    /**
     * Only stored; rows already on screen show the new keyword once they are bound again.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected void a(e_2 holder, TopicEntity.BbsTopicItem item) {
        holder.a(R.id.tv_topic_title, item.topic, keyword);
        // GONE rather than INVISIBLE, so a row that is not top takes no room for the mark.
        holder.e(R.id.tv_topic_top, item.top ? View.VISIBLE : View.GONE);
        // A new SimpleDateFormat is made on each bind; addTime is read as epoch milliseconds, and
        // two spaces separate author from date.
        holder.a(R.id.tv_topic_author, item.author + "  "
                + new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(new Date(item.addTime)));
        holder.a(R.id.tv_topic_reply, "回复 " + item.replyCount);
        holder.a(R.id.tv_topic_like, "赞 " + item.approveCount);
    }
}
