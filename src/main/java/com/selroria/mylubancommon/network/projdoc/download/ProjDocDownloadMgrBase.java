/*
 * Tracks project-document downloads in memory and keeps them in step with a database that
 * subclasses supply through the abstract record methods. Each task id maps to one DownloadRecord,
 * and its vList holds every document whose download resolves to that id. Public calls (start,
 * restart, stop, cancel, delete) change the map and drive the download engine. Engine callbacks
 * (onApplyDownloadSuccess, onProgress, onSuccess, onFailed) update status and progress. Every
 * observer notification goes through publishDownloadEvent, which posts to a main-looper handler so
 * that handleMessage calls observers on the main thread. initDownloadDir must run before any path
 * is built, because every temp and destination path starts with downloadDir.
 */
package com.selroria.mylubancommon.network.projdoc.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.PROJ_DOC_STATUS;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.ProjDocAttr;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord.ProjDocDownloadItem;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the callback of its own main-thread handler and as the engine's download listener.
 * getDownloadRecord registers it with the job manager.
 */
public abstract class ProjDocDownloadMgrBase implements android.os.Handler.Callback, FileDownloader.DownloadListener {

	/**
	 * Filter codes for getFileDownloadList. ALL keeps every task not UNKNOW, RUNNING keeps
	 * downloading, failed and stopped tasks, and FINISH keeps only FILE_EXIST.
	 */
	public static final int STATE_DOWNLOAD_ALL = -1;
	public static final int STATE_DOWNLOAD_RUNNING = 0;
	public static final int STATE_DOWNLOAD_FINISH = 1;
	protected static String LOG_TAG = "ProjDocDownloadMgr";

	protected Handler mainThreadhandler;
	/**
	 * A copy-on-write list lets handleMessage iterate while an observer adds or removes itself
	 * inside a callback.
	 */
	protected List<IProjDocDownloadObserver> observers = new CopyOnWriteArrayList<IProjDocDownloadObserver>();
	/**
	 * One record can carry several documents, because rows with the same task id are grouped into
	 * its vList. The concurrent map lets deleteSameTask remove entries through its iterator, and
	 * lets other methods iterate while entries change.
	 */
	protected Map<String, DownloadRecord> mapDownload = new ConcurrentHashMap<String, DownloadRecord>();
	/**
	 * Holds the value given to initDownloadDir and is used as-is as the root of every path built
	 * by formatProjDocDir.
	 */
	protected String downloadDir;

	/**
	 * The only message code handleMessage accepts; any other message returns false.
	 */
	private static final int DOWNLOAD_OP = 1;

	/**
	 * Travels in a Bundle via putSerializable, which is why it implements Serializable. COUNT
	 * carries no taskId and makes handleMessage recompute the total.
	 */
	protected enum EVENT implements Serializable {
		START, PROGRESS, STOP, CANCLE, FAILD, SUCCESS, COUNT
	}

	protected ProjDocDownloadMgrBase() {
		// Binding to the main looper means observer callbacks run on the UI thread whichever
		// thread publishes the event.
		mainThreadhandler = new android.os.Handler(Looper.getMainLooper(), this);
	}

	/**
	 * 添加观察者对象
	 * 
	 * @param observer
	 */
	public void addObserver(IProjDocDownloadObserver observer) {
		// The contains check keeps a single registration per observer, so no observer receives
		// each event twice.
		if (!observers.contains(observer))
			observers.add(observer);
	}

	/**
	 * 移除观察者对象
	 * 
	 * @param observer
	 */
	public void removeObserver(IProjDocDownloadObserver observer) {
		if (observers.contains(observer))
			observers.remove(observer);
	}

	/**
	 * 移除所有观察者对象
	 *
	 */
	public void removeAllObservers(){
		observers.clear();
	}

	/**
	 * 初始化下载目录
	 * 
	 * @param userId
	 */
	public void initDownloadDir(String userId) {
		// Switching to a different value saves the current tasks first, with running jobs
		// cancelled and marked stopped. The first call, when the field is null, skips the save.
		// Values that differ only in case, such as "UserA" then "usera", also skip the save.
		if (this.downloadDir != null && (0 != this.downloadDir.compareToIgnoreCase(userId)))
			saveDownload(true);

		this.downloadDir = userId;
	}

	/**
	 * 恢复项目的下载记录
	 * 
	 * @param projId
	 */
	public void initDownloadRecord(long projId) {
		getDownloadRecord(projId, null);
	}

