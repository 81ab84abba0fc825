/*
 * Drives a RecyclerView tree of an organization: users, enterprises, sub-organizations,
 * departments, an all-members node, directly-under-department parents and a loading placeholder.
 * getItemViewType maps each node's payload to a layout, onCreateViewHolder inflates it, and the
 * overridden a(node, holder, position) fills in indentation, icon, name and expand arrow. An
 * optional empty view, set through setEmptyView or showErrorView, replaces the list with a single
 * row of type 4 when it has content and c_3 is empty. onBindViewHolder skips the base binding for
 * that row. removeNode and the overridden list mutators are synchronized on the adapter.
 */
package com.selroria.libfriend.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.libfriend.R;
import com.selroria.libfriend.jobparam.EpOrgDeptListEntity;
import com.selroria.libfriend.jobparam.EpUserEntity;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.multilevel.treelist.e;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OrganizationListAdapter extends e {

    /**
     * Return values of getEmptyMode. Only MODE_EMPTY changes the row count and view types.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_EMPTY = 1;

    public OrganizationListAdapter(RecyclerView recyclerView, Context context, List<com.multilevel.treelist.a_2> datas, int defaultExpandLevel) {
        super(recyclerView, context, datas, defaultExpandLevel);
    }

    @Override
    public void a(final com.multilevel.treelist.a_2 node, RecyclerView.ViewHolder holder, final int position) {
        // Type 4 is the empty-view row, whose holder is not an ItemViewHolder, so casting it would
        // fail.
        if ( holder.getItemViewType() != 4 ) {
            //非EmptyViewHolder
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            //背景
            holder.itemView.setBackgroundResource(node.i() ? R.drawable.common_list_item_selector : R.drawable.common_secondary_list_item_selector);

            //层级缩进
            itemHolder.contentLayout.setPadding(node.l() * DensityUtil.dp2px(b_3, 16.0F), 0, 0, 0);

            //文本
            itemHolder.nameText.setText(node.e());

            //头像
            ImageView headImage = itemHolder.headImage;
            // Users get keyword highlighting and a portrait. Other payloads get an icon chosen by
            // class.
            if (node.a instanceof EpUserEntity.EpUserBean) {
                //人员
                highlightText(itemHolder.nameText, node.e());

                EpUserEntity.EpUserBean epUserBean = (EpUserEntity.EpUserBean) (node.a);
                String url = "drawable://" + R.drawable.dyna_ph;

                // A missing portraitId, an empty one, or the literal text "null" all fall back to
                // the placeholder.
                if (epUserBean.portraitId != null && !epUserBean.portraitId.isEmpty() && !epUserBean.portraitId.equals("null")) {
                    ImageLoaderHelper.getInstance().setDefaultImageRes(R.drawable.dyna_ph);
                    ImageLoaderHelper.getInstance().displayImage(epUserBean.portraitId, headImage, imageOptions);
                } else {
                    ImageLoader.getInstance().displayImage(url, headImage, imageOptions);
                }
                
                // User rows never show an expand arrow.
                itemHolder.expandControl.setVisibility(View.INVISIBLE);

            } else {

                headImage.setVisibility(View.VISIBLE);
                if (node.a instanceof EpOrgDeptListEntity.EpOrgDeptBean) {
                    //组织

                    EpOrgDeptListEntity.EpOrgDeptBean orgDeptBean = (EpOrgDeptListEntity.EpOrgDeptBean) (node.a);
                    // Department rows append node.g().size() in parentheses, for example
                    // "Sales(3)".
                    if (orgDeptBean.type == EpOrgDeptListEntity.EpOrgDeptType.Ep ) {
                        headImage.setBackgroundResource(R.drawable.organizationlist_company);
                    } else if (orgDeptBean.type == EpOrgDeptListEntity.EpOrgDeptType.Org) {
                        headImage.setBackgroundResource(R.drawable.organizationlist_sub_company);

                    } else if (orgDeptBean.type == EpOrgDeptListEntity.EpOrgDeptType.Dep) {
                        headImage.setBackgroundResource(R.drawable.organizationlist_department);
                        itemHolder.nameText.setText(node.e() + "(" + node.g().size() + ")");
                    }

                } else if (node.a instanceof LoginEvent.CompanyInfo) {
                    //我的公司
                    headImage.setBackgroundResource(R.drawable.organizationlist_company);
                } else if (node.a instanceof EpOrgDeptListEntity.EpOrgDeptAllBean) {
                    headImage.setBackgroundResource(R.drawable.organizationlist_all_member);
                    itemHolder.nameText.setText(node.e() + "(" + node.g().size() + ")");
                } else if (node.a instanceof EpOrgDeptListEntity.DirectlyUnderDeptParentItem) {
                    headImage.setBackgroundResource(R.drawable.organizationlist_department);
                } else if (node.a instanceof EpOrgDeptListEntity.LoadingItemBean) {
                    // The loading placeholder's icon spins instead of showing a fixed image.
                    startRotateAnimation(headImage);
                }

                // The arrow is hidden when node.k() is true and node.i() is false. Otherwise
                // node.f() picks the up or down arrow.
                if (node.k() && !node.i()) {
                    //无子节点时不需显示展开/收起图标
                    itemHolder.expandControl.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder.expandControl.setVisibility(View.VISIBLE);
                    itemHolder.expandControl.setBackgroundResource(node.f() ? R.drawable.common_second_item_arrow_up_r : R.drawable.common_second_item_arrow_down_r);
                }

            }
            
            //item单击事件
            holder.itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured at bind time, so the click reports the node found at
                    // that index in c_3.
                    if (f != null)
                        f.onClick(c_3.get(position), position);
                }
            } );

        }
    }
    
    // 设置列表集合数据
    public void setData(List<com.multilevel.treelist.a_2> list, int expandLevel, String keyword) {
        // The keyword is stored before a(list, expandLevel) so that rows bound for the new list
        // use it.
        this.keyword = keyword;
        a(list, expandLevel);
    }
    
    public void setKeyword(String keyword) {
        // Does not notify the adapter, so the new keyword only shows on rows bound afterwards.
        this.keyword = keyword;
    }
    
    /**
     * Matches case-insensitively and colours only the first occurrence. For example, keyword "li"
     * in "Li Ming" finds index 0 in "li ming" and colours characters 0 to 2 of the original text.
     * A null or empty keyword sets plain text.
     */
    private void highlightText(TextView nameText, String sourceText) {
        if (keyword == null || keyword.isEmpty()) {
            nameText.setText(sourceText);
        } else {
            SpannableStringBuilder highlightString = new SpannableStringBuilder(sourceText);
            String sourceString = sourceText.toLowerCase();
            String searchString = keyword.toLowerCase();
            if (sourceString.contains(searchString)) {
                int start = sourceString.indexOf(searchString);
                int length = searchString.length();
                highlightString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF3F71")), start, start + length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            nameText.setText(highlightString);
        }
    }

    //从列表中删除指定的Node
    public synchronized void removeNode(com.multilevel.treelist.a_2 targetNode) {
        
        // A node not in c_3 gives -1 and nothing is removed.
        int position = c_3.indexOf(targetNode);
        if (position >= 0 ) {
            a(position);
        }
    }

    /**
     * Synchronized so it shares the adapter's lock with removeNode.
     */
    @Override
    public synchronized void a(List<com.multilevel.treelist.a_2> list) {
        super.a(list);
    }

    @Override
    public synchronized void b(com.multilevel.treelist.a_2 node) {
        super.b(node);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        // Types 1, 2 and 3 inflate the member, organization and loading layouts. Type 4 reuses the
        // single emptyView frame.
        if (viewType == 1) {
            view = d_3.inflate(R.layout.item_organizationlist_member, parent, false);
        } else if (viewType == 2) {
            view = d_3.inflate(R.layout.item_organizationlist_org, parent, false);
        } else if (viewType == 3) {
            view = d_3.inflate(R.layout.item_organizationlist_loading, parent, false);
        } else if (viewType == 4) {

            return new EmptyViewHolder(emptyView);

        }

        return new ItemViewHolder(view);


    }

    @Override
    public int getItemViewType(int position) {

        // Stays 1365 only in empty mode at positions other than 0.
        int type = 1365;

        if (getEmptyMode() == MODE_EMPTY ) {

            switch (position) {
                case 0:
                    type = 4;
                    break;
                default:
                    break;
            }

        } else {


            // Positions past the end of c_3 get the organization layout.
            if (position >= c_3.size()) {
                type = 2;
            } else {
                com.multilevel.treelist.a_2 node = c_3.get(position);
                Object bean = node.a;

                if (bean instanceof EpUserEntity.EpUserBean) {
                    type = 1;
                } else if (bean instanceof EpOrgDeptListEntity.LoadingItemBean) {
                    type = 3;
                } else {
                    type = 2;
                }
            }

        }   
        
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        
        // The empty row has nothing to bind from the tree, so the base binding is skipped.
        if (this.getItemViewType(position) != 4) {
            
            super.onBindViewHolder(holder, position);
            
        }
        
    }

    private void startRotateAnimation(ImageView imageView) {
        
        // Rotates a full turn about the view's centre, 1.2 s per turn. It restarts indefinitely
        // until the view's animation is replaced or cleared.
        RotateAnimation rotateAnimation=new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(1200);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
        
        imageView.startAnimation(rotateAnimation);
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout contentLayout;
        private ImageView headImage;
        private TextView nameText;
        private ImageView expandControl;

        private ItemViewHolder(View itemView) {
            super(itemView);
            
            contentLayout = (LinearLayout) itemView.findViewById(R.id.rlyt_organization_item);
            headImage = (ImageView) itemView.findViewById(R.id.iv_head);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            expandControl = (ImageView) itemView.findViewById(R.id.iv_expand_control);

        }
    }
    
    

    /**
     * Shows the placeholder portrait while loading and on failure.
     */
    private DisplayImageOptions imageOptions = ImageLoaderHelper.createDiskOptions(R.drawable.dyna_ph, R.drawable.dyna_ph);

    private String keyword;

    /**
     * Set true by the first non-null setEmptyView and never reset in this class.
     */
    private boolean emptyViewShown;
    private FrameLayout emptyView;

    private class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * The retry button is visible only when a listener is given, and tapping it calls
     * listener.a(). The inflated view then becomes the empty view.
     */
    public void showErrorView(int imageRes, String tip, c_2.b listener) {
        View view = LayoutInflater.from(b_3).inflate(R.layout.error_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.error_view_image);
        imageView.setImageResource(imageRes);
        TextView textView = (TextView) view.findViewById(R.id.error_view_text);
        textView.setText(tip);
        Button btn = (Button) view.findViewById(R.id.error_view_retry_btn);
        if (listener != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.a();
                }
            });
            btn .setVisibility(View.VISIBLE);
        }else{
            btn.setVisibility(View.INVISIBLE);
        }
        setEmptyView( view);
    }

    /**
     * A null argument drops the frame without notifying. The first non-null view creates a
     * FrameLayout wrapper sized from v's layout params, or MATCH_PARENT when v has none. Later
     * calls only swap the frame's child.
     */
    public void setEmptyView(View v) {
        if (v == null) {
            emptyView = null;
        } else {
            boolean handledEmpty = false;
            if (emptyView == null) {
                handledEmpty = true;
                emptyView = new FrameLayout( v.getContext());

                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
                
                ViewGroup.LayoutParams lp = v.getLayoutParams();

                if (lp != null) {
                    layoutParams.width = lp.width;
                    layoutParams.height = lp.height;
                }

                emptyView.setLayoutParams(layoutParams);
            }

            emptyView.removeAllViews();
            emptyView.addView(v);
            emptyViewShown = true;

            if (handledEmpty) {
                if(getEmptyMode() == MODE_EMPTY){
                    // Only the frame's creation inserts row 0, and only when the list is already
                    // empty. Later swaps reuse the row already shown.
                    notifyItemInserted(0);
                }
            }
        }
    }

    public int getEmptyMode() {
        // Empty mode needs a shown frame with a child and an empty c_3. For example, an error view
        // set while c_3 holds 5 nodes stays hidden until c_3 becomes empty.
        if (emptyView == null || emptyView.getChildCount() == 0 || !emptyViewShown) {
            return MODE_NORMAL;
        }
        if (c_3.size() == 0) {
            return MODE_EMPTY;
        }
        return MODE_NORMAL;

    }

    @Override
    public int getItemCount() {

        int emptyMode = getEmptyMode();

        // In empty mode the list shows exactly one row, the empty view, at position 0.
        if (emptyMode == MODE_EMPTY) {
            return 1;
        }

        return super.getItemCount();
    }
}
