/*
 * Builds one pager page per PhotoInfo: a zoomable PhotoView plus a bottom-sheet detail panel with
 * a fading cover and a loading, error or content state. The photoInfos list is shared with the
 * activity, and each bind reads it afresh. Page views and sheet behaviors are kept by position, so
 * updatePhoto can rebind a live page and collapseSheet can close one later. currentPosition, set
 * only by updatePhoto, decides in getItemPosition which page survives notifyDataSetChanged. Long
 * presses and retry taps are passed out through the two listener interfaces.
 */
package com.selroria.libboss.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selroria.libboss.R;
import com.selroria.libboss.events.GetProgressPhotoInfoEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

public class PreviewPhotoDetailAdapter extends PagerAdapter {
    /**
     * Keyed by position. A later instantiateItem for the same position replaces the entry.
     */
    private SparseArray<BottomSheetBehavior> behaviors = new SparseArray<>();//存储每页的详情面板行为
    /**
     * updatePhoto reads a page view from here by position.
     */
    private SparseArray<View> itemViews = new SparseArray<>();//存放每一张图的视图
    private List<GetProgressPhotoInfoEvent.PhotoInfo> photoInfos;
    private Context context;
    private DisplayImageOptions displayOptions;
    private Point screenSize;//屏幕尺寸
    /**
     * Set only in updatePhoto and compared in getItemPosition.
     */
    private int currentPosition;//当前的位置
    private LongPressListener longPressListener;//长按事件监听
    private RetryListener retryListener;//重试事件监听

    //回调函数，进行监听
    public interface LongPressListener
    {
        void onLongPress(int position);
    }

    //重试接口函数
    public interface RetryListener
    {
        void onRetry(String progressId);
    }

    //传递监听回调函数
    public void setLongPressListener(LongPressListener longPressListener)
    {
        this.longPressListener = longPressListener;
    }

    public void setRetryListener(RetryListener retryListener)
    {
        this.retryListener = retryListener;
    }

    public PreviewPhotoDetailAdapter(List<GetProgressPhotoInfoEvent.PhotoInfo> photoInfos, Context context, Point screenSize)
    {
        this.photoInfos = photoInfos;
        this.context = context;
        displayOptions = ImageLoaderHelper.createDiskOptions(-1, -1);
        this.screenSize = screenSize;
    }

    @Override
    public int getCount()
    {
        return photoInfos.size();//图片数量
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        // instantiateItem returns the inflated view itself as the page object.
        return view == object;//判断两者是否相等
    }

