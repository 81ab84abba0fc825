/*
 * Shows the document upload queue held by DocUploadMgr and keeps each row's status and progress in
 * step with the manager's callbacks. The fragment registers as an observer in onCreate and removes
 * itself in onDestroy. Callbacks find their row in uploadItems by taskId, by preTaskId, or by an
 * MD5 of a path plus an id or type, then update status, progress or time and redraw that row or
 * the whole list. Compression (the pre phase) and upload report progress on their own scales,
 * which are mapped into one bar. Edit mode, inherited from FileManageBaseFragment, lets rows be
 * checked for select-all and delete; delete cancels the checked uploads and reloads the list from
 * the manager.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadEntity;
import com.selroria.bimview4phone.network.projdoc.upload.DocUploadMgr;
import com.selroria.bimview4phone.network.projdoc.upload.IDocUploadObserver;
import com.selroria.bimview4phone.ui.adapter.DocUploadRecyclerAdapter;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Md5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UploadManageFragment extends FileManageBaseFragment implements
		IDocUploadObserver,
		DocUploadRecyclerAdapter.RetryClickListener {
	
	/**
	 * A local list filled from the manager. refreshList(true) reloads it, while the callbacks
	 * change its items in place and call refreshList(false) only to redraw.
	 */
	private List<DocUploadEntity.DocUploadItem> uploadItems = new ArrayList<>();
	private DocUploadRecyclerAdapter adapter;
	public static UploadManageFragment newInstance() {
        
        Bundle args = new Bundle();
        
        UploadManageFragment fragment = new UploadManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DocUploadMgr.getInstance().addObserver(this);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DocUploadMgr.getInstance().removeObserver(this);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_upload_manage, null);
		
		bindViews(view);
		
		initAdapter();
		return view;
	}
	
	private void bindViews(View view) {
		
		recyclerView = (RecyclerView) view.findViewById(R.id.rv_content);
		bottomBar = (LinearLayout) view.findViewById(R.id.include);
		leftButton = (TextView) view.findViewById(R.id.all_cancle_tv);
		rightButton = (TextView) view.findViewById(R.id.all_select_tv);
		deleteButton = (RelativeLayout) view.findViewById(R.id.delete_select);
		errorView = (LinearLayout) view.findViewById(R.id.view_empty);
		bindActionButtons();
		
	}

	protected void initAdapter() {
		adapter = new DocUploadRecyclerAdapter(R.layout.listitem_upload_manage, 
				uploadItems, getActivity(), this);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		// refreshList needs the adapter, so the first load from DocUploadMgr happens only after
		// the adapter is set.
		refreshList(true);
	}

	private List<DocUploadEntity.DocUploadItem> loadUploadList() {
		return DocUploadMgr.getInstance().getUploadList();
	}

	/**
	 * With refreshFromDB true, uploadItems is reloaded from DocUploadMgr first. In both cases the
	 * adapter receives the list again and notifyItemUnchecked is passed the row count. An empty
	 * list shows the empty hint and leaves edit mode.
	 */
	private void refreshList(boolean refreshFromDB) {
		if (refreshFromDB) {
			uploadItems.clear();
			uploadItems.addAll(loadUploadList());
		}
		adapter.a(uploadItems);
		List<DocUploadEntity.DocUploadItem> lists = adapter.g();
		notifyItemUnchecked(lists.size());
		if (adapter.g().isEmpty()) {
			showErrorView(true, "你的上传列表为空哦~", R.drawable.hint_content_empty);
			exitEditMode();
		} else {
			showErrorView(false, "", -1);
		}
	}

	/**
	 * Only rows in FAIL or COMPRESS_FAIL are retried. If the raw file or the thumbnail file is
	 * gone, the upload is cancelled and the row is dropped instead of restarted. Otherwise the
	 * manager restarts the upload and the row is shown as WAITING right away, without waiting for
	 * a callback.
	 */
	private void retryItem(DocUploadEntity.DocUploadItem item, int pos) {
		if (item.getUploadStatus()
				.intValue() == DocUploadEntity.DOC_UPLOAD_STATUS
				.FAIL.ordinal() || item.getUploadStatus()
				.intValue() == DocUploadEntity.DOC_UPLOAD_STATUS
				.COMPRESS_FAIL.ordinal()) {
			if (!FileUtil.fileExists(item.getRawFilePath()) || !FileUtil
					.fileExists(item.getThumbFilePath())) {
				Toast.makeText(getActivity(), "文件被删除！", Toast
						.LENGTH_SHORT).show();
				if (uploadItems.contains(item)) {
					DocUploadMgr.getInstance().cancelUpload(item);
					uploadItems.remove(item);
					refreshList(false);
				}
				return;
			}
			DocUploadMgr.getInstance().restartUpload(item);

			item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.WAITING.ordinal());
			adapter.b(pos, item);

		}
	}

	/**
	 * Rows are matched by an MD5 of the raw path plus the doc id. The taskId recorded here is what
	 * onProgress, onSuccess and onFail later match on. Rows marked FAIL are skipped, so a later
	 * row with the same key can still take the task.
	 */
	@Override
	public void onStart(String taskId, String fileKey, long fileSize, int
			progress) {
		for (DocUploadEntity.DocUploadItem item : uploadItems) {
			if (fileKey.equals(Md5Utils.md5(item.getRawFilePath() + item
					.getDocDataId()))) {
				if (item.getUploadStatus() == DocUploadEntity.DOC_UPLOAD_STATUS.FAIL
						.ordinal()) {
					continue;
				} else {
					item.taskId = taskId;
					item.fileSize = fileSize;
					// Starting progress is 90% of the reported progress, so 50 becomes 45.
					item.progress = (int) (progress * 0.90);
					item.optTime = System.currentTimeMillis();
					break;
				}

			}
		}
		// optTime has just changed, so the list is re-sorted and then redrawn without reloading.
		UploadRecordFragment.sortUploadItems(uploadItems);
		refreshList(false);
	}

	@Override
	public void onProgress(String taskId, int progress) {
		for (int i = 0; i < uploadItems.size(); i++) {
			DocUploadEntity.DocUploadItem item = uploadItems.get(i);
			if (taskId.equals(item.taskId)) {
				if (item.getUploadStatus() == DocUploadEntity.DOC_UPLOAD_STATUS.FAIL
						.ordinal()) {
					continue;
				} else {
					// Upload progress is scaled by 0.95, keeping the bar below full until
					// onSuccess sets 100; a reported 100 shows a random value from 95 to 99. For a
					// video thumbnail, 0.3x+70 moves the value into 70..98: a reported 60 becomes
					// 57, then 87.
					if (progress >= 100) {
						item.progress = new Random().nextInt(5)+95;
					} else {
						item.progress = (int) (progress * 0.95);
						if (item.getRawFileType()
								.intValue() == DocUploadEntity.DOC_TYPE.VIDEO_THUMB.ordinal()) {
							item.progress = (int) (item.progress * 0.3 + 70);
						}
					}

					item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.UPLOADING
							.ordinal());
					// only refresh items not above the first visible position
					if (i - ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() >= 0) {
						adapter.b(i, item);
					}

					break;
				}

			}
		}
	}

	/**
	 * Both the taskId and the doc id must match. The row is marked SUCCESS at 100 and redrawn, and
	 * the empty hint and the selection count are then recomputed from the adapter's data.
	 */
	@Override
	public void onSuccess(String taskId, String docId) {
		for (int i = 0; i < uploadItems.size(); i++ ) {
			DocUploadEntity.DocUploadItem item = uploadItems.get(i);
			if (taskId.equals(item.taskId)) {
				if (docId.equals(item.getDocDataId())) {
					if (item.getUploadStatus() == DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal()) {
						continue;
					} else {
						item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.SUCCESS
								.ordinal());
						item.progress = 100;
						adapter.b(i, item);
						adapter.b(i);
						break;
					}
				}
			}
		}
		if (adapter.g().isEmpty()) {
			showErrorView(true, "你的上传列表为空哦~", R.drawable.hint_content_empty);
		} else {
			showErrorView(false, "", -1);
		}
		List<DocUploadEntity.DocUploadItem> lists = adapter.g();
		notifyItemUnchecked(lists.size());
	}

	/**
	 * The failed row gets progress 0 and a fresh optTime, and the list is re-sorted and redrawn.
	 * The message is shown as a toast even when no row matched.
	 */
	@Override
	public void onFail(String taskId, String docId, String msg) {
		for (DocUploadEntity.DocUploadItem item : uploadItems) {
			if (taskId.equals(item.taskId)) {
				if (docId.equals(item.getDocDataId())) {
					item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS.FAIL.ordinal());
					item.progress = 0;
					item.optTime = System.currentTimeMillis();
					break;
				}
			}
		}
		UploadRecordFragment.sortUploadItems(uploadItems);
		refreshList(false);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Compression progress maps to 0..70 of the bar (a reported 50 becomes 35), which meets the 70
	 * floor that video-thumbnail uploads start from in onProgress.
	 */
	@Override
	public void onPreProgress(String tId, int progress) {
		for (int i = 0; i < uploadItems.size(); i++) {
			DocUploadEntity.DocUploadItem item = uploadItems.get(i);
			if (tId.equals(item.preTaskId)) {
				if (item.getUploadStatus()
						.intValue() == DocUploadEntity.DOC_UPLOAD_STATUS
						.FAIL.ordinal()) {
					continue;
				} else {
					item.progress = (int) (progress * 0.7);
					item.setUploadStatus(
							DocUploadEntity.DOC_UPLOAD_STATUS.COMPRESSING
									.ordinal());
					adapter.b(i, item);
					break;
				}
			}
		}
	}

	/**
	 * The end of compression changes nothing, so the row keeps its COMPRESSING status until a
	 * later callback updates it.
	 */
	@Override
	public void onPreSuccess(String tId, String docId) {
	}

	/**
	 * Compression tasks are matched by an MD5 of filePath plus raw file type, not by preTaskId.
	 */
	@Override
	public void onPreFail(String tId, String fileKey) {
		for (int i = 0; i < uploadItems.size(); i++) {
			DocUploadEntity.DocUploadItem item = uploadItems.get(i);
			if (fileKey.equals(
					Md5Utils.md5(item.filePath + item.getRawFileType()))
					) {
				if (item.getUploadStatus()
						.intValue() == DocUploadEntity.DOC_UPLOAD_STATUS
						.FAIL.ordinal()) {
					continue;
				} else {
					item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS
							.COMPRESS_FAIL.ordinal());
					item.progress = 0;
					adapter.b(i, item);
					break;
				}

			}
		}
	}

	/**
	 * Records preTaskId so onPreProgress can find the row. Unlike the other callbacks this loop
	 * does not break, so every non-failed row with the same key takes this task.
	 */
	@Override
	public void onPreOnstart(String tId, String fileKey) {
		for (int i = 0; i < uploadItems.size(); i++) {
			DocUploadEntity.DocUploadItem item = uploadItems.get(i);
			if (fileKey.equals(
					Md5Utils.md5(item.filePath + item.getRawFileType()))
					) {
				if (item.getUploadStatus()
						.intValue() == DocUploadEntity.DOC_UPLOAD_STATUS
						.FAIL.ordinal()) {
					continue;
				} else {
					item.setUploadStatus(DocUploadEntity.DOC_UPLOAD_STATUS
							.COMPRESSING.ordinal());
					item.preTaskId = tId;
					adapter.b(i, item);
				}

			}
		}
	}

	@Override
	public void onRetryClick(DocUploadEntity.DocUploadItem item, int pos) {
		retryItem(item, pos);
	}

	@Override
	protected int getSelectedCount() {
		return getCheckedItems().size();
	}

	/**
	 * Returns false outside edit mode. Null entries are ignored, so in edit mode an empty list
	 * counts as all selected.
	 */
	@Override
	protected boolean isAllSelected() {
		if (!editMode) {
			return false;
		}
		for (DocUploadEntity.DocUploadItem item : adapter.g()) {
			if (item == null) {
				continue;
			}
			if (!item.isCheck) {
				return false;
			}
		}
		return true;
	}

	/**
	 * In edit mode a tap toggles the row's check and redraws it before the base class handles the
	 * click.
	 */
	@Override
	protected void onItemClick(int position) {
		if (editMode) {
			DocUploadEntity.DocUploadItem uploadItem = adapter.g().get(position);
			uploadItem.isCheck = !uploadItem.isCheck;
			adapter.b(position, uploadItem);
		}
		super.onItemClick(position);
	}
	
	@Override
	protected void enterEditMode() {
		super.enterEditMode();
		adapter.setEditMode(true);
	}

	@Override
	public void exitEditMode() {
		adapter.setEditMode(false);
		super.exitEditMode();
	}

	/**
	 * Sets every row's check to isAll and hands the list back to the adapter before the base class
	 * updates its own select-all state.
	 */
	@Override
	public void onSelectAllToggled(boolean isAll) {
		List<DocUploadEntity.DocUploadItem> items = adapter.g();
		if (items != null && !items.isEmpty()) {
			for (DocUploadEntity.DocUploadItem item : items) {
				item.isCheck = isAll;
			}
			adapter.a(items);
		}
		super.onSelectAllToggled(isAll);
	}

	/**
	 * Each checked upload is cancelled in DocUploadMgr and the list is then reloaded from the
	 * manager. With nothing checked, the list is left as it is.
	 */
	@Override
	public void onDeleteClick() {
		super.onDeleteClick();
		List<DocUploadEntity.DocUploadItem> items = getCheckedItems();
		if (items != null && !items.isEmpty()) {
			for (DocUploadEntity.DocUploadItem item : items) {
				DocUploadMgr.getInstance().cancelUpload(item);
			}
			refreshList(true);
		}
	}
	
	/**
	 * Builds a new list of checked rows from the adapter's data on every call; getSelectedCount is
	 * the size of this list.
	 */
	public List<DocUploadEntity.DocUploadItem> getCheckedItems() {
		List<DocUploadEntity.DocUploadItem> res = new ArrayList<>();
		for (DocUploadEntity.DocUploadItem item : adapter.g()) {
			if (item.isCheck) {
				res.add(item);
			}
		}
		return res;
	}
}
