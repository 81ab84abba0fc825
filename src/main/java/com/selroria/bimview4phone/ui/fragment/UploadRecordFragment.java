/*
 * Shows and drives the upload record list for project documents, kept in sync with the
 * DocUploadMgr singleton. The fragment registers as an IDocUploadObserver in onCreate and
 * unregisters in onDestroy. Compression callbacks (onPre*) and upload callbacks (onStart,
 * onProgress, onSuccess, onFail) find the matching DocUploadItem, change its status and progress,
 * and redraw only that row or the whole list. sortUploadItems reorders the shared list in place,
 * and refreshStatus switches between the pending-count bar and the empty view. startUpload and
 * every callback use adapter and listView, so they need onCreateView to have run first.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.DocUploadEvent;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity.DOC_TYPE;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity.DOC_UPLOAD_STATUS;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity.DocData;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity.DocUploadInfo;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity.DocUploadItem;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadMgr;
import com.selroria.bimview4phone.network.projdoc.upload.IDocUploadObserver;
import com.selroria.bimview4phone.ui.adapter.DocUploadListAdapter;
import com.selroria.bimview4phone.ui.view.SlideListView;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.lubanmobile.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class UploadRecordFragment extends BaseFragment implements IDocUploadObserver{

    private DocUploadListAdapter adapter;
    private SlideListView listView;
    private TextView leftCountText;
    private LinearLayout cancelBar;
    private LinearLayout emptyView;

    private Button cancelButton;

    /**
     * Set to true by the first onSuccess call, matched or not, and never set back to false.
     */
    private boolean uploadDone;

    /**
     * setupViews replaces this list with the one from DocUploadMgr.getUploadList() and hands that
     * same object to the adapter. Because of that, every change elsewhere mutates the list in
     * place rather than assigning a new one.
     */
    private List<DocUploadItem> uploadItems = new ArrayList<>();
    private View topBar;

    /**
     * Called from onSuccess once the list has become empty after an upload succeeds.
     */
    public interface UploadsFinishedListener {
        void onAllUploadsFinished();
    }

    private UploadsFinishedListener uploadListener;

    public void setUploadListener(UploadsFinishedListener listener) {
        uploadListener = listener;
    }

    /**
     *  增加上传任务
     */
    public void startUpload(DocUploadEvent.MupLoadDocInfo mupLoadDocInfo){
        // Turns the event's document info and picture quality into a DocData, then stores it as a
        // Gson JSON string on a new DocUploadInfo together with the event's file paths.
        DocData docData = DocUploadEntity.makeDocDataByUploadDocInfo(mupLoadDocInfo.docUploadInfo, mupLoadDocInfo.picQuality);
        String docDataStr = new Gson().toJson(docData);
        DocUploadInfo docUploadInfo = new DocUploadEntity.DocUploadInfo();
        docUploadInfo.filePaths = mupLoadDocInfo.docLocationURL;
        docUploadInfo.docData = docDataStr;
        // The manager returns the newly created items, and a null result adds nothing. New items
        // are appended without sorting, so they sit at the end until the next sort.
        List<DocUploadItem> resultList = DocUploadMgr.getInstance().startUpload(docUploadInfo);
        if(resultList != null) {
            uploadItems.addAll(resultList);
        }
        adapter.notifyDataSetChanged();
        refreshStatus();
    }

    public boolean isUploadDone() {
        return uploadDone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the view exists, so a callback that arrives before
        // onCreateView would find adapter and listView unset.
        DocUploadMgr.getInstance().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_record, container, false);
        bindViews(view);
        setupViews();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DocUploadMgr.getInstance().removeObserver(this);
    }

    private void bindViews(View view) {
        topBar = view.findViewById(R.id.v_top);
        listView = (SlideListView) view.findViewById(R.id.lv_upload_record_list);
        cancelBar = (LinearLayout) view.findViewById(R.id.llyt_cancel_upload);
        cancelButton = (Button) view.findViewById(R.id.btn_upload_cancel);
        leftCountText = (TextView) view.findViewById(R.id.tv_upload_left);
        emptyView = (LinearLayout) view.findViewById(R.id.llyt_upload_empty);
    }

    private void setupViews() {
        // Replaces the list created at construction, so items added through startUpload before
        // this point are no longer referenced here.
        uploadItems = DocUploadMgr.getInstance().getUploadList();
        sortUploadItems(uploadItems);

        adapter = new DocUploadListAdapter(getActivity(), uploadItems);
        listView.setAdapter(adapter);

        adapter.setListener(new DocUploadListAdapter.UploadActionListener() {

            @Override
            public void onItemClick(int pos) {
                // Checks the bound because the position comes from the adapter and may be stale
                // after a removal. The item is cancelled in the manager before it is removed from
                // the local list.
                if (pos < uploadItems.size()) {
                    DocUploadItem item = uploadItems.get(pos);
                    DocUploadMgr.getInstance().cancelUpload(item);
                    uploadItems.remove(pos);
                    adapter.notifyDataSetChanged();
                    refreshStatus();
                }
            }

            @Override
            public boolean onContentTouch() {
                // Returning true consumes the touch when a slid-open row had to be closed, so that
                // tap only closes the row.
                if(listView.isSlideClosed()){
                    return false;
                }else{
                    listView.closeSlideItem();
                    return true;
                }
            }

            @Override
            public void onRetry(int pos) {
                listView.closeSlideItem();
                if(pos < uploadItems.size()){
                    DocUploadItem item = uploadItems.get(pos);
                    // Only items in FAIL status are retried. COMPRESS_FAIL and other statuses fall
                    // through with no change.
                    if(item.getUploadStatus() == DOC_UPLOAD_STATUS.FAIL.ordinal()){//上传失败
                        // Both branches require the thumbnail and the raw file to still exist
                        // before restarting. They differ only in the order of the two existence
                        // checks.
                        if(item.getRawFileType() == 2 || item.getRawFileType() == 5){
                            if (FileUtil.fileExists(item.getThumbFilePath()) && FileUtil.fileExists(item.getRawFilePath())) {
                                DocUploadMgr.getInstance().restartUpload(item);
                                item.setUploadStatus(DOC_UPLOAD_STATUS.WAITING.ordinal());
                                // Turns the list index into an index among the visible child
                                // views, for example item 12 with first visible 10 gives child 2,
                                // so only that row is rebound and no full notifyDataSetChanged is
                                // needed.
                                adapter.bindView(listView.getChildAt(uploadItems.indexOf(item) - listView.getFirstVisiblePosition()), uploadItems.indexOf(item));
                            }else{//如果错误原因是文件被删除
                                // A missing file cannot be retried, so the item is dropped locally
                                // and cancelled in the manager.
                                Toast.makeText(getActivity(), "文件被删除！", Toast.LENGTH_SHORT).show();
                                if(uploadItems.contains(item)){
                                    uploadItems.remove(item);
                                    adapter.notifyDataSetChanged();
                                    DocUploadMgr.getInstance().cancelUpload(item);
                                    refreshStatus();
                                }
                            }
                        }else{
                            if (FileUtil.fileExists(item.getRawFilePath()) && FileUtil.fileExists(item.getThumbFilePath())) {
                                DocUploadMgr.getInstance().restartUpload(item);
                                item.setUploadStatus(DOC_UPLOAD_STATUS.WAITING.ordinal());
                                adapter.bindView(listView.getChildAt(uploadItems.indexOf(item) - listView.getFirstVisiblePosition()), uploadItems.indexOf(item));
                            }else{//如果错误原因是文件被删除
                                Toast.makeText(getActivity(), "文件被删除！", Toast.LENGTH_SHORT).show();
                                if (uploadItems.contains(item)) {
                                    uploadItems.remove(item);
                                    adapter.notifyDataSetChanged();
                                    DocUploadMgr.getInstance().cancelUpload(item);
                                    refreshStatus();
                                }
                            }
                        }
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. Only the positive button cancels, the negative
                // button and a touch outside just close the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getResources().getString(R.string.prompt_title))
                        .setMessage("是否终止上传操作")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancels every task in the manager, then clears the local list so
                                // the empty view shows.
                                DocUploadMgr.getInstance().cancelAllUpload(true);
                                uploadItems.clear();
                                adapter.notifyDataSetChanged();
                                refreshStatus();
                            }
                        })
                        .setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
            }
        });
        refreshStatus();
    }

    /**
     * 上传开始
     * @param key 文件路径和文档属性组成的md5key
     * @param taskId key对应的任务id
     */
    @Override
    public void onStart(String taskId, String key, long fileTotalSize, int progress) {
        // Matches on the key md5(rawFilePath + docDataId) because the task id is not yet known
        // here. Every matching item that has not failed gets the task id that later callbacks use.
        DocUploadItem pItem;
        Iterator<DocUploadItem> iterator = uploadItems.iterator();
        while(iterator.hasNext()){
            pItem = iterator.next();
            if(key.equals(Md5Utils.md5(pItem.getRawFilePath() + pItem.getDocDataId()))
                    && pItem.getUploadStatus() != DOC_UPLOAD_STATUS.FAIL.ordinal()){
                pItem.taskId=taskId;
                pItem.fileSize = fileTotalSize;
                // Upload-start progress is scaled to 90%, for example 20 becomes 18.
                pItem.progress = (int) (progress * 0.9);//占比90%
                pItem.optTime = System.currentTimeMillis();
            }
        }
        // Each match gets a fresh optTime, so sorting moves it within its status group.
        sortUploadItems(uploadItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * 上传进度 用于update进度圈document对象上传状态
     */
    @Override
    public void onProgress(String taskId, int progress) {
        DocUploadItem pItem;
        Iterator<DocUploadItem> iterator = uploadItems.iterator();
        while(iterator.hasNext()){
            pItem = iterator.next();
            if(taskId.equals(pItem.taskId) && pItem.getUploadStatus() != DOC_UPLOAD_STATUS.FAIL.ordinal()){
                // A report of 100 or more shows 95 to 99, so the row reaches 100 only when
                // onSuccess sets it.
                if (progress >= 100) {//成功回调前不显示100
                    pItem.progress = 95 + new Random().nextInt(5);
                } else {
                    // Progress 40 becomes 38. For a VIDEO_THUMB item that value is mapped into 70
                    // to 98.5, for example 70 + 38 * 0.3 = 81.4, which is stored as 81 and
                    // continues on from compression's 0 to 70 range.
                    pItem.progress = (int) (progress * 0.95);//占比95%
                    if (pItem.getRawFileType() == DOC_TYPE.VIDEO_THUMB.ordinal()) {
                        pItem.progress = (int) (70 + pItem.progress * 0.3);//占比30%
                    }
                }
                // Any progress callback marks the item UPLOADING, including one that was WAITING
                // after a retry.
                pItem.setUploadStatus(DOC_UPLOAD_STATUS.UPLOADING.ordinal());
                adapter.bindView(listView.getChildAt(uploadItems.indexOf(pItem) - listView.getFirstVisiblePosition()), uploadItems.indexOf(pItem));
            }
        }
    }

    /**
     *  上传完成
     */
    @Override
    public void onSuccess(String taskId, String url) {
        DocUploadItem pItem = null;
        Iterator<DocUploadItem> iterator = uploadItems.iterator();
        while(iterator.hasNext()){
            pItem = iterator.next();
            // The url argument is compared with the item's docDataId, and the task id must also
            // match. Only the first match is handled because of the break.
            if(taskId.equals(pItem.taskId) && url.equals(pItem.getDocDataId()) && pItem.getUploadStatus() != DOC_UPLOAD_STATUS.FAIL.ordinal()){
                pItem.setUploadStatus(DOC_UPLOAD_STATUS.SUCCESS.ordinal());
                pItem.progress = 100;
                adapter.bindView(listView.getChildAt(uploadItems.indexOf(pItem) - listView.getFirstVisiblePosition()), uploadItems.indexOf(pItem));
                break;
            }
            // Clears the reference on each non-matching pass, so after the loop pItem is non-null
            // only when an item matched.
            pItem = null;
        }
        // The removal happens after the loop, because removing from the list while its iterator is
        // still in use would throw a ConcurrentModificationException.
        if(pItem != null){
            uploadItems.remove(pItem);
            adapter.notifyDataSetChanged();
            refreshStatus();
        }
        uploadDone = true;
        // The listener fires whenever the list is empty, even if no item matched this taskId.
        if (uploadItems.isEmpty() && uploadListener != null) {
            uploadListener.onAllUploadsFinished();
        }
    }

    /**
     * 上传失败 失败后弹出toast提示并且更新进度圈为可重试
     */
    @Override
    public void onFail(String taskId, String key, String error) {
        for(DocUploadItem pItem: uploadItems){
            // Here the key is matched against docDataId directly, not against an md5 as in
            // onStart.
            if(taskId.equals(pItem.taskId) && key.equals(pItem.getDocDataId())){
                pItem.setUploadStatus(DOC_UPLOAD_STATUS.FAIL.ordinal());
                pItem.progress = 0;
                pItem.optTime = System.currentTimeMillis();
            }
        }
        // A failed item gets the current optTime, and the sort moves it into the failure group at
        // the end.
        sortUploadItems(uploadItems);
        adapter.notifyDataSetChanged();
        Toast.makeText(getActivity(),error, Toast.LENGTH_SHORT).show();
    }

    /**
     * 开始压缩
     */
    @Override
    public void onPreOnstart(String preTaskId, String key) {
        DocUploadItem pItem;
        Iterator<DocUploadItem> iterator = uploadItems.iterator();
        while(iterator.hasNext()) {
            pItem = iterator.next();
            // The compression phase uses a different key, md5(filePath + rawFileType), and stores
            // preTaskId for onPreProgress to match on.
            if (key.equals(Md5Utils.md5(pItem.filePath + pItem.getRawFileType()))
                    && pItem.getUploadStatus() != DOC_UPLOAD_STATUS.FAIL.ordinal()) {
                pItem.setUploadStatus(DOC_UPLOAD_STATUS.COMPRESSING.ordinal());
                pItem.preTaskId = preTaskId;

                adapter.bindView(listView.getChildAt(uploadItems.indexOf(pItem) - listView.getFirstVisiblePosition()), uploadItems.indexOf(pItem));
            }
        }
    }

    /**
     * 压缩进度
     */
    @Override
    public void onPreProgress(String preTaskId, int percent) {
        for(DocUploadItem pItem: uploadItems){
            if(preTaskId.equals(pItem.preTaskId) && pItem.getUploadStatus() != DOC_UPLOAD_STATUS.FAIL.ordinal()) {
                // Compression covers 0 to 70 of the bar, for example 50 percent shows 35.
                pItem.progress = (int)(percent * 0.7);//占比70%

                pItem.setUploadStatus(DOC_UPLOAD_STATUS.COMPRESSING.ordinal());
                adapter.bindView(listView.getChildAt(uploadItems.indexOf(pItem) - listView.getFirstVisiblePosition()), uploadItems.indexOf(pItem));
            }
        }
    }

    /**
     * 压缩成功
     */
    @Override
    public void onPreSuccess(String preTaskId, String key) {

    }

    /**
     * 压缩失败
     */
    @Override
    public void onPreFail(String preTaskId, String key) {
        DocUploadItem pItem;
        Iterator<DocUploadItem> iterator = uploadItems.iterator();
        while(iterator.hasNext()) {
            pItem = iterator.next();
            // Uses the same key formula as onPreOnstart. The item gets COMPRESS_FAIL, which
            // onRetry does not handle.
            if (key.equals(Md5Utils.md5(pItem.filePath + pItem.getRawFileType()))
                    && pItem.getUploadStatus() != DOC_UPLOAD_STATUS.FAIL.ordinal()) {
                pItem.setUploadStatus(DOC_UPLOAD_STATUS.COMPRESS_FAIL.ordinal());
                pItem.progress = 0;
                adapter.bindView(listView.getChildAt(uploadItems.indexOf(pItem) - listView.getFirstVisiblePosition()), uploadItems.indexOf(pItem));
            }
        }
    }

    /**
     * 更新上传的信息
     */
    private void refreshStatus() {
        if (uploadItems.isEmpty()) {
            cancelBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            String text;
            // The count is capped at 99 and gets a "+" suffix above that.
            int size = uploadItems.size() > 99 ? 99 : uploadItems.size();
            text = "还有" + size + (uploadItems.size() > 99 ? "+" : "") + "份文件等待上传";
            leftCountText.setText(text);

            SpannableStringBuilder tempText = new SpannableStringBuilder(leftCountText.getText().toString());
            // The span starts after the 2-character "还有" prefix and ends before the 7-character
            // "份文件等待上传" suffix, so it colours only the count. For 5 items, "还有5份文件等待上传" has length
            // 10 and the span is 2..3. For 120 items, "还有99+份文件等待上传" has length 12 and the span
            // 2..5 covers "99+".
            tempText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_main_txt_select_color)), 2, leftCountText.length() - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            leftCountText.setText(tempText);

            cancelBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // Closes any slid-open row, because the row it belonged to may have moved or been removed.
        listView.closeSlideItem();
    }

    /**
     * 把上传开始的 上传中状态的 优先放在前面 上传失败或压缩失败的放在最后 再按时间排序
     */
    public static void sortUploadItems(List<DocUploadItem> items) {
        // Puts UPLOADING and COMPRESSING items first, then WAITING, then FAIL and COMPRESS_FAIL,
        // each group sorted by optTime. An item with any other status, such as SUCCESS, is dropped
        // from the list.
        if(items != null && !items.isEmpty()){
            List<DocUploadItem> tempList = new ArrayList<>();
            List<DocUploadItem> waitList = new ArrayList<>();
            List<DocUploadItem> failList = new ArrayList<>();
            for (DocUploadItem temp : items) {
                if(temp.getUploadStatus() == DOC_UPLOAD_STATUS.UPLOADING.ordinal()
                        ||temp.getUploadStatus() == DOC_UPLOAD_STATUS.COMPRESSING.ordinal()){
                    tempList.add(temp);
                }else if(temp.getUploadStatus() == DOC_UPLOAD_STATUS.WAITING.ordinal()){
                    waitList.add(temp);
                }else if(temp.getUploadStatus() == DOC_UPLOAD_STATUS.FAIL.ordinal()
                        || temp.getUploadStatus() == DOC_UPLOAD_STATUS.COMPRESS_FAIL.ordinal()){
                    failList.add(temp);
                }
            }
            sortByOptTime(tempList);
            sortByOptTime(waitList);
            sortByOptTime(failList);
            // Refills the caller's list object instead of returning a new one, so anyone holding
            // that reference, such as the adapter, sees the new order.
            items.clear();
            items.addAll(tempList);
            items.addAll(waitList);
            items.addAll(failList);
        }
    }

    /**
     * 按操作时间排序
     */
    public static void sortByOptTime(List<DocUploadItem> items){
        if(items != null && !items.isEmpty()) {
            // Sorts in ascending optTime order, so the oldest operation comes first.
            // Collections.sort is stable, so equal times keep their previous relative order.
            Collections.sort(items, new Comparator<DocUploadItem>() {
                @Override
                public int compare(DocUploadItem oLeft, DocUploadItem oRight) {
                    if (oLeft.optTime < oRight.optTime)
                        return -1;
                    if (oLeft.optTime > oRight.optTime)
                        return 1;
                    return 0;
                }
            });
        }
    }

}
