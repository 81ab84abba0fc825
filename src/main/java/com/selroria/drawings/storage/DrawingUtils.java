/*
 * Provides static helpers for the drawing list screens. They convert DwgInfo and PdfDrawingEntity
 * objects into ProjDocAttr records, and filter or wrap list items by group or scope. They also
 * open a DWG in DwgOpenUploadActivity after logging the action, and query the local download table
 * for the three most recently opened DWG or PDF files. Finally, they parse hex colour strings. A
 * JoinPoint static part is built once in the static initializer, and logOperation uses it to
 * create the join point handed to OperationLogger.
 */
package com.selroria.drawings.storage;

import android.app.Activity;
import android.text.TextUtils;

import com.chad.library.a.a.c.c;
import com.selroria.drawings.jobparam.GetDwgFileListEvent;
import com.selroria.drawings.jobparam.PdfDrawingEvent;
import com.selroria.drawings.log.OperationLogger;
import com.selroria.drawings.ui.activity.DwgOpenUploadActivity;
import com.selroria.drawings.ui.adapter.DwgFileAdapter;
import com.selroria.drawings.ui.adapter.DwgListAdapter2;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.util.DateUtils;
import com.selroria.mylubancommon.util.ProjDocUtils;

import de.greenrobot.dao.query.QueryBuilder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DrawingUtils {

	// collectOpenDWGLog 的连接点静态信息，供日志切面使用
	private static JoinPoint.StaticPart collectLogJoinPoint = null;

	static {
		initJoinPoint();
	}

	private static void initJoinPoint() {
		Factory factory = new Factory("DrawingTool.java", DrawingUtils.class);
		// The static part describes a method-execution of collectOpenDWGLog(String) on another
		// class. It is only carried along, since logFunctionCall never reads its JoinPoint.
		collectLogJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("a", "collectOpenDWGLog", "com.selroria.drawings.tools.DrawingTool", "java.lang.String", "function", "", "void"), 251);
	}


	/**
	 * 构建 dwg属性参数对象
	 */
	public static DownloadRecord.ProjDocAttr toDwgAttr(GetDwgFileListEvent.DwgInfo dwgInfo) {
		DownloadRecord.ProjDocAttr projDoc = new DownloadRecord.ProjDocAttr();
		projDoc.DocID = dwgInfo.docId;
		// A docType of -1 leaves DocType at its default, instead of copying -1.
		if (dwgInfo.docType != -1) projDoc.DocType = dwgInfo.docType;
		projDoc.FileExt = dwgInfo.extension;
		// The extension is stripped only when FileUtil detects one; otherwise the name is kept
		// whole.
		if (FileUtil.getFileExtension(dwgInfo.fileName) != null) {
			projDoc.FileName = FileUtil.getFileNameWithoutExtension(dwgInfo.fileName);
		} else {
			projDoc.FileName = dwgInfo.fileName;
		}
		projDoc.fileSize = dwgInfo.fileSize;
		projDoc.weaveTime = DateUtils.formatTimeMillis(dwgInfo.weaveTimeMills, true);
		projDoc.FileUUID = dwgInfo.fileUUID;
		// A non-empty serverUuid overrides the local fileUUID set just above.
		if (!TextUtils.isEmpty(dwgInfo.serverUuid)) projDoc.FileUUID = dwgInfo.serverUuid;
		projDoc.enterpriseId = dwgInfo.enterpriseId;
		projDoc.RelateInfo = dwgInfo.relType;
		projDoc.ProjID = (long) dwgInfo.ppId;
		projDoc.UpdatePerson = dwgInfo.modifyUser;
		projDoc.UpdateTime = DateUtils.formatTimeMillis(dwgInfo.modifyTimeMills, true);
		projDoc.fileType = dwgInfo.fileType;
		// Only positive open times are copied, so 0 or negative values leave the field at its
		// default.
		if (dwgInfo.lastOpenTime > 0) projDoc.lastOpenTime = dwgInfo.lastOpenTime;
		// The department comes from the current BranchCache config, not from dwgInfo.
		projDoc.deptId = BranchCache.getInstance().getConfig().id;
		return projDoc;
	}

	/**
	 * 构建 pdf属性参数对象
	 */
	public static DownloadRecord.ProjDocAttr toPdfAttr(PdfDrawingEvent.PdfDrawingEntity pdfDrawingEntity) {
		DownloadRecord.ProjDocAttr projDoc = new DownloadRecord.ProjDocAttr();
		// A null pdfId stays null, and any other id becomes its decimal string.
		projDoc.DocID = pdfDrawingEntity.pdfId == null ? null : pdfDrawingEntity.pdfId + "";
		// PDFs always get DocType 2 and fileType 2, and FileExt is fixed to lowercase "pdf".
		projDoc.DocType = 2L;
		projDoc.FileExt = "pdf";
		if (FileUtil.getFileExtension(pdfDrawingEntity.pdfName) != null) {
			projDoc.FileName = FileUtil.getFileNameWithoutExtension(pdfDrawingEntity.pdfName);
		} else {
			projDoc.FileName = pdfDrawingEntity.pdfName;
		}
		projDoc.fileSize = pdfDrawingEntity.pdfSize;
		// weaveTime is stamped with the current time, not with a value from the entity.
		projDoc.weaveTime = DateUtils.formatTimeMillis(new Date().getTime(), true);
		projDoc.FileUUID = pdfDrawingEntity.pdfKey;
		projDoc.ProjID = (long) pdfDrawingEntity.ppid;
		projDoc.UpdatePerson = pdfDrawingEntity.modifyUser;
		projDoc.UpdateTime = DateUtils.formatTimeMillis(pdfDrawingEntity.modifyTime, true);
		projDoc.fileType = 2;
		if (pdfDrawingEntity.lastOpenTime > 0) projDoc.lastOpenTime = pdfDrawingEntity.lastOpenTime;
		projDoc.deptId = BranchCache.getInstance().getConfig().id;
		return projDoc;
	}

	/**
	 * 从列表项中取出分组为 groupId 的 dwgInfo
	 */
	public static List<GetDwgFileListEvent.DwgInfo> extractDwgInfos(List<c> data, int groupId) {
		List<GetDwgFileListEvent.DwgInfo> docList = new ArrayList<>();
		for (c multiItemEntity : data) {
			// Only items of type 2 are considered, and each one is cast to DwgItem. A type-2 item
			// of any other class would throw ClassCastException. Unlike extractPdfEntities, a null
			// data list is not guarded here.
			if (multiItemEntity.getItemType() == 2) {
				DwgListAdapter2.DwgItem item = (DwgListAdapter2.DwgItem) multiItemEntity;
				if (item.groupId == groupId) {
					docList.add(item.dwgInfo);
				}
			}
		}
		return docList;
	}

	public static List<PdfDrawingEvent.PdfDrawingEntity> extractPdfEntities(List<c> data, int scope) {
		List<PdfDrawingEvent.PdfDrawingEntity> docList = new ArrayList<>();
		// A null or empty input returns a new empty list rather than null.
		if (data == null || data.isEmpty()) return docList;
		for (c multiItemEntity : data) {
			if (multiItemEntity.getItemType() == 2) {
				DwgFileAdapter.DocItem item = (DwgFileAdapter.DocItem) multiItemEntity;
				if (item.scope == scope) {
					docList.add(item.entity);
				}
			}
		}
		return docList;
	}

	/**
	 * 打开dwg
	 */
	public static void openDwg(final Activity ac, GetDwgFileListEvent.DwgInfo dwgInfo) {

		// The open is logged before the path is resolved, so it is recorded even if the launch
		// later fails.
		logOperation(ProjectLogService.OperationType.OPEN_DWG_DRAWING.getLabel());

		String docName = dwgInfo.fileName;
		// The extension is appended when the name lacks it. endsWith is case-sensitive, so with
		// extension "dwg", "plan" becomes "plan.dwg" but "plan.DWG" becomes "plan.DWG.dwg". A null
		// name becomes "" so the path can still be built.
		if (docName == null) {
			docName = "";
		} else if (!docName.endsWith("." + dwgInfo.extension)) {
			docName += "." + dwgInfo.extension;
		}

		String fileName = ProjDocUtils.getDocFilePath(dwgInfo.fileUUID, docName);

		// If the resolved path is missing, one alternate is tried: strip the extension if ".ext"
		// appears anywhere in the path, or append it otherwise. The alternate is not checked for
		// existence.
		if (!FileUtil.fileExists(fileName)) {
			if (fileName.contains("." + dwgInfo.extension)) {
				fileName = FileUtil.getFileNameWithoutExtension(fileName);
			} else {
				fileName += "." + dwgInfo.extension;
			}
		}

		DwgFile dwgFile = new DwgFile();
		dwgFile.filePath = fileName;
		dwgFile.docId = dwgInfo.docId;
		// docName keeps the raw fileName, not the extension-adjusted name used for the path.
		dwgFile.docName = dwgInfo.fileName;
		dwgFile.md5 = dwgInfo.fileMD5;
		dwgFile.ppid = dwgInfo.ppId;
		DwgOpenUploadActivity.launch(ac, dwgFile, true);
	}

	/**
	 * 将 dwgInfo 包装为列表项并设置分组
	 */
	public static List<DwgListAdapter2.DwgItem> wrapDwgItems(List<GetDwgFileListEvent.DwgInfo> infos, int groupId) {
		List<DwgListAdapter2.DwgItem> dwgList = new ArrayList<>();
		// Each info gets its own wrapper tagged with groupId. A null list throws, because the
		// for-each is not guarded.
		for (GetDwgFileListEvent.DwgInfo info : infos) {
			DwgListAdapter2.DwgItem item = new DwgListAdapter2.DwgItem(info);
			item.groupId = groupId;
			dwgList.add(item);
		}
		return dwgList;
	}

	public static List<DwgFileAdapter.DocItem> wrapPdfItems(List<PdfDrawingEvent.PdfDrawingEntity> infos, int scope) {
		List<DwgFileAdapter.DocItem> dwgList = new ArrayList<>();
		if (infos == null || infos.isEmpty()) return dwgList;
		for (PdfDrawingEvent.PdfDrawingEntity info : infos) {
			DwgFileAdapter.DocItem item = new DwgFileAdapter.DocItem(info);
			item.scope = scope;
			dwgList.add(item);
		}
		return dwgList;
	}

	/**
	 * Matches only "dwg" or "DWG" (not mixed case) with a non-null LastOpenTime, newest first.
	 * Records are filtered by ProjID when ppid is non-null and non-zero, otherwise by deptId. A
	 * ppid of -1 therefore takes the ProjID branch.
	 */
	public static List<ProjDocDownload> queryDwgDownloads(String deptId, Integer ppid) {
		QueryBuilder<ProjDocDownload> qb = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder();
		qb.whereOr(ProjDocDownloadDao.Properties.FileExt.eq("dwg"), ProjDocDownloadDao.Properties.FileExt.eq("DWG"))
						.where(ProjDocDownloadDao.Properties.LastOpenTime.isNotNull())
						.orderDesc(ProjDocDownloadDao.Properties.LastOpenTime);
		if (ppid != null && ppid != 0) {
			qb.where(ProjDocDownloadDao.Properties.ProjID.eq(ppid));
		} else {
			qb.where(ProjDocDownloadDao.Properties.DeptId.eq(deptId));
		}
		List<ProjDocDownload> list = qb.list();

		// 剔除部门不匹配的记录
		if (!list.isEmpty() && TextUtils.isEmpty(deptId) && ppid != null && ppid == -1) {
			Iterator<ProjDocDownload> iterator = list.iterator();
			while (iterator.hasNext()) {
				ProjDocDownload recent = iterator.next();
				if (recent.getDeptId() != null && !recent.getDeptId().equals(deptId)) {
					iterator.remove();
				}
			}
		}

		// At most three records are returned. With more, the result is a subList view backed by
		// the query list.
		return list != null && list.size() > 3 ? list.subList(0, 3) : list;
	}

	/**
	 * Works like queryDwgDownloads for "pdf"/"PDF", but without the department post-filter.
	 */
	public static List<ProjDocDownload> queryPdfDownloads(String deptId, Integer ppid) {
		QueryBuilder<ProjDocDownload> qb = DaoManager.getInstance().getProjDocDownloadDao().queryBuilder();
		qb.whereOr(ProjDocDownloadDao.Properties.FileExt.eq("pdf"), ProjDocDownloadDao.Properties.FileExt.eq("PDF"))
						.where(ProjDocDownloadDao.Properties.LastOpenTime.isNotNull())
						.orderDesc(ProjDocDownloadDao.Properties.LastOpenTime);
		if (ppid != null && ppid != 0) {
			qb.where(ProjDocDownloadDao.Properties.ProjID.eq(ppid));
		} else {
			qb.where(ProjDocDownloadDao.Properties.DeptId.eq(deptId));
		}
		List<ProjDocDownload> list = qb.list();
		return list != null && list.size() > 3 ? list.subList(0, 3) : list;
	}


	/**
	 * 解析 #RRGGBB 形式的色值
	 */
	public static int[] parseColor(String color) {
		int[] rgb = new int[3];
		// Reads characters 1 to 6 whatever the first character is, ignoring anything past the
		// seventh. For example, "#FF8800" gives [255,136,0], and so does "#FF8800AA". Non-hex
		// digits throw NumberFormatException. A null or shorter string falls back to [92,88,249].
		if (color != null && color.length() >= 7) {
			String red = color.substring(1, 3);
			String green = color.substring(3, 5);
			String blue = color.substring(5, 7);
			rgb[0] = Integer.parseInt(red, 16);
			rgb[1] = Integer.parseInt(green, 16);
			rgb[2] = Integer.parseInt(blue, 16);

		} else {
			rgb[0] = 92;
			rgb[1] = 88;
			rgb[2] = 249;
		}
		return rgb;
	}

	private static void logOperation(String function) {
		// Builds the join point with no this or target and with function as its single argument,
		// then forwards the call to the shared OperationLogger.
		JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, null, null, function);
		OperationLogger.getInstance().logFunctionCall(joinPoint, function);
	}

}