	/**
	 * 恢复项目的下载记录
	 * 
	 * @param deptId
	 */
	public void initDownloadRecordDept(String deptId) {
		getDownloadRecord(null, deptId);
	}

	/**
	 * 恢复项目的下载记录
	 * 
	 * @param projId
	 * @param deptId
	 */
	public void getDownloadRecord(Long projId, String deptId) {
		// With both keys null, nothing is loaded and the current map is left untouched.
		if (projId == null && deptId == null)
			return;

		// 从数据库读取记录，同一个文件存放在一个map中
		LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(this);

		// The map is rebuilt only from database rows, so in-memory task state not yet saved is
		// discarded here.
		mapDownload.clear();
		List<DocPoBase> downloadRecords = getDownloadRecordFromDB(projId, deptId);
		if (null != downloadRecords) {
			for (DocPoBase doc : downloadRecords) {
				// Rows whose derived id is null or empty are skipped and never appear as tasks.
				String taskId = formatTaskId(doc);
				if (null == taskId || taskId.isEmpty())
					continue;

				DownloadRecord task = null;
				// The first row for an id builds the record from that row's file data. Later rows
				// with the same id only append their document to the existing vList.
				if (!mapDownload.containsKey(taskId)) {
					task = new DownloadRecord();
					task.taskId = taskId;

					// Despite its name, this holds the full file name, such as "plan" + "." +
					// "pdf", and is used to rebuild the temp path.
					String fileExt = doc.getFileName() + "." + doc.getFileExt();
					task.tempFilePath = getTempDownloadFilePath(doc.getFileUUID(), fileExt);
					task.downloadProgress = doc.getDownloadProgress().intValue();
					task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.valueOf(doc.getFileStatus());
					// A row saved mid-download cannot still be running after a restore, so it
					// becomes STOP, which restartDownload accepts for resuming.
					if (task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING)
						task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP;

					FileKeyInfo fki = new FileKeyInfo();
					fki.fileUUID = doc.getFileUUID();
					fki.fileType = doc.getFileType();
					task.fileKeyInfo = fki;
					task.startTime = doc.getStartTime();
					mapDownload.put(taskId, task);
				} else {
					task = mapDownload.get(taskId);
				}

				// 转换
				ProjDocAttr attr = convert(doc, new ProjDocAttr());
				task.vList.add(attr);
			}
		}
	}

	/**
	 * 保存下载进度
	 */
	public void saveDownload(boolean cancleFirst) {
		if (mapDownload.isEmpty())
			return;

		// 取消正在下载任务
		for (DownloadRecord task : mapDownload.values()) {
			// With cancleFirst, running jobs are cancelled and marked stopped before writing.
			if (cancleFirst && task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
				DownloadManager.getInstance().cancel(new String[] { task.taskId });
				task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP;
			}
		}

		// Both modes write every record. Without cancelFirst, statuses are written exactly as they
		// are held in memory.
		saveDownloadRecrodToDB(mapDownload.values()); // 保存到数据库
	}

