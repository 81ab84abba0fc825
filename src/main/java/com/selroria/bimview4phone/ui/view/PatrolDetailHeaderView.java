/*
 * Header for a patrol point's detail screen. It inflates its layout and keeps references to the
 * project, location and content text views, the tag flow layout and a locate area. setData fills
 * them from one point: the project name, the task tags with one per mark id, the formatted floor
 * and the remark. Taps on the locate area are forwarded to an optional listener.
 */
package com.selroria.bimview4phone.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.helper.PatrolTaskUtil;
import com.selroria.flowlayout.FlowLayout;
import com.selroria.flowlayout.TagAdapter;
import com.selroria.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class PatrolDetailHeaderView extends LinearLayout {
    private TagFlowLayout tagsFlowLayout;
    private TextView contentView, projectView, locationView;
    private RelativeLayout locateGraphLayout;
    private OnLocateListener eventListener;
    private Context context;

    public PatrolDetailHeaderView(Context context) {
        this(context, null);
    }

    public PatrolDetailHeaderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatrolDetailHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setEventListener(OnLocateListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * If the inflater is null, nothing is inflated and every view field stays null.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null){
            layoutInflater.inflate(R.layout.header_patrol_detail, this);
            projectView = (TextView) findViewById(R.id.tv_patrol_project);
            tagsFlowLayout = (TagFlowLayout) findViewById(R.id.doc_tags_flowview);
            locationView = (TextView) findViewById(R.id.tv_patrol_location);
            contentView = (TextView) findViewById(R.id.tv_patrol_content);
            locateGraphLayout = (RelativeLayout) findViewById(R.id.rlyt_locate_graph);
            locateGraphLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventListener != null)
                        eventListener.onLocateClick();
                }
            });
        }
    }

    public void setData(PatrolEntity.RsPointVO pointVO){
        // A null point changes nothing, so the previously shown values stay on screen.
        if (pointVO != null){
            projectView.setText(pointVO.ppIdName);
            setTagsFlowLytData(pointVO.rsTasks);
            locationView.setText(PatrolTaskUtil.formatFloor(pointVO));
            contentView.setText(pointVO.remark);
        }
    }

    private void setTagsFlowLytData(final List<PatrolEntity.RsTaskBean> tasks) {
        // With no tasks the method returns before setting an adapter, so any tags shown earlier
        // are left as they were.
        if (tasks == null || tasks.isEmpty())
            return;
        final List<String> nameList = new ArrayList<>();
        List<String> idList = new ArrayList<>();
        // Tags are kept unique by mark id, and the first name seen for an id is used. Tasks with
        // ids A, B, A and names x, y, z give the tags x and y.
        for (int i = 0; i < tasks.size(); i++){
            String id = tasks.get(i).rsMarkId;
            if (!idList.contains(id)) {
                nameList.add(tasks.get(i).rsMarkName);
                idList.add(id);
            }
        }
        tagsFlowLayout.setAdapter(new TagAdapter<String>(nameList) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                // The tag is inflated with attachToRoot false so the flow layout can add the
                // returned view itself, while the parent still supplies layout parameters.
                TextView tv = (TextView) LayoutInflater.from(PatrolDetailHeaderView.this.context).inflate(R.layout.tag_patroldetail_content, tagsFlowLayout, false);
                tv.setText(s);
                return tv;
            }
        });
    }

    public String getLocationDesc() {
        // Returns an empty string when the location view was never found.
        return locationView == null ? "" : locationView.getText().toString();
    }

    public interface OnLocateListener {
        void onLocateClick();
    }

}
