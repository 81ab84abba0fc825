/*
 * Binds task participant rows for two data shapes in one generic adapter. itemTypeAt gives a
 * ParticipantItem its own type and any other item 0. layoutForType then picks the add-button
 * layout for type 1 and the base layout otherwise. The binding method sets up the add button for
 * type 1 rows. For other rows it pulls name, avatar and completed state from whichever shape it
 * gets, then fills the row and loads the avatar.
 */
package com.selroria.libtask.ui.adapter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.libtask.R;
import com.selroria.libtask.jobparam.TaskDetailEvent;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mobileui.widget.CircleImageView;
import com.selroria.mylubancommon.commondata.ContactEntity;

import java.util.List;

/**
 * 任务参与人：详情页显示 ParticipantsBean（已完成的带标记）；新建/编辑页显示 ParticipantItem，
 * type 0 为人员，type 1 为末尾的添加按钮。
 */
public class ParticipantAdapter<T> extends c_2<T> {

    /**
     * Notified from the add button's click. While no listener is set, the tap does nothing.
     */
    public interface ParticipantAddListener {
        void onAdd();
    }

    /**
     * Only type 1 is treated specially. Any other value, such as 0 or 2, gets the base layout and
     * is bound as a person.
     */
    public static class ParticipantItem {
        public ContactEntity.CoUserInfoItem userInfo;
        public int type;

        public ParticipantItem(ContactEntity.CoUserInfoItem userInfo, int type) {
            this.userInfo = userInfo;
            this.type = type;
        }
    }

    private ParticipantAddListener participantAddListener;

    public ParticipantAdapter(List<T> data) {
        this(R.layout.listitem_task_participant, data);
    }

    public ParticipantAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public void setParticipantAddListener(ParticipantAddListener participantAddListener) {
        this.participantAddListener = participantAddListener;
    }

    @Override
    protected int itemTypeAt(int index) {
        T item = n_2.get(index);
        // A ParticipantsBean, or any item of another class, maps to type 0.
        return item instanceof ParticipantItem ? ((ParticipantItem) item).type : 0;
    }

    @Override
    protected int layoutForType(int viewType) {
        return viewType == 1 ? R.layout.listitem_task_participant_add : super.layoutForType(viewType);
    }

    @Override
    protected void a(e_2 holder, T item) {
        // The add row returns before any field is read, so its userInfo may be null.
        if (item instanceof ParticipantItem && ((ParticipantItem) item).type == 1) {
            holder.a(R.id.iv_participant_add, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (participantAddListener != null) {
                        participantAddListener.onAdd();
                    }
                }
            });
            return;
        }
        String name = null, head = null;
        boolean completed = false;
        if (item instanceof ParticipantItem) {
            ContactEntity.CoUserInfoItem user = ((ParticipantItem) item).userInfo;
            // An empty or null realname falls back to username. For example, realname "" and
            // username "user1" shows "user1".
            name = TextUtils.isEmpty(user.realname) ? user.username : user.realname;
            // The uuid is passed to the image loader as the avatar source.
            head = user.uuid;
        } else if (item instanceof TaskDetailEvent.ParticipantsBean && ((TaskDetailEvent.ParticipantsBean) item).participant != null) {
            TaskDetailEvent.ParticipantsBean bean = (TaskDetailEvent.ParticipantsBean) item;
            name = bean.participant.showname;
            head = bean.participant.head;
            // Only beans carry a completion flag, so ParticipantItem rows never show the completed
            // mark.
            completed = bean.compeleted;
        }
        holder.a(R.id.tv_participant_name, name)
                .e(R.id.iv_participant_completed, completed ? View.VISIBLE : View.GONE);
        CircleImageView avatar = holder.a(R.id.civ_participant);
        if (TextUtils.isEmpty(head)) {
            // The placeholder is set explicitly, so the view never keeps an image it showed
            // before.
            avatar.setImageResource(R.drawable.dyna_ph);
        } else {
            // The same placeholder drawable is passed for both image options.
            ImageLoaderHelper.getInstance().displayImage(head, avatar,
                    ImageLoaderHelper.createDiskOptions(R.drawable.dyna_ph, R.drawable.dyna_ph));
        }
    }
}