	/**
	 * 启动一个下载任务
	 * 
	 * @param downloadProjDocAttr
	 *            下载的文件信息
	 * @return 成功返回一个taskId，失败返回null
	 */
	public String startDownload(ProjDocAttr downloadProjDocAttr) {
		if (!FeaturePermission.getInstance().hasPermission("下载资料")) {
			FeaturePermission.getInstance().showNoPermissionDialog(AppContext.getContext(), "下载资料");
			return null;
		}

		// Looks the DocID up across all tasks. If its task is already downloading, that id is
		// returned and no second job is launched.
		ProjDocDownloadItem existedItem = getFileDownloadInfoByDocId(downloadProjDocAttr.DocID);
		// 有相同任务正在下载，返回taskId
		if (existedItem != null && existedItem.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
			return existedItem.taskId;
		}

		// 取文件名
		String fullPath;
		// A null name gives "". A name that already ends in the extension is kept, so "plan.pdf"
		// with "pdf" stays "plan.pdf". Otherwise the extension is appended, so "plan" with "pdf"
		// becomes "plan.pdf".
		String fileName = (downloadProjDocAttr.FileName == null ? ""
				: (downloadProjDocAttr.FileName.endsWith("." + downloadProjDocAttr.FileExt)) ? downloadProjDocAttr.FileName
						: downloadProjDocAttr.FileName + "." + downloadProjDocAttr.FileExt);
		fullPath = getTempDownloadFilePath(downloadProjDocAttr.FileUUID, fileName);

		FileKeyInfo fileInfo = new FileKeyInfo();
		fileInfo.fileUUID = downloadProjDocAttr.FileUUID;
		fileInfo.fileType = downloadProjDocAttr.fileType;
		// For the "0" UUID the job tag is the MD5 of the DocID, the same rule formatTaskId uses
		// for such rows. This gives each such document its own task id.
		boolean isUUID0 = fileInfo.fileUUID != null && (0 == fileInfo.fileUUID.compareTo("0"));

		// The size-check flag is passed through to startDownloadJob, which subclasses can
		// override.
		String taskId = startDownloadJob(fileInfo, fullPath, isUUID0 ? Md5Utils.md5(downloadProjDocAttr.DocID) : null,
				downloadProjDocAttr.onlyNotWifyCheckFileSize);

		if (null == taskId || taskId.isEmpty()) {
			android.widget.Toast.makeText(AppContext.getContext(), "启动下载任务失败啦", Toast.LENGTH_SHORT).show();
			return null;
		} else {
			// The engine can return an id that already has a record. The document is then attached
			// to that record instead of creating a new one.
			DownloadRecord task = mapDownload.get(taskId);
			if (task == null) {
				task = new DownloadRecord();
				task.taskId = taskId;
				task.tempFilePath = fullPath;
				task.downloadProgress = 0;
				task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING;
				task.fileKeyInfo = fileInfo;
				task.vList.add(downloadProjDocAttr);

				// 再次下载，删除之前同一文件下载任务
				deleteSameTask(downloadProjDocAttr.DocID);

				mapDownload.put(taskId, task);
				// 通知下载事件观察者
				publishDownloadEvent(taskId, EVENT.START, 0, null);
				publishDownloadEvent(null, EVENT.COUNT, 0, null);

			} else {
				// A stopped or failed record is reported as started, but its status is not changed
				// here. The next onProgress callback sets it to downloading.
				if (task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP
						|| task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD)
					publishDownloadEvent(taskId, EVENT.START, 0, null);

				// A null existedItem means this DocID is in no record, so it is appended.
				// Otherwise it is already present and adding it again would double-count it.
				if (existedItem == null) {
					task.vList.add(downloadProjDocAttr);

					// 通知下载事件观察者
					publishDownloadEvent(null, EVENT.COUNT, 0, null);
				}
			}

			// The start time is refreshed on both branches, whether the record is new or reused.
			task.updateStartTime();
		}

		return taskId;
	}

	/**
	 * 启动（已下载进度）下载任务
	 * 
	 * @param taskId
	 *            任务Id
	 * @return 任务Id不存在，返回false
	 */
	public boolean restartDownload(String taskId) {
		if (!FeaturePermission.getInstance().hasPermission("下载资料")) {
			FeaturePermission.getInstance().showNoPermissionDialog(AppContext.getContext(), "下载资料");
			return false;
		}

		DownloadRecord task = mapDownload.get(taskId);
		if (task == null)
			return false;

		// Only stopped or failed tasks are relaunched, reusing their id as the job tag. Tasks in
		// any other state return true unchanged, and the engine's returned id is ignored.
		if (task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP
				|| task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD) {
			startDownloadJob(task.fileKeyInfo, task.tempFilePath, task.taskId, true);

			task.updateStartTime();
			// The status becomes downloading at once, so a second restart call before the first
			// callback does not launch another job.
			task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING;

			// 通知下载事件观察者
			publishDownloadEvent(taskId, EVENT.START, Math.max(0, task.downloadProgress), null);
		}

		return true;
	}

	/**
	 * 停止下载此任务
	 *
	 * @param taskId
	 *            任务Id
	 */
	public void stopDownload(String taskId) {
		DownloadRecord task = mapDownload.get(taskId);
		if (task == null)
			return;

		// Only a running task is cancelled. Its status is set to STOP before saveDownload(false),
		// so the written row records STOP.
		if (task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
			DownloadManager.getInstance().cancel(new String[] { taskId });
			task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP;
			saveDownload(false);

			// 通知下载事件观察者
			publishDownloadEvent(taskId, EVENT.STOP, 0, null);
		}
	}

