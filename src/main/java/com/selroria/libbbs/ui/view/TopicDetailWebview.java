/*
 * Renders a topic and its replies in a WebView by building Gson JSON and handing it to page
 * JavaScript functions. Actions from the page come back as intercepted URL loads: the decoded URL
 * carries "param=" followed by JSON whose optType selects the action. Likes and deletions run as
 * background jobs bound to a private EventBus made for each view. Their results return to the
 * onEventMainThread overloads, which update the page through JS and, after a deletion, set
 * AppState.needRefreshTopicList. discussList keeps the reply models loaded so far; loadReplyList
 * replaces it and loadMoreReplies appends to it, so image-preview actions can find a reply by its
 * id.
 */
package com.selroria.libbbs.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.selroria.libbbs.R;
import com.selroria.libbbs.job.DeleteCommentJob;
import com.selroria.libbbs.job.SetDiscussLikeJob;
import com.selroria.libbbs.jobparam.DeleteCommentEvent;
import com.selroria.libbbs.jobparam.GetTopicDetailEvent;
import com.selroria.libbbs.jobparam.SetDiscussLikeEvent;
import com.selroria.libbbs.photo.PhotoHelper;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.events.GetProjDocEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.MylubanWebView;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.FileTypeUtils;
import com.selroria.mylubancommon.util.ToastHelper;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class TopicDetailWebview extends MylubanWebView {

    /**
     * Taken from the activity stack when the view is built, and used as the context for dialogs,
     * toasts and photo previews.
     */
    private MyLubanBaseActivity activity;
    /**
     * Holds the URL most recently cut out by extractBaseUrl; the open-attachment action puts it
     * back in place of the placeholder.
     */
    private String baseUrl;
    /**
     * Private bus, not the default one. The like and delete jobs are given this bus, and the view
     * registers on it, so their results reach this view's onEventMainThread methods.
     */
    private EventBus eventBus;
    /**
     * Reply models in the order loaded, searched by the reply-image action (optType 5).
     */
    private List<GetTopicDetailEvent.BbsContentView> discussList;
    /**
     * Set by setContent and read by the topic-image action (optType 4); null until setContent
     * runs.
     */
    private GetTopicDetailEvent.BbsResultView topicDetail;
    private OnDeleteCommentListener deleteCommentListener;
    private OnClickMoreListener clickMoreListener;
    private OnLoadFinishListener loadFinishListener;
    private OnRetryClickListener retryListener;

    public TopicDetailWebview(Context context) {
        super(context);
        initWebView();
    }

    public TopicDetailWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public TopicDetailWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    public void setOnClickMoreListener(OnClickMoreListener clickMoreListener) {
        this.clickMoreListener = clickMoreListener;
    }

    public void setOnRetryClickListener(OnRetryClickListener retryListener) {
        this.retryListener = retryListener;
    }

    public void setOnDeleteCommentListener(OnDeleteCommentListener deleteCommentListener) {
        this.deleteCommentListener = deleteCommentListener;
    }

    public void loadUrlWithCallback(String url, OnLoadFinishListener loadFinishListener) {
        super.loadUrl(url);
        // The listener is stored after loadUrl returns. onPageFinished reads whichever listener is
        // current when it fires, so a later call replaces an earlier one.
        this.loadFinishListener = loadFinishListener;
    }

    public void setContent(GetTopicDetailEvent.BbsResultView topicDetail) {
        this.topicDetail = topicDetail;
        TopicBean topicBean = new TopicBean();
        GetTopicDetailEvent.BbsContentView topicContent = topicDetail.topicContent;
        topicBean.title = topicDetail.title;
        topicBean.content = topicContent.content;
        topicBean.addTime = DateUtils.formatTimeMillis(topicContent.addTime, false);
        topicBean.username = topicContent.user.username;
        topicBean.readCount = topicDetail.readCount;
        // The reply count is 0 when the detail carries no contents page.
        topicBean.numberOfElements = topicDetail.contents == null ? 0 : topicDetail.contents.totalElements;
        // With no attachments, topicBean.attachments stays null, and Gson leaves null fields out
        // of the JSON by default.
        if (topicDetail.topicContent.attachments != null && !topicDetail.topicContent.attachments.isEmpty()) {
            List<Attachment> list = new ArrayList<>();
            for (GetTopicDetailEvent.AttachmentView attachmentView : topicDetail.topicContent.attachments) {
                Attachment attachment = new Attachment();
                attachment.attachmentName = attachmentView.attachmentName;
                attachment.downloadUrl = attachmentView.downloadUrl;
                attachment.fileId = attachmentView.fileId;
                list.add(attachment);
            }
            topicBean.attachments = list;
        }
        String json = new Gson().toJson(topicBean);
        callJs("getTopic", json);
    }

    public void loadReplyList(final GetTopicDetailEvent.BbsResultView detail, ValueCallback<String> callback) {
        // A null or empty reply page leaves discussList unchanged and does not call the page
        // script.
        if (detail != null && detail.contents != null && detail.contents.content != null && !detail.contents.content.isEmpty()) {
            if (discussList == null) {
                discussList = new ArrayList<>();
            }
            // A first page replaces any replies cached from an earlier load.
            discussList.clear();
            discussList.addAll(detail.contents.content);
            List<DiscussBean> content = new ArrayList<>();
            for (GetTopicDetailEvent.BbsContentView contentView : detail.contents.content) {
                DiscussBean bean = new DiscussBean();
                bean.content = contentView.content;
                bean.approveCount = contentView.approveCount;
                bean.approved = contentView.approved;
                User user = new User();
                user.username = contentView.user.username;
                user.avatar = contentView.user.avatar;
                bean.user = user;
                // The reply's replayId becomes the id the page later sends back as cid for like,
                // delete and reply-image actions.
                bean.replayId = contentView.replayId;
                bean.addTime = contentView.addTime;
                // The page's admin flag is true only when canDelete equals 1.
                bean.admin = contentView.canDelete == 1;
                content.add(bean);
            }
            DiscussContentBean replyListBean = new DiscussContentBean();
            replyListBean.content = content;
            replyListBean.isLastPage = detail.contents.last;
            String json = new Gson().toJson(replyListBean);
            callJsWithCallback("getReplyList", json, callback);
        }
    }

    public void loadMoreReplies(final GetTopicDetailEvent.BbsResultView detail, ValueCallback<String> callback) {
        if (detail != null && detail.contents != null && detail.contents.content != null && !detail.contents.content.isEmpty()) {
            if (discussList == null) {
                discussList = new ArrayList<>();
            }
            // Appends instead of clearing, so the cache lines up with the list the page's
            // addReplyList builds on.
            discussList.addAll(detail.contents.content);
            List<DiscussBean> content = new ArrayList<>();
            for (GetTopicDetailEvent.BbsContentView contentView : detail.contents.content) {
                DiscussBean bean = new DiscussBean();
                bean.content = contentView.content;
                bean.approveCount = contentView.approveCount;
                bean.approved = contentView.approved;
                User user = new User();
                user.username = contentView.user.username;
                user.avatar = contentView.user.avatar;
                bean.user = user;
                bean.replayId = contentView.replayId;
                bean.addTime = contentView.addTime;
                bean.admin = contentView.canDelete == 1;
                content.add(bean);
            }
            DiscussContentBean replyListBean = new DiscussContentBean();
            replyListBean.content = content;
            replyListBean.isLastPage = detail.contents.last;
            String json = new Gson().toJson(replyListBean);
            callJsWithCallback("addReplyList", json, callback);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Unregistering after super.destroy stops late like or delete results from reaching a
        // destroyed view.
        eventBus.unregister(TopicDetailWebview.this);
    }

    private void initWebView() {
        activity = (MyLubanBaseActivity) AppContext.getActivityStack().getCurrentActivity();
        eventBus = EventBus.builder().build();
        eventBus.register(TopicDetailWebview.this);
        setWebViewClient(new MylubanWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL without "param=", or whose JSON fails to parse, gives null and is ignored.
                // An optType that matches no case is also ignored.
                final UrlParam param = (UrlParam) parseUrlParam(url, UrlParam.class);
                if (param != null) {
                    switch (param.optType) {
                        case 1:
                            setDiscussLike(param);
                            break;
                        case 2:
                            // The confirmation dialog is built in a posted runnable, outside the
                            // URL-loading callback.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("提示")
                                            .setMessage("是否删除该条评论？")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Deletion runs only after the positive button is
                                                    // pressed; cancelling or tapping outside the dialog
                                                    // does nothing.
                                                    deleteComment(param.cid);
                                                }
                                            })
                                            .setNegativeButton("取消", null).create();
                                    alertDialog.setCanceledOnTouchOutside(true);
                                    alertDialog.show();
                                }
                            });
                            break;
                        case 3:
                            if (!TextUtils.isEmpty(param.downloadUri)) {
                                param.downloadUri = param.downloadUri.replace("json_handle_replace", baseUrl);
                            }
                            openAttachment(param);
                            break;
                        case 4:
                            showTopicAttachments(topicDetail, param.photoIndex);
                            break;
                        case 5:
                            showReplyAttachments(discussList, param.cid, param.photoIndex);
                            break;
                        case 6:
                            if (clickMoreListener != null) {
                                clickMoreListener.OnClickMore();
                            }
                            break;
                    }
                }
                // Returning true for every URL, handled or not, keeps the WebView from navigating
                // away from the detail page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadFinishListener != null) {
                    loadFinishListener.onLoadFinish(url);
                }
            }
        });
    }

    /**
     * Only the first reply whose replayId equals cid is used. If no reply matches, nothing is
     * shown.
     */
    private void showReplyAttachments(List<GetTopicDetailEvent.BbsContentView> detail, int cid, int photoIndex) {
        if (detail == null || detail.isEmpty()) {
            return;
        }
        for (int i = 0; i < detail.size(); i++) {
            GetTopicDetailEvent.BbsContentView item = detail.get(i);
            if (item != null) {
                if (item.replayId == cid) {
                    List<GetTopicDetailEvent.AttachmentView> attachmentViews = PhotoHelper.extractImageUrls(item.content);
                    // photoIndex is applied to the filtered list, so it counts only the images
                    // left after emoji are removed.
                    attachmentViews = filterEmojiAttachments(attachmentViews);
                    PhotoHelper.previewAttachments(activity, attachmentViews, photoIndex);
                    break;
                }
            }
        }
    }

    private List<GetTopicDetailEvent.AttachmentView> filterEmojiAttachments(List<GetTopicDetailEvent.AttachmentView> attachmentViews) {
        List<GetTopicDetailEvent.AttachmentView> list = new ArrayList<>();
        if (attachmentViews != null && !attachmentViews.isEmpty()) {
            for (int i = 0; i < attachmentViews.size(); i++) {
                GetTopicDetailEvent.AttachmentView attachment = attachmentViews.get(i);
                // Null entries and entries with an empty downloadUrl are kept; only URLs
                // containing the emoji path are dropped. For example, [a.png,
                // ./static/img/emoji/x.png, null] becomes [a.png, null]. An empty or null input
                // gives an empty list, never null.
                if (attachment == null || TextUtils.isEmpty(attachment.downloadUrl)
                        || !attachment.downloadUrl.contains("./static/img/emoji/")) {
                    list.add(attachment);
                }
            }
        }
        return list;
    }

    private void showTopicAttachments(GetTopicDetailEvent.BbsResultView detail, int index) {
        if (detail != null && detail.topicContent != null) {
            // Unlike replies, topic images are not passed through filterEmojiAttachments.
            List<GetTopicDetailEvent.AttachmentView> attachmentViews = PhotoHelper.extractImageUrls(detail.topicContent.content);
            PhotoHelper.previewAttachments(activity, attachmentViews, index);
        }
    }

    private void setDiscussLike(UrlParam param) {
        SetDiscussLikeEvent.Arg arg = new SetDiscussLikeEvent.Arg();
        arg.replyId = param.cid;
        // The page's flag value is sent as the approve argument.
        arg.approve = param.flag;
        SetDiscussLikeJob job = new SetDiscussLikeJob(arg);
        job.setEventBus(eventBus);
        AppContext.getJobManager().addJobInBackground(job);
    }

    public void onEventMainThread(SetDiscussLikeEvent setDiscussLikeEvent) {
        if (setDiscussLikeEvent.isSucc) {
            // On success the page receives {"id":replyId,"count":replyLikeCount} through doPraise.
            // On failure, only a toast is shown.
            DiscussLikeParam param = new DiscussLikeParam();
            param.id = setDiscussLikeEvent.replyId;
            param.count = setDiscussLikeEvent.replyLikeCount;
            String paramJson = new Gson().toJson(param);
            callJs("doPraise", paramJson);
        } else {
            ToastHelper.show(activity, setDiscussLikeEvent.getErrMsg());
        }
    }

    private void deleteComment(int cid) {
        DeleteCommentJob job = new DeleteCommentJob(cid);
        job.setEventBus(eventBus);
        AppContext.getJobManager().addJobInBackground(job);
    }

    /**
     * cid is an int, so the hand-built {"id":cid} JSON needs no escaping. needRefreshTopicList makes
     * TopicListFragment reload when it resumes.
     */
    public void onEventMainThread(DeleteCommentEvent deleteCommentEvent) {
        if (deleteCommentEvent.isSucc) {
            callJs("delRepay", "{\"id\":" + deleteCommentEvent.cid + "}");
            AppState.getInstance().needRefreshTopicList = true;
            if (deleteCommentListener != null) {
                deleteCommentListener.onSuccess(deleteCommentEvent.cid);
            }
        } else {
            ToastHelper.show(activity, deleteCommentEvent.getErrMsg());
        }
    }

    private void openAttachment(UrlParam param) {
        // Image extensions open the in-app photo preview. Any other file goes to the BIM service's
        // document viewer, and nothing happens when no such service is registered.
        final String extension = FileUtil.getFileExtension(param.fileName);
        if (FileTypeUtils.isImage(extension)) {
            PhotoHelper.previewPhoto(activity, param.fileId, param.downloadUri, param.fileName, 0);
        } else {
            IBimService bimService = ServiceLocator.getBimService();
            if (bimService != null) {
                GetProjDocEvent.DocInfo docInfo = new GetProjDocEvent.DocInfo();
                docInfo.fileuuid = param.fileId;
                docInfo.filename = param.fileName;
                bimService.openDocument(docInfo);
            }
        }
    }

    private Object parseUrlParam(String url, Class clazz) {
        Object result = null;
        String decode = null;
        try {
            // Decoding comes first, so the "param=" marker and the JSON after it are found in
            // plain text.
            decode = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (decode.contains("param=")) {
            String param = decode.split("param=")[1];
            param = extractBaseUrl(param);
            try {
                Gson gson = new Gson();
                result = gson.fromJson(param, clazz);
            } catch (Exception e) {
                // A parse failure is logged and null is returned, so shouldOverrideUrlLoading
                // ignores the URL.
                Logger.log("TopicDetailWebview", e.toString());
            }
        }
        return result;
    }

    @Override
    public void showErrorView(String err) {
        // The error view is inflated and added only once; later calls leave it in place. The
        // parent must be a RelativeLayout for the cast in the addView call.
        if (errorView == null) {
            errorView = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh_error_view, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            errorView.setLayoutParams(params);
            ImageView imageView = (ImageView) errorView.findViewById(R.id.error_view_image);
            imageView.setImageResource(R.drawable.hint_net_error);
            Button retry = (Button) errorView.findViewById(R.id.error_view_retry_btn);
            retry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button does nothing on its own; any reload is left to the retry
                    // listener.
                    if (retryListener != null) {
                        retryListener.onRetryClick();
                    }
                }
            });
            ((RelativeLayout) getParent()).addView(errorView);
        }
    }

    private String extractBaseUrl(String param) {
        if (param.contains("downloadUri") && param.contains("http://")) {
            baseUrl = param.substring(param.indexOf("http://"),
                    param.indexOf("fileId") - 2);
            param = param.replace(baseUrl, "json_handle_replace");
        }
        return param;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int scrollLocation = getScrollY();
        // When the page is scrolled below its top, the grandparent is told not to intercept, so
        // the drag scrolls the page. At the top, interception is left to the grandparent. This
        // needs at least two levels of parent views.
        final boolean isWebviewTop = (scrollLocation <= 0);
        if (!isWebviewTop) {
            getParent().getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnClickMoreListener {
        void OnClickMore();
    }

    public interface OnDeleteCommentListener {
        void onSuccess(int cid);
    }

    public interface OnRetryClickListener {
        void onRetryClick();
    }

    public interface OnLoadFinishListener {
        void onLoadFinish(String url);
    }

    /**
     * Gson writes fields under their own names, so the field names here are the JSON keys the page
     * script reads; renaming them changes the JSON.
     */
    private static class DiscussLikeParam {
        public int id;
        public int count;
    }

    /**
     * Filled by Gson from the page's JSON; missing int fields stay 0, and optType 0 matches no
     * action.
     */
    private static class UrlParam {
        int optType;
        int cid;
        int flag;
        String downloadUri;
        String fileId;
        String fileName;
        int photoIndex;

        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(optType).append(" ")
                    .append(cid).append(" ")
                    .append(flag).append(" ")
                    .append(downloadUri).append(" ")
                    .append(fileId).append(" ")
                    .append(fileName);
            return builder.toString();
        }
    }

    /**
     * Sent to getReplyList and addReplyList; isLastPage copies the contents page's last flag.
     */
    private static class DiscussContentBean {
        public List<DiscussBean> content;
        public boolean isLastPage;
    }

    private static class DiscussBean {
        public String content;
        public User user;
        public int approveCount;
        public int replayId;
        public long addTime;
        public boolean approved;
        public boolean admin;
    }

    private static class User {
        public String username;
        public String avatar;
    }

    /**
     * Sent to getTopic; addTime is already formatted text here, while replies send their addTime
     * as a raw long.
     */
    private static class TopicBean {
        public String content;
        public String addTime;
        public String title;
        public String username;
        public List<Attachment> attachments;
        public int numberOfElements;
        public int readCount;
    }

    private static class Attachment {
        public String attachmentName;
        public String downloadUrl;
        public String fileId;
    }
}
