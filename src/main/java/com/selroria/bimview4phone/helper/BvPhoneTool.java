/*
 * Static helpers for a phone app: they build request arguments and filter lists, start file
 * downloads, toggle a circle button, convert label trees and document info into graph and download
 * records, and format dates, durations and weekday labels. The database helpers keep offline
 * patrol points and their items through the DaoManager singleton. Point lookups and bulk deletes
 * are limited to the enterprise that SessionManager currently reports. No instance state is kept,
 * so each call reads the current session and database afresh.
 */
package com.selroria.bimview4phone.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.PatrolOfflinePoint;
import com.selroria.mylubancommon.database.PatrolOfflinePointDao;
import com.selroria.mylubancommon.database.PatrolOfflinePointItem;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.UploadStatus;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.ui.view.AddAttachBaseAdapter;
import com.selroria.mylubancommon.ui.view.CircleBtn;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.mylubancommon.util.AppPackageUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BvPhoneTool {
  public static CheckAppUpdateParam.CheckAppUpdatArg createUpdateArg(
    String mobile, String password) {
    // Builds the update-check argument from the caller's credentials; clientVersion is filled from
    // AppPackageUtils.getPackageName() and the platform and product fields are fixed.
    CheckAppUpdateParam.CheckAppUpdatArg arg = new CheckAppUpdateParam.CheckAppUpdatArg();
    arg.userName = mobile;
    arg.password = password;
    arg.clientVersion = AppPackageUtils.getPackageName();
    arg.platform = "android";
    arg.productId = 28;
    return arg;
  }

  public static String joinDashed(String proxyId, String serialNum, String uid) {
    // Joins the three values with dashes, so "a", "b", "c" gives "a-b-c"; a null argument appears
    // as the text "null".
    return String.format("%s-%s-%s", proxyId, serialNum, uid);
  }

  public static List<Common.DynamicGroupParam> buildDynamicGroupParams(String id){
    // Returns a one-element filter list whose single group wraps the id as a key with no child; a
    // null id becomes the key "null" through String.valueOf.
    List<Common.DynamicGroupParam> filterList = new ArrayList<>();
    Common.DynamicGroupParam param = new Common.DynamicGroupParam();
    param.type = 101;
    Common.DynamicItemParam item = new Common.DynamicItemParam();
    item.key = String.valueOf(id);
    item.child = null;
    param.value = item;
    filterList.add(param);
    return filterList;
  }

  public static String downloadFile(FileKeyInfo fileKeyInfo, String finalFileName, String uid, boolean openTipSwitch) {
    // A null key is logged with a stack trace and then rejected by an exception, so no download is
    // queued without it.
    if(fileKeyInfo == null){
      Logger.error("zt", "fileKeyInfo can not be null in bv!", new Throwable());
      throw new IllegalArgumentException("fileKeyInfo can not be null in bv!");
    }
    FileInfo fileInfo = new FileInfo();
    fileInfo.finalFileName = finalFileName;
    fileInfo.fileKeyInfo = fileKeyInfo;
    // Size-limit options depend on the user id and the tip switch, and are passed to the shared
    // DownloadManager; the String it returns is handed back unchanged.
    FileDownloader.DownloadOptions options = AppHelper.buildSizeLimitParam(uid, openTipSwitch);
    return DownloadManager.getInstance().downloadByInfoWithTag(
      fileInfo, new LbExceptionHandler(), new LbDownloadAdapter(), null, options);
  }

  public static void setCircleSelected(CircleBtn layout, int visibility) {
    // The same visibility is applied to both the inner and outer circle, and the button counts as
    // selected only for VISIBLE, so INVISIBLE and GONE both deselect it.
    if (layout != null) {
      View insideCircle = layout.findViewById(R.id.inside_circle);
      insideCircle.setVisibility(visibility);
      View outSideCircle = layout.findViewById(R.id.outside_circle);
      outSideCircle.setVisibility(visibility);
      layout.setSelected(visibility == View.VISIBLE);
    }
  }

  public static ArrayList<GraphDefine.AliasNode> toAliasNodes(List<ProLabelEvent.Node> nodeList) {
    // Converts the label tree recursively, depth first, keeping sibling order; a null or empty
    // list yields an empty list rather than null.
    ArrayList<GraphDefine.AliasNode> result = new ArrayList<>();
    if (nodeList != null && !nodeList.isEmpty()) {
      Iterator<ProLabelEvent.Node> it = nodeList.iterator();
      GraphDefine.AliasNode aliasNode;
      ProLabelEvent.Node node;
      while (it.hasNext()) {
        node = it.next();
        aliasNode = new GraphDefine.AliasNode();
        aliasNode.aliasName = node.value;
        aliasNode.rawVal = node.name;
        if (node.type == 0) {
          // 节点类型为 0 时按类型 1 处理
          aliasNode.type = 1;
        } else {
          aliasNode.type = node.type;
        }
        // Every alias node gets a non-null child list, left empty for leaves, so consumers can
        // iterate it without a null check.
        aliasNode.child = new ArrayList<>();
        if (node.children != null && !node.children.isEmpty()) {
          aliasNode.child.addAll(toAliasNodes(node.children));
        }
        result.add(aliasNode);
      }
    }
    return result;
  }

  private static boolean enabled = true;

  public static boolean isDwg(String s) {
    // The input is lower-cased before comparing, so "dwg", "DWG" and "Dwg" all match; null returns
    // false.
    boolean isDwg = false;
    if (s != null) {
      String extension = s.toLowerCase();
      if (extension.equals("dwg") || extension.equals("DWG")) {
        isDwg = true;
      }
    }
    return isDwg;
  }

  /**
   * 保存巡检相关的地图点。
   *
   * @return 新地图点的编码，保存失败时为 null
   */
  public static String saveRsLogParam(PatrolEntity.RsLogParam data) {
    // Creates a new offline point with a random UUID code and DEFAULT upload status; any failure
    // while building or inserting is logged and null is returned, so a non-null result means the
    // insert completed.
    String code = null;
    if (data != null) {
      try {
        String newCode = UUID.randomUUID().toString();
        PatrolOfflinePoint point = new PatrolOfflinePoint();
        point.setCode(newCode);
        point.setEnterpriseId(Integer.valueOf(SessionManager.getInstance().getCurrentEnterpriseId()));
        point.setProxyId(data.proxyId);
        point.setLocalCreateTime(data.clientCreateTime);
        point.setStatus(Integer.valueOf(UploadStatus.DEFAULT.getCode()));
        point.setAddress(data.address);
        point.setLongitude(Double.valueOf(data.longitude));
        point.setLatitude(Double.valueOf(data.latitude));
        DaoManager.getInstance().getPatrolOfflinePointDao().insert(point);
        code = newCode;
      } catch (Exception e) {
        Logger.error("zt", Logger.getStackTraceString(e));
      }
    }
    return code;
  }

  public static void saveRsLogData(String projectId, List<PatrolEntity.RsLogDataLocal> data) {
    // Nothing is written for an empty projectId or an empty or null list.
    if (!TextUtils.isEmpty(projectId) && data != null && !data.isEmpty()) {
      try {
        List<PatrolOfflinePointItem> items = new ArrayList<>();
        PatrolOfflinePointItem item;
        for (PatrolEntity.RsLogDataLocal d : data) {
          item = new PatrolOfflinePointItem();
          // The projectId argument is stored as the point code of every item.
          item.setPointCode(projectId);
          item.setMarkId(d.rsMarkId);
          item.setMarkName(d.rsMarkName);
          item.setResult(d.result);
          item.setRemark(d.remark);
          StringBuilder sb = new StringBuilder();
          // Photo paths are joined with commas; for paths p1 and p2 the builder holds "p1,p2," and
          // the trailing comma is cut to give "p1,p2", while no photos give an empty string.
          for (Attachments.AttachmentItem ai : d.photoInfos) {
            sb.append(ai.filePath).append(",");
          }
          // 去掉末尾的逗号
          item.setPhotoPaths(sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
          items.add(item);
        }
        // All items are inserted in one batch after the loop, so an exception while building any
        // item, such as null photoInfos, leaves none of the list stored.
        DaoManager.getInstance().getPatrolOfflinePointTaskDao().insertInTx(items);
      } catch (Exception e) {
        Logger.error("zt", Logger.getStackTraceString(e));
      }
    }
  }

  public static void updatePatrolPointValue(PatrolOfflinePoint data, int result) {
    if (data != null) {
      try {
        PatrolOfflinePointDao dao = DaoManager.getInstance().getPatrolOfflinePointDao();
        // The stored row is looked up by current enterprise and code rather than updating the
        // passed object, so a point saved under another enterprise is left alone.
        PatrolOfflinePoint temp = dao.queryBuilder().where(PatrolOfflinePointDao.Properties.EnterpriseId.eq(
          SessionManager.getInstance().getCurrentEnterpriseId()))
          .where(PatrolOfflinePointDao.Properties.Code.eq(data.getCode()))
          .unique();
        // A missing row is ignored; the new status is written only to the row that was found.
        if (temp != null) {
          temp.setStatus(Integer.valueOf(result));
          dao.update(temp);
        }
      } catch (Exception e) {
        Logger.error("zt", Logger.getStackTraceString(e));
      }
    }
  }

  public static void deletePatrolPoint(final PatrolOfflinePoint data) {
    if (data != null) {
      try {
        // The point and its items are removed inside one transaction, so a failure does not leave
        // one deleted without the other.
        DaoManager.getInstance().getDaoSession().runInTx(new Runnable() {
          @Override
          public void run() {
            PatrolOfflinePointDao dao = DaoManager.getInstance().getPatrolOfflinePointDao();
            PatrolOfflinePoint temp = dao.queryBuilder().where(PatrolOfflinePointDao.Properties.EnterpriseId.eq(
              SessionManager.getInstance().getCurrentEnterpriseId()))
              .where(PatrolOfflinePointDao.Properties.Code.eq(data.getCode()))
              .unique();
            if (temp != null) {
              dao.delete(temp);
              // Items are read after the point row is deleted; the item rows are still present at
              // that point and are removed next.
              List<PatrolOfflinePointItem> items = temp.getItems();
              if (items != null) {
                DaoManager.getInstance().getPatrolOfflinePointTaskDao().deleteInTx(items);
              }
            }
          }
        });
      } catch (Exception e) {
        Logger.error("zt", Logger.getStackTraceString(e));
      }
    }
  }

  public static void clearAllPatrolPoints() {
    try {
      DaoManager.getInstance().getDaoSession().runInTx(new Runnable() {
        @Override
        public void run() {

          PatrolOfflinePointDao dao = DaoManager.getInstance().getPatrolOfflinePointDao();
          // Only points of the current enterprise are collected; points saved under other
          // enterprises stay in the table.
          List<PatrolOfflinePoint> temp = dao.queryBuilder().where(PatrolOfflinePointDao.Properties.EnterpriseId.eq(
            SessionManager.getInstance().getCurrentEnterpriseId()))
            .list();
          if (temp != null) {
            // The points are deleted first and their items afterwards, all inside the same
            // transaction as the query.
            dao.deleteInTx(temp);
            for(PatrolOfflinePoint p : temp) {
              List<PatrolOfflinePointItem> items = p.getItems();
              if (items != null) {
                DaoManager.getInstance().getPatrolOfflinePointTaskDao().deleteInTx(items);
              }
            }
          }
        }
      });
    } catch (Exception e) {
      Logger.error("zt", Logger.getStackTraceString(e));
    }
  }

  public static ArrayList<GraphDefine.NValue> wrapRawValue(String s) {
    // Wraps the string as a single raw value with a fixed type; null gives an empty list.
    ArrayList<GraphDefine.NValue> result = new ArrayList<>();
    if (s != null) {
      GraphDefine.NValue value = new GraphDefine.NValue();
      value.rawVal = s;
      value.type = 6;
      result.add(value);
    }
    return result;
  }

  public static String joinDate(int year, int month, int day) {
    // Parts are not zero-padded, so month 3 and day 5 produce "year-3-5".
    return year + "-" + month + "-" + day;
  }

  public static String formatMillisDate(long millis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    // Calendar months start at zero, hence the +1; the default time zone decides which day the
    // millis fall on.
    return joinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
  }

  public static boolean isMobileNetworkActive(Context context) {
    boolean mobileNetwork = false;
    // Returns true only when an active network exists and its type is mobile; no connectivity
    // service or no active network gives false.
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null) {
        mobileNetwork = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
      }
    }
    return mobileNetwork;
  }

  public static String parseDateToMillis(String date, String pattern) {
    try {
      // The parsed time is returned as a decimal string of epoch millis, or an empty string when
      // the pattern or the date cannot be parsed.
      SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
      return String.valueOf(f.parse(date).getTime());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  public static long daysToMillis(int days) {
    // Returns the millis between now and the same clock time the given number of days earlier; for
    // 2 days across no time change this is 172800000, and a daylight-saving shift in between
    // changes the total by that shift.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
    long start = calendar.getTimeInMillis();
    calendar.add(Calendar.DAY_OF_MONTH, -days);
    return start - calendar.getTimeInMillis();
  }

  public static int getAudioDurationSeconds(String filePath) {
    MediaPlayer mediaPlayer = new MediaPlayer();
    try {
      // Errors while loading the file are only printed; the duration is still read and the player
      // released on every path.
      mediaPlayer.setDataSource(filePath);
      mediaPlayer.prepare();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Integer division truncates, so 2500 ms reports 2 seconds.
    int durationSeconds = mediaPlayer.getDuration() / 1000;
    mediaPlayer.release();
    return durationSeconds;
  }

  public static String toChineseNumeral(int days) {
    // Maps 1 to 6 to Chinese numerals and 7 to 日, the form used for Sunday in weekday labels; any
    // other value returns an empty string.
    String result = "";
    switch (days) {
      case 1:
        result = "一";
        break;
      case 2:
        result = "二";
        break;
      case 3:
        result = "三";
        break;
      case 4:
        result = "四";
        break;
      case 5:
        result = "五";
        break;
      case 6:
        result = "六";
        break;
      case 7:
        result = "日";
        break;
      default:
        break;
    }
    return result;
  }

  public static void clearDocTables() {
    try {
      // The two tables are cleared one after the other without a transaction, so if the second
      // fails the first stays cleared; the failure is only logged.
      DaoManager.getInstance().getRecentlyOpenedProjectDao().deleteAll();
      DaoManager.getInstance().getFileInfoDao().deleteAll();
    } catch (Exception e) {
      Logger.log("zt", Logger.getStackTraceString(e));
    }
  }

  public static void clearLocalCache() {
    try {
      DaoManager.getInstance().getDBInfoDao().deleteAll();
    } catch (Exception e) {
      Logger.log("BVPhoneTool", Logger.getStackTraceString(e));
    }
  }

  public static void clearAllPatrolData() {
    // These three tables are cleared inside one transaction, and unlike the other clear methods
    // any exception is not caught here and reaches the caller.
    DaoManager.getInstance().getDaoSession().runInTx(new Runnable() {
      @Override
      public void run() {
        DaoManager.getInstance().getProjDocTagDao().deleteAll();
        DaoManager.getInstance().getProjTagDao().deleteAll();
        DaoManager.getInstance().getProjDocDownloadDao().deleteAll();
      }
    });
  }

  public static DownloadRecord.ProjDocAttr toProjDocAttr(AddAttachBaseAdapter.BvDocInfo info) {
    DownloadRecord.ProjDocAttr attr = new DownloadRecord.ProjDocAttr();
    attr.DocID = info.docId;
    // A docType of -1 leaves the record's default type in place.
    if (info.docType != -1) {
      attr.DocType = info.docType;
    }
    attr.FileExt = info.extension;
    // FileName 可能已带后缀，这里去掉以免后缀重复
    if (FileUtil.getFileExtension(info.filename) != null) {
      attr.FileName = FileUtil.getFileNameWithoutExtension(info.filename);
    } else {
      attr.FileName = info.filename;
    }
    attr.enterpriseId = info.enterpriseId;
    attr.fileSize = info.filesize;
    attr.weaveTime = info.weaveTime;
    attr.FileUUID = info.fileuuid;
    attr.RelateInfo = info.relType;
    attr.ProjID = info.ppid;
    attr.UpdatePerson = info.modifyUser;
    attr.UpdateTime = info.modifyTime;
    attr.fileType = info.fileType;
    attr.docTagList = info.tags;
    // An empty department id leaves the record's default deptId unchanged.
    if(!TextUtils.isEmpty(info.deptId)){
      attr.deptId = info.deptId;
    }
    attr.setThumbnailUuid(info.thumbnailUuid);
    return attr;
  }
}