	/**
	 * 取消下载任务
	 * 
	 * @param taskId
	 *            任务Id
	 */
	public void cancleDownload(String taskId) {
		// Unlike deleteDownload, this drops the record from memory only. It does not call
		// deleteRecrodToDB, and later saves no longer include the task.
		DownloadRecord task = mapDownload.get(taskId);
		if (task == null)
			return;

		if (task != null && task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING)
			DownloadManager.getInstance().cancel(new String[] { taskId });

		mapDownload.remove(taskId);

		// 通知下载事件观察者
		publishDownloadEvent(taskId, EVENT.CANCLE, 0, null);
		publishDownloadEvent(null, EVENT.COUNT, 0, null);
	}

	/**
	 * 删除下载任务
	 * 
	 * @param taskId
	 *            任务Id
	 */
	public void deleteDownload(String taskId) {
		DownloadRecord task = mapDownload.get(taskId);
		if (task == null)
			return;

		if (task != null && task.fileStatus == DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING) {
			// The downloader flag is set before cancel so it is already in effect when the cancel
			// ends the job.
			FileDownloader downloader = DownloadManager.getInstance().getTask(taskId);
			if (downloader != null)
				downloader.setDeleteTempOnFail(true);

			DownloadManager.getInstance().cancel(new String[] { taskId });
		}

		// Database deletion is keyed by DocID, so every document grouped in the record is listed.
		List<String> deleteDocId = new ArrayList<String>();
		for (ProjDocAttr val : task.vList)
			deleteDocId.add(val.DocID);

		deleteRecrodToDB(deleteDocId);
		mapDownload.remove(taskId);

		// 通知下载事件观察者
		publishDownloadEvent(taskId, EVENT.CANCLE, 0, null);
		publishDownloadEvent(null, EVENT.COUNT, 0, null);
	}