    //获取当前的Item对象，即为图片及其相关
    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position)
    {
        View view = View.inflate(context, R.layout.item_photo_detail, null);//将视图填充进去
        // getItemPosition reads the position back from this tag as an Integer.
        view.setTag(position);//存放当前位置到tag
        itemViews.put(position, view);
        final View coverView = view.findViewById(R.id.cover);//遮罩层，随详情面板展开/收起渐变
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((LinearLayout) view.findViewById(R.id.llyt_coordinator_child));//协调器组件对象
        behaviors.put(position, behavior);

        // A tap on this view collapses the detail panel.
        view.findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)//点击收起详情面板
            {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                // The cover fades in over 50 ms when the panel expands and out when it collapses.
                // Intermediate states leave its alpha unchanged.
                if (newState == BottomSheetBehavior.STATE_EXPANDED)
                {
                    coverView.animate().alpha(1.0f).setDuration(50).start();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                {
                    coverView.animate().alpha(0.0f).setDuration(50).start();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {

            }
        });
        PhotoView imageView = (PhotoView) view.findViewById(R.id.image);
        imageView.setMaximumScale(20.0f);
        imageView.setRect(screenSize);

        // The view is added before binding, so it is in the container even if binding throws
        // later.
        container.addView(view);
        final GetProgressPhotoInfoEvent.PhotoInfo photoInfo = photoInfos.get(position);//根据位置确定当前的数据
        bindPhotoState(view, photoInfo);
        //进行缩略图加载
        if (!TextUtils.isEmpty(photoInfo.thumbUuid) && !TextUtils.isEmpty(photoInfo.attachmentId))
        {
            ImageLoaderHelper.getInstance().displayImage(photoInfo.thumbUuid, imageView, displayOptions);
        }
        //具体附件加载
        if (!TextUtils.isEmpty(photoInfo.attachmentId))
        {
            ImageLoaderHelper.getInstance().displayImage(photoInfo.attachmentId, imageView, displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    // Long press is enabled only after the full image loads, so a photo still
                    // loading cannot be offered for saving. Returning false leaves the event
                    // unconsumed.
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            if (longPressListener != null)
                            {
                                longPressListener.onLongPress(position);
                            }
                            return false;
                        }
                    });
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {

                }
            });
        } else {
            // With no attachmentId, a centered placeholder is shown in place of a photo.
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.default_myluban_white);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        container.removeView((View) object);//将视图删除
    }

    //当前页保持不变，其余页在刷新时重建
    @Override
    public int getItemPosition(@NonNull Object object)
    {
        // Example: after updatePhoto(3), the page tagged 3 returns POSITION_UNCHANGED and every
        // other page returns POSITION_NONE. ViewPager then destroys and re-instantiates those
        // pages, and each is rebound from photoInfos.
        return currentPosition == (Integer) ((View) object).getTag() ? POSITION_UNCHANGED : POSITION_NONE;
    }


    //绘制图片当中的一些文字说明
    private void bindPhotoState(View view, final GetProgressPhotoInfoEvent.PhotoInfo photoInfo)
    {
        final LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.content);//当前图片界面的布局
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);//显示的是正在加载当中
        final TextView messageView = (TextView) view.findViewById(R.id.message);//显示的错误信息

        // There are three states: an error message, loading (no location yet), or the detail
        // content.
        if (!TextUtils.isEmpty(photoInfo.errMsg))//如果返回的数据中提示有错误，那么显示错误信息与重新尝试
        {
            contentLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.VISIBLE);

            if (photoInfo.errCode == 1006)//该错误码不提供重试
            {
                messageView.setText("" + new StringBuilder().append(photoInfo.errMsg));
                messageView.setClickable(false);
            } else {
                // Every other error code appends a retry prompt and makes the message tappable.
                messageView.setText("" + new StringBuilder().append(photoInfo.errMsg).append("\n点我重试"));
                messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The spinner shows at once. The final state comes when the result arrives
                        // and updatePhoto rebinds this page.
                        progressBar.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.INVISIBLE);
                        if (retryListener != null)
                        {
                            retryListener.onRetry(photoInfo.progressId);
                        }
                    }
                });
            }
        } else if (TextUtils.isEmpty(photoInfo.location))
        {
            contentLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.INVISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.INVISIBLE);

            ((TextView) view.findViewById(R.id.tv_location)).setText(photoInfo.location);
            ((TextView) view.findViewById(R.id.tv_people_name)).setText("" + new StringBuilder().append(TextUtils.isEmpty(photoInfo.photoPeopleRealName) ? "" : photoInfo.photoPeopleRealName).append(TextUtils.isEmpty(photoInfo.photoPeople) ? "" : "(" + photoInfo.photoPeople + ")"));
            ((TextView) view.findViewById(R.id.tv_date)).setText(new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE).format(photoInfo.photoDate));
            ((TextView) view.findViewById(R.id.tv_key_node)).setText(photoInfo.nodeName);
            ((TextView) view.findViewById(R.id.tv_photo_describe)).setText(photoInfo.photoDesc);
        }
    }

    /**
     * The position must have been instantiated already, or itemViews has no view and binding
     * fails.
     */
    public void updatePhoto(int position, GetProgressPhotoInfoEvent.PhotoInfo photoInfo)
    {
        currentPosition = position;
        View view = itemViews.get(position);
        bindPhotoState(view, photoInfo);//绘制图片各个界面区域的图文
    }

    /**
     * The collapse runs on the main handler 500 ms later, after the page change settles. The
     * behavior is looked up again when it runs.
     */
    public void collapseSheet(final int position)
    {
        if (behaviors.get(position) != null)
        {
            AppContext.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    behaviors.get(position).setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }, 500);
        }
    }
}