	/**
	 * 根据文档Id获取下载任务信息
	 * 
	 * @param docId
	 *            文档Id
	 * @return 返回这个任务的信息对象，找不到则返回null。
	 */
	public ProjDocDownloadItem getFileDownloadInfoByDocId(String docId) {
		// Returns the first matching document, as a copy that snapshots the task's progress and
		// status rather than a live view.
		if (null == docId)
			return null;

		// 找相同任务
		for (DownloadRecord task : mapDownload.values()) {
			for (ProjDocAttr doc : task.vList) {
				if (doc.DocID.equals(docId)) {
					ProjDocDownloadItem item = new ProjDocDownloadItem();
					convert(task, doc, item);
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * 获取文件下载状态
	 * 
	 * @param fileUUID
	 *            文件Id
	 * @return 返回PROJ_DOC_STATUS
	 */
	public PROJ_DOC_STATUS getFileDownloadStatusByFileUUID(String fileUUID) {
		// 找相同任务
		for (DownloadRecord task : mapDownload.values()) {
			// Only the first record holding a document with this UUID is consulted. UNKNOW is
			// returned when none matches.
			for (ProjDocAttr doc : task.vList)
				if (doc.FileUUID.equals(fileUUID))
					return task.fileStatus;
		}
		return PROJ_DOC_STATUS.UNKNOW;
	}

	/**
	 * 获取下载文件列表
	 * 
	 * @param status
	 *            下载状态
	 * @return 返回ProjDocDownloadItem列表
	 */

	public List<DownloadRecord.ProjDocDownloadItem> getFileDownloadList(int status) {
		// A status other than the three STATE constants matches no task and yields an empty list.
		List<DownloadRecord> listTask = new ArrayList<DownloadRecord>();

		for (DownloadRecord task : mapDownload.values()) {
			PROJ_DOC_STATUS tmpStatus = task.fileStatus;
			if (status == STATE_DOWNLOAD_ALL) {
				if (tmpStatus != PROJ_DOC_STATUS.UNKNOW)
					listTask.add(task);

			} else if (status == STATE_DOWNLOAD_RUNNING) {
				if (tmpStatus == PROJ_DOC_STATUS.FILE_DOWNLOAD_ING
						|| tmpStatus == PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD
						|| tmpStatus == PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP)
					listTask.add(task);

			} else if (status == STATE_DOWNLOAD_FINISH) {
				if (tmpStatus == PROJ_DOC_STATUS.FILE_EXIST)
					listTask.add(task);
			}
		}

		List<ProjDocDownloadItem> listDoc = new ArrayList<ProjDocDownloadItem>();
		// Each document becomes its own item. A record holding three documents yields three items
		// that share one taskId, progress and status.
		for (DownloadRecord task : listTask) {
			for (ProjDocAttr doc : task.vList) {
				ProjDocDownloadItem item = new ProjDocDownloadItem();
				convert(task, doc, item);
				listDoc.add(item);
			}
		}

		// sort
		Collections.sort(listDoc, new Comparator<ProjDocDownloadItem>() {

			@Override
			public int compare(ProjDocDownloadItem lhs, ProjDocDownloadItem rhs) {
				// Newest completedTime first. Missing or unparseable times sort last.
				SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long timeL = Long.MIN_VALUE;
				long timeR = Long.MIN_VALUE;

				try {
					if (lhs.completedTime != null) {
						Date dateL = myFmt2.parse(lhs.completedTime);
						if (dateL != null)
							timeL = dateL.getTime();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					if (rhs.completedTime != null) {
						Date dateR = myFmt2.parse(rhs.completedTime);
						if (dateR != null)
							timeR = dateR.getTime();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Returns 1 when the left item is older, so newer items come first. For example, a
				// left time of 5 and a right time of 9 give 1, so the right item sorts ahead.
				return timeL < timeR ? 1 : (timeL > timeR ? -1 : 0);
			}
		});

		return listDoc;
	}

	/**
	 * 获取下载映射总个数
	 * 
	 * @return 返回个数
	 */
	public int getDownloadCount() {
		// Counts documents rather than records: records holding 2 and 3 documents give 5. This is
		// the figure that COUNT events report to observers.
		int count = 0;
		for (DownloadRecord task : mapDownload.values())
			count = count + task.vList.size();

		return count;
	}

	/**
	 * 格式化项目资料的目标目录，格式：downloadDir/subDir
	 * 
	 * @param subDir
	 *            子目录
	 * @return 返回全路径目录
	 */
	public String formatProjDocDir(String subDir) {
		// Only the last segment of subDir is used, so "a/b" yields downloadDir plus "b" and never
		// adds nested levels.
		return downloadDir + File.separator + lastPathSegment(subDir);
	}

	/**
	 * 格式化项目资料的目标路径，格式：downloadDir/subDir/fileName
	 * 
	 * @param subDir
	 *            子目录
	 * @return 返回全路径
	 */
	public String formatProjDocPath(String subDir, String fileName) {
		return formatProjDocDir(subDir) + File.separator + lastPathSegment(fileName);
	}

	/**
	 * Keeps the final name component from File.getName, so "../x" becomes "x". A bare "." or ".."
	 * becomes "" so the result cannot name the current or parent directory.
	 */
	private static String lastPathSegment(String name) {
		if (name == null)
			return null;
		String base = new File(name).getName();
		return (".".equals(base) || "..".equals(base)) ? "" : base;
	}

	@Override
	public void onApplyDownloadSuccess(String taskId, FileMetaInfo fileMetaInfo) {
		// Ids without a record are ignored. Otherwise the metadata is kept on the record and a
		// database row is inserted for it.
		DownloadRecord task = mapDownload.get(taskId);
		if (task != null) {
			task.fileMetaInfo = fileMetaInfo;
			insertDownloadRecordToDB(task, fileMetaInfo);
		}
	}

	@Override
	public void onProgress(String taskId, int downloadProgress) {
		DownloadRecord task = mapDownload.get(taskId);
		if (task != null) {
			// Every progress callback forces the downloading status, which is how a restarted or
			// re-reported task leaves STOP or FAILD.
			task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_ING;
			task.downloadProgress = downloadProgress;

			// 通知下载事件观察者
			publishDownloadEvent(taskId, EVENT.PROGRESS, downloadProgress, null);
		}
	}

	@Override
	public void onSuccess(String taskId, FileInfo fileInfo) {
		DownloadRecord task = mapDownload.get(taskId);
		if (task != null) {
			task.downloadProgress = 100;
			task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST;

			/* 下载同名文件，需要把文件拷贝到各自目录 */
			for (ProjDocAttr doc : task.vList) {
				// Each document's destination sits under its own UUID segment. Only destinations
				// that differ from the temp path are copied, so the document the temp path was
				// built for needs no copy.
				String dstPath = formatProjDocPath(doc.FileUUID, doc.FileName + "." + doc.FileExt);
				if (!task.tempFilePath.equals(dstPath))
					FileUtil.copyFile(task.tempFilePath, dstPath);
			}

			// 更新数据库记录
			updateDownloadRecordToDB(task);

			// 通知下载事件观察者
			publishDownloadEvent(taskId, EVENT.SUCCESS, 0, null);
			publishDownloadEvent(null, EVENT.COUNT, 0, null);
		}
	}

	@Override
	public void onFailed(String taskId, String msg) {
		DownloadRecord task = mapDownload.get(taskId);
		if (task != null) {
			// FAILD is set before the check, so for a user-cancelled non-Wi-Fi download
			// deleteDownload skips its cancel branch. That case removes the record and its rows
			// and publishes CANCLE and COUNT instead of FAILD.
			task.fileStatus = DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_FAILD;

			// 强制取消下载任务
			if (msg != null && 0 == msg.compareTo("Non Wify Network User Cancled Download")) {
				deleteDownload(taskId);
				return;
			}

			// 通知下载事件观察者
			publishDownloadEvent(taskId, EVENT.FAILD, 0, null);
		}
	}

	/**
	 * Nothing is done here; the stop, cancel and delete methods already update status and notify
	 * observers themselves.
	 */
	@Override
	public void onCancel(String taskId) {
	}

	/**
	 * Creates downloadDir with a single-level mkdir if it is missing, logging rather than throwing
	 * on error. The path is returned whether or not the directory exists.
	 */
	protected String getTempDownloadFilePath(String subPath, String fileName) {
		String dir = downloadDir;
		try {
			File f = new File(dir);
			if (!f.exists() || !f.isDirectory()) {
				f.mkdir();
			}
		} catch (Exception e) {
			Logger.log(LOG_TAG, Logger.getStackTraceString(e));
		}
		return formatProjDocPath(subPath, fileName);
	}

	/**
	 * Copies each persisted field of the row into attr and returns that same object so the call
	 * can be used inline.
	 */
	protected ProjDocAttr convert(DocPoBase doc, ProjDocAttr attr) {
		attr.DocID = doc.getDocID();
		attr.FileName = doc.getFileName();
		attr.FileExt = doc.getFileExt();
		attr.DocType = doc.getDocType();
		attr.ProjID = doc.getProjID();
		attr.enterpriseId = doc.getEnterpriseId();
		attr.FileUUID = doc.getFileUUID();
		attr.fileSize = doc.getFileSize();
		attr.UpdatePerson = doc.getUpdatePerson();
		attr.UpdateTime = doc.getUpdateTime();
		attr.RelateInfo = doc.getRelateInfo();
		attr.fileType = doc.getFileType();
		attr.setThumbnailUuid(doc.thumbnailUuid);
		attr.completedTime = doc.getCompletedTime();
		attr.weaveTime = doc.compileTime;
		attr.docTagList = doc.tags;
		attr.lastOpenTime = doc.lastOpenTime;
		attr.deptId = doc.deptId;
		return attr;
	}

	/**
	 * Merges per-document fields from attr with the task-level id, progress and status, so items
	 * from one record differ only in document fields.
	 */
	protected void convert(DownloadRecord task, ProjDocAttr attr, ProjDocDownloadItem item) {
		item.DocID = attr.DocID;
		item.FileName = attr.FileName;
		item.FileExt = attr.FileExt;
		item.DocType = attr.DocType;
		item.ProjID = attr.ProjID;
		item.enterpriseId = attr.enterpriseId;
		item.FileUUID = attr.FileUUID;
		item.fileSize = attr.fileSize;
		item.UpdatePerson = attr.UpdatePerson;
		item.UpdateTime = attr.UpdateTime;
		item.RelateInfo = attr.RelateInfo;
		item.fileType = attr.fileType;
		item.taskId = task.taskId;
		item.progress = task.downloadProgress;
		item.fileStatus = task.fileStatus;
		item.setThumbnailUuid(attr.getThumbnailUuid());
		item.completedTime = attr.completedTime;
		item.weaveTime = attr.weaveTime;
		item.docTagList = attr.docTagList;
		item.lastOpenTime = attr.lastOpenTime;
		item.deptId = attr.deptId;
	}

	/**
	 * A "0" UUID gives the MD5 of the DocID. Any other UUID is combined with the file MD5 by
	 * chooseJobTag. Rows that yield equal ids are grouped into one record by getDownloadRecord.
	 */
	protected String formatTaskId(DocPoBase doc) {
		String fileUUID = doc.getFileUUID();
		boolean isUUID0 = fileUUID != null && (0 == fileUUID.compareTo("0"));
		return isUUID0 ? Md5Utils.md5(doc.getDocID())
				: DownloadManager.chooseJobTag(fileUUID, doc.getFileMd5());
	}

	protected void publishDownloadEvent(String taskId, EVENT e, int progress, String msg) {
		// taskId is null for COUNT events. errmsg is read only by the FAILD branch of
		// handleMessage.
		Bundle data = new Bundle();
		data.putSerializable("event", e);
		data.putString("taskId", taskId);
		data.putInt("progress", progress);
		data.putString("errmsg", msg);

		Message m = new Message();
		m.what = DOWNLOAD_OP;
		m.setData(data);

		// Can be called from any thread. Messages are handled later on the main thread, in the
		// order they were posted.
		mainThreadhandler.sendMessage(m);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what != DOWNLOAD_OP || msg.getData() == null)
			return false;

		Bundle data = msg.getData();
		String taskId = data.getString("taskId");
		EVENT e = (EVENT) data.getSerializable("event");
		int progress = data.getInt("progress");
		String msgTip = data.getString("errmsg");

		// Events other than CANCLE and COUNT are dropped if their task has left the map before
		// handling, such as a queued PROGRESS after a delete. CANCLE is exempt because its task is
		// removed before it is published.
		if (e != EVENT.CANCLE && e != EVENT.COUNT && !mapDownload.containsKey(taskId)) {
			Logger.log(LOG_TAG, "invalid taskId");
			return false;
		}

		switch (e) {
		case START:
			for (IProjDocDownloadObserver observer : observers) {
				observer.OnStart(taskId);
			}
			break;

		case PROGRESS:
			for (IProjDocDownloadObserver observer : observers) {
				observer.onProgress(taskId, progress);
			}
			break;

		case STOP:
			for (IProjDocDownloadObserver observer : observers) {
				observer.OnStop(taskId);
			}
			break;

		case CANCLE:
			for (IProjDocDownloadObserver observer : observers) {
				observer.OnCancle(taskId);
			}
			break;

		case FAILD:
			for (IProjDocDownloadObserver observer : observers) {
				observer.onFailed(taskId, msgTip);
			}
			break;

		case SUCCESS:
			for (IProjDocDownloadObserver observer : observers) {
				observer.onSuccess(taskId);
			}
			break;

		case COUNT:
			// The count is computed when the message is handled, not when it was posted, so it
			// reflects every change made in between.
			int count = getDownloadCount();
			for (IProjDocDownloadObserver observer : observers) {
				observer.onDownloadCountChanged(count);
			}
			break;
		}
		return true;
	}

	/**
	 * Removes every record whose vList contains docId, together with the other documents grouped
	 * in those records.
	 */
	private void deleteSameTask(String docId) {
		// 找相同任务
		Iterator<Entry<String, DownloadRecord>> it = mapDownload.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, DownloadRecord> task = it.next();
			for (ProjDocAttr doc : task.getValue().vList) {
				if (doc.DocID.equals(docId)) {
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * The default ignores the size-check flag and delegates to the proxy. Subclasses can override
	 * it to use the flag.
	 */
	protected String startDownloadJob(FileKeyInfo fileInfo, String fullPath, String tag, boolean onlyNotWifyCheckFileSize) {
		return LbDownloadMgrProxy.startDownloadJob(fileInfo, fullPath, tag);
	}

	/**
	 * 插入下载记录
	 * 
	 * @param doc
	 *            下载记录
	 * @param fileMetaInfo
	 *            任务相关的元数据
	 */
	protected abstract void insertDownloadRecordToDB(DownloadRecord doc, FileMetaInfo fileMetaInfo);

	/**
	 * 更新下载记录
	 * 
	 * @param doc
	 *            下载记录
	 */
	protected abstract void updateDownloadRecordToDB(DownloadRecord doc);

	/**
	 * 保存下载记录
	 * 
	 * @param doc
	 *            下载记录
	 */
	protected abstract void saveDownloadRecrodToDB(Collection<DownloadRecord> doc);

	/**
	 * 删除下载记录
	 * 
	 * @param docId
	 *            下载文档ID
	 */
	protected abstract void deleteRecrodToDB(List<String> docId);

	/**
	 * 获取下载记录列表
	 * 
	 * @param projId
	 *            项目ID
	 * @param deptId
	 *            部门ID
	 */
	protected abstract List<DocPoBase> getDownloadRecordFromDB(Long projId, String deptId);
}
