/*
 * Static helpers shared across the app: building download options and starting file downloads,
 * storing coordinate strings and reading or updating offline patrol points through DAOs for the
 * current enterprise, mapping project codes to title suffixes and icon resources, GPS, location
 * and camera permission prompts, rapid-click detection, watermarking and re-orienting photos, and
 * resolving content URIs to file paths. Most methods stand alone. downloadFile depends on
 * buildSizeLimitParam for its options. addWatermark depends on computeScale and scaleBitmap to
 * size its text and icons against the screen. isRapidClick keeps a single static timestamp shared
 * by every caller in the process.
 */
package com.selroria.mylubancommon.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selroria.lbcommon.business.update.CheckAppUpdateParam;
import com.selroria.lbcommon.exception.LbExceptionHandler;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.util.BitmapUtil;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.DwgFile;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.database.DBInfoDao;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.DBInfo;
import com.selroria.mylubancommon.database.PatrolOfflinePoint;
import com.selroria.mylubancommon.database.PatrolOfflinePointDao;
import com.selroria.mylubancommon.helper.UploadStatus;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.path.StorageHelper;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * APP方法助手类
 *
 */
public class AppHelper {


    /**
     * Reads the no-Wi-Fi limit in megabytes from preferences. A value of 20 or less yields options
     * carrying the label, the mobile-network warning flag and the limit in bytes. Any larger value
     * means no limit, so null is returned and the download runs without options.
     */
    public static FileDownloader.DownloadOptions buildSizeLimitParam(String label, boolean warnOnMobile) {
        // 流量限制，注意上限为20M，大于20，表示不限制，此时 return null
        long lmtSize = AppPrefs.getNoWifiFileLimitSize();
        FileDownloader.DownloadOptions downloadOptions = null;
        if (lmtSize <= 20) {
            downloadOptions = new FileDownloader.DownloadOptions();
            downloadOptions.label = label;
            // The value is long, so the product is computed in long without overflow; for example,
            // 5 becomes 5 * 1024 * 1024 = 5242880 bytes.
            downloadOptions.sizeLimit = lmtSize * 1024 * 1024;
            downloadOptions.warnOnMobile = warnOnMobile;
        }
        return downloadOptions;
    }

    /**
     * Wraps the key info and target name in a FileInfo, applies the size limit with the mobile
     * warning switched on, and returns the string the download manager gives back for this tagged
     * download. A null fileKeyInfo is logged with a stack trace and rejected before anything is
     * queued.
     */
    public static String downloadFile(FileKeyInfo fileKeyInfo, String finalFileName, String label) {
        if (null == fileKeyInfo) {
            Logger.error("zt", "fileKeyInfo can not be null in bv!", new Throwable());
            throw new IllegalArgumentException("fileKeyInfo can not be null in bv!");
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.finalFileName = finalFileName;
        fileInfo.fileKeyInfo = fileKeyInfo;

        FileDownloader.DownloadOptions downloadOptions = buildSizeLimitParam(label, true);

        return DownloadManager.getInstance().downloadByInfoWithTag(fileInfo, new LbExceptionHandler(), new LbDownloadAdapter(), null,
                downloadOptions);
    }

    /**
     * 构建检查APP更新接口入参对象arg
     */
    public static CheckAppUpdateParam.CheckAppUpdatArg buildUpdateArg(String userName, String token) {
        // The token is sent in the password field, and the platform is fixed to "android".
        CheckAppUpdateParam.CheckAppUpdatArg arg = new CheckAppUpdateParam.CheckAppUpdatArg();
        arg.userName = userName;
        arg.password = token;
        arg.clientVersion = AppPackageUtils.getPackageName();
        arg.platform = "android";
        arg.productId = 28;
        return arg;
    }

    /**
     * Upserts one key-value row: looks up the row whose key equals the keyword, inserts a new row
     * if none exists, and otherwise overwrites its value. An empty or null keyword is ignored. Any
     * exception from the lookup or the write is only logged, so callers get no sign of failure.
     */
    public static void saveCoordinate(String keyword, String coordinate) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        try {
            DBInfoDao dbInfoDao = DaoManager.getInstance().getDBInfoDao();
            DBInfo info = dbInfoDao.queryBuilder().where(DBInfoDao.Properties.key.eq(keyword)).unique();
            if (info == null) {
                info = new DBInfo();
                info.setKey(keyword);
                info.setValue(coordinate);
                dbInfoDao.insert(info);
            } else {
                info.setValue(coordinate);
                dbInfoDao.update(info);
            }
        } catch (Exception e) {
            Logger.log("saveMapCoordinate", Logger.getStackTraceString(e));
        }
    }

    /**
     * Counterpart of saveCoordinate. It returns the stored value for the keyword, or null when no
     * row exists or the query throws.
     */
    public static String loadCoordinate(String keyword) {
        String coordinate = null;
        try {
            DBInfoDao dbInfoDao = DaoManager.getInstance().getDBInfoDao();
            DBInfo info = dbInfoDao.queryBuilder().where(DBInfoDao.Properties.key.eq(keyword)).unique();
            coordinate = info == null ? null : info.getValue();
        } catch (Exception e) {
            Logger.log("saveMapCoordinate", Logger.getStackTraceString(e));
        }
        return coordinate;
    }

    /**
     * Appends ".SG" for source 1 and ".YS" for source 2; a null or any other source leaves the
     * title as is. For example, ("Tower", 2) gives "Tower.YS".
     */
    public static String appendProjectSuffix(String title, Integer projSource) {
        if (projSource != null) {
            switch (projSource) {
                case 1:
                    title += ".SG";
                    break;
                case 2:
                    title += ".YS";
                    break;
                default:
                    break;
            }
        }

        return title;
    }

    /**
     * Maps a project type code to its drawable. Codes not listed, such as 6, 7 or 0, get the
     * unmatched icon, so the result is always a valid resource id.
     */
    public static int projectTypeIcon(int projType) {
        int resId;
        switch (projType) {
            case 1:
                resId = R.drawable.project_type_tujian_ic;
                break;
            case 2:
                resId = R.drawable.project_type_anzhuang_ic;
                break;
            case 3:
                resId = R.drawable.project_type_gangjin_ic;
                break;
            case 4:
                resId = R.drawable.project_type_revit_ic;
                break;
            case 5:
                resId = R.drawable.project_type_tekla_ic;
                break;
            case 8:
                resId = R.drawable.project_type_jzx_ic;
                break;
            case 9:
                resId = R.drawable.project_type_site_ic;
                break;
            case 10:
                resId = R.drawable.project_type_c3d_ic;
                break;
            case 11:
                resId = R.drawable.project_type_bentely_ic;
                break;
            case 12:
                resId = R.drawable.project_type_rhino_ic;
                break;
            case 13:
                resId = R.drawable.project_type_ifc_ic;
                break;
            default:
                resId = R.drawable.project_type_unmatch_ic;
                break;
        }
        return resId;
    }

    /**
     * Finds the current enterprise's offline points that are still in UPLOADING status and sets
     * each one to FAILED, updating the rows one by one. Both where conditions apply to the query.
     * Errors are logged and stop the loop, so points after the failing update keep their old
     * status.
     */
    public static void markUploadingPointsFailed() {
        try {
            PatrolOfflinePointDao dao = DaoManager.getInstance().getPatrolOfflinePointDao();
            List<PatrolOfflinePoint> points = dao.queryBuilder()
                    .where(PatrolOfflinePointDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId()))
                    .where(PatrolOfflinePointDao.Properties.status.eq(UploadStatus.UPLOADING.getCode())).list();

            if (points == null) return;
            for (PatrolOfflinePoint point : points) {
                point.setStatus(UploadStatus.FAILED.getCode());
                dao.update(point);
            }
        } catch (Exception e) {
            Logger.error("zt", Logger.getStackTraceString(e));
        }
    }

    /**
     * Returns the current enterprise's offline points, newest localCreateTime first. If the query
     * throws, the empty list created beforehand is returned instead of null.
     */
    public static List<PatrolOfflinePoint> loadOfflinePoints() {
        List<PatrolOfflinePoint> points = new ArrayList<PatrolOfflinePoint>();
        try {
            PatrolOfflinePointDao dao = DaoManager.getInstance().getPatrolOfflinePointDao();
            points = dao.queryBuilder()
                    .where(PatrolOfflinePointDao.Properties.EnterpriseId.eq(SessionManager.getInstance().getCurrentEnterpriseId()))
                    .orderDesc(PatrolOfflinePointDao.Properties.localCreateTime).list();
        } catch (Exception e) {
            Logger.error("zt", Logger.getStackTraceString(e));
        }
        return points;
    }

    /**
     * Describes a drawing file as a PDF project-document record. The doc type and file type are
     * fixed at 2, and the weave time is the formatted current time. The project id is widened from
     * ppid, and the department id comes from the cached branch config.
     */
    public static DownloadRecord.ProjDocAttr buildProjDocAttr(DwgFile file) {
        DownloadRecord.ProjDocAttr attr = new DownloadRecord.ProjDocAttr();
        attr.DocID = file.docId;
        attr.DocType = 2;
        attr.FileExt = "pdf";
        // The base name is used only when FileUtil detects an extension in docName; otherwise the
        // name is kept whole.
        if (FileUtil.getFileExtension(file.docName) != null) {
            attr.FileName = FileUtil.getFileNameWithoutExtension(file.docName);
        } else {
            attr.FileName = file.docName;
        }
        attr.weaveTime = DateUtils.formatTimeMillis(new Date().getTime(), true);
        attr.FileUUID = file.uuid;
        attr.ProjID = (long) file.ppid;
        attr.fileType = 2;
        attr.deptId = BranchCache.getInstance().getConfig().id;

        return attr;
    }

    /**
     * @return true if GPS is enabled, false otherwise.
     */
    public static boolean isGpsEnabled(Context context) {
        // A missing location service yields false rather than a NullPointerException.
        LocationManager lmgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return null != lmgr && lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Shows a dialog that the user must answer with a button. "Settings" opens the system location
     * settings through startActivityForResult with the caller's requestCode, so the activity can
     * check GPS again when it returns. "Cancel" only closes the dialog.
     */
    public static void promptEnableGps(final Activity activity, final int requestCode) {
        new android.app.AlertDialog.Builder(activity)
                .setMessage("GPS未开启，是否马上设置")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent it = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivityForResult(it, requestCode);
                    }
                }).setCancelable(false).show();
    }

    /**
     * Time in milliseconds of the last call to isRapidClick that was not counted as rapid; it
     * starts at 0 and is shared by all callers.
     */
    private static long lastCallTime;

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both fine and coarse location, while hasLocationPermission checks only fine
     * location.
     */
    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }

    /**
     * Returns true when this call comes less than 500 ms after the last accepted call. Rapid calls
     * leave the timestamp unchanged, so the window counts from the last accepted call. For
     * example, calls at 1000, 1300 and 1600 ms return false, true and false, and the timestamp
     * becomes 1000 and then 1600. A duration of 0 or below counts as not rapid and resets the
     * timestamp.
     */
    public static boolean isRapidClick() {
        long callTime = System.currentTimeMillis();
        long duration = callTime - lastCallTime;
        if (0 < duration && duration < 500) return true;

        lastCallTime = callTime;
        return false;
    }

    /**
     * Returns an empty string when READ_PHONE_STATE is not granted; otherwise it returns the
     * telephony device id.
     */
    public static String getDeviceId() {
        Context context = AppContext.getContext();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /**
     * Draws the photo onto a new ARGB bitmap of the same size. It darkens a bottom band with a
     * gradient tall enough for the rows, draws one row per non-empty entry, and saves the result
     * as PNG to newFilename. Rows stack upward from the bottom, starting with the last list entry.
     * Each row is an icon plus text wrapped to the width left over. A null or empty list returns
     * the original filename without decoding anything.
     */
    public static String addWatermark(Context context, String filename, String newFilename, List<Pair<String, Integer>> lines) {
        if (lines == null || lines.isEmpty()) {
            return filename;   // 水印文字信息为空
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, opts);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Screen-to-photo fit factor. Text size and icons are divided by it, so they keep a
        // screen-like size relative to the photo. For example, a 3000 px wide photo on a 1080 px
        // screen gives 0.36, and 14dp text is drawn about 2.8 times larger.
        float scale = computeScale(context, bitmap); // 照片缩放比例
        // 创建一个新的和SRC长度宽度一样的位图
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // 水印文字画笔
        Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A 1 px black drop shadow keeps the white text readable on light parts of the photo.
        touchPaint.setShadowLayer(0.5f, 0, 1, 0xFF000000);
        touchPaint.setAntiAlias(true);
        touchPaint.setColor(Color.WHITE);
        touchPaint.setTextSize(1f / scale * DensityUtil.dp2px(context, 14f));
        // The first pass only measures. It starts 16dp above the bottom edge and subtracts each
        // row's height to find the top of the gradient.
        int startY = height - DensityUtil.dp2px(context, 16f);
        int lineNum = 0;  // 有文字的水印条数
        for (int i = lines.size() - 1; i >= 0; i--) {  // 先计算出水印最高处所在Y坐标
            Pair<String, Integer> line = lines.get(i);
            String text = line.first;              // 文字内容
            int resourceId = line.second;          // 水印小图标
            if (TextUtils.isEmpty(text)) continue;

            lineNum++;

            Bitmap touchBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            touchBitmap = scaleBitmap(touchBitmap, 1f / scale, 1f / scale);
            int imageSize = touchBitmap.getWidth();
            int imageHeight = touchBitmap.getHeight();
            Rect textBounds = new Rect();
            touchPaint.getTextBounds(text, 0, text.length(), textBounds);

            // The width left for text is the image width minus the icon and 30dp, which is the
            // 10dp icon margin plus the 20dp gap before the text. Text measured wider than this is
            // counted as ceil(measured / available) lines.
            int textWidth = width - DensityUtil.dp2px(context, 30f) - imageSize;    // 水印文字换行后的单行文字宽度
            // Row height is the taller of the icon and the wrapped text. For example, text 900 px
            // wide with 450 px available takes 2 lines of 40 px, which is 80 px against a 60 px
            // icon, so the row is 80 px.
            startY = startY - Math.max(imageHeight, (int)Math.ceil(1.0d * textBounds.width() / textWidth) * textBounds.height());
            // A 12dp gap is added above every row except the first list entry, which is drawn
            // topmost.
            if (i != 0) startY -= DensityUtil.dp2px(context, 12f);
        }
        // A negative startY means the rows with their margins do not fit in the photo height.
        boolean needChangeGradientMaxOffset = startY < 0;   // 需要增大最高透明度处的偏移
        // In that case the gaps and the bottom margin are dropped and the rows are packed from the
        // very bottom. For example, three rows at density 3 with startY -50 give -50 + 2*36 + 48 =
        // 70.
        if (needChangeGradientMaxOffset) startY = startY + (lineNum - 1) * DensityUtil.dp2px(context, 12f) + DensityUtil.dp2px(context, 16f);
        // 构造线性渐变
        Shader gradationShader = new LinearGradient(0, startY, 0, height, new int[] {
                Color.argb(0x05, 2, 2, 2),
                Color.argb(0x80, 2, 2, 2),
        }, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        // The band fades from nearly transparent at startY to about half-opaque dark at the bottom
        // edge.
        Paint gradationPaint = new Paint();
        gradationPaint.setShader(gradationShader);
        canvas.drawRect(0, startY, width, height, gradationPaint);      // 绘制线性渐变区域

        // currentY is the distance from the image bottom to the bottom of the row being drawn. It
        // starts at 16dp, or at 0 when the rows are packed.
        int currentY = needChangeGradientMaxOffset ? 0 : DensityUtil.dp2px(context, 16f);
        for (int i = lines.size() - 1; i >= 0; i--) {
            Pair<String, Integer> line = lines.get(i);
            String text = line.first;              // 文字内容
            int resourceId = line.second;          // 水印小图标
            if (TextUtils.isEmpty(text)) continue;

            Rect textBounds = new Rect();
            touchPaint.getTextBounds(text, 0, text.length(), textBounds);

            Bitmap touchBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            touchBitmap = scaleBitmap(touchBitmap, 1f / scale, 1f / scale);
            int imageSize = touchBitmap.getWidth();
            int imageHeight = touchBitmap.getHeight();

            int textWidth = width - DensityUtil.dp2px(context, 30f) - imageSize;    // 水印文字换行后的单行文字宽度
            // The line count and row height are worked out the same way as in the first pass, so
            // the rows land inside the band that was measured.
            int lineCount = (int)Math.ceil(1.0d * textBounds.width() / textWidth);
            int textHeight = lineCount * textBounds.height();
            int rowHeight = Math.max(imageHeight, textHeight);

            // The icon sits 10dp from the left and is centred vertically within the row.
            canvas.drawBitmap(touchBitmap, DensityUtil.dp2px(context, 10f), height - currentY - (rowHeight - (rowHeight - imageHeight) / 2), null);

            int textLeft = imageSize + DensityUtil.dp2px(context, 20f);
            List<String> drawLines = new ArrayList<>();
            // Wraps character by character. When adding a character makes the measured line reach
            // the available width, the line built so far is stored and that character starts the
            // next line.
            if (lineCount > 1) {
                char[] chars = text.toCharArray();
                String drawLine = "";
                Rect lineBounds = new Rect();
                for(int j = 0; j < chars.length; j++) {
                    String newDrawLine = drawLine + chars[j];
                    touchPaint.getTextBounds(newDrawLine, 0, newDrawLine.length(), lineBounds);
                    if (lineBounds.width() >= textWidth){
                        drawLines.add(drawLine);
                        drawLine = "" + chars[j];
                    } else {
                        drawLine += chars[j];
                    }
                }
                // Adds the last partial line that the loop did not flush.
                if (!TextUtils.isEmpty(drawLine)) drawLines.add(drawLine);
            } else {
                drawLines.add(text);
            }
            if (drawLines.isEmpty()) continue;
            for (int j = 0; j < drawLines.size(); j++) {
                // The text block is centred vertically in the row. Line j's baseline lies (j + 1)
                // text heights below the top of the block.
                int drawLineStartY = height - currentY - (rowHeight - textHeight) / 2 - textHeight;
                int drawLineY = drawLineStartY + textBounds.height() * (j + 1);
                canvas.drawText(drawLines.get(j), textLeft, drawLineY, touchPaint);
            }

            // Moves up one row, plus the 12dp gap unless the rows are packed.
            currentY = currentY + rowHeight;
            currentY += needChangeGradientMaxOffset ? 0 : DensityUtil.dp2px(context, 12f);
        }

        canvas.save();
        canvas.restore();

        // 删除原文件
        if (newFilename.equals(filename)) FileUtil.deleteFile(filename);
        // 存储新文件
        BitmapUtil.saveBitmap(resultBitmap, newFilename, Bitmap.CompressFormat.PNG);

        return newFilename;
    }

    /**
     * Returns the smaller of screenWidth / bitmapWidth and screenHeight / bitmapHeight, which is
     * the factor that fits the whole bitmap on the screen. For example, a 1080x1920 screen and a
     * 3000x4000 photo give 0.36 and 0.48, so the result is 0.36. Before Lollipop the status bar
     * height is taken off the screen height first.
     */
    public static float computeScale(Context context, Bitmap bitmap) {
        android.util.Pair<Integer, Integer> screenSize = DensityUtil.getScreenSize(AppContext.getContext());   // 屏幕宽高分辨率
        int srcWidth = screenSize.first;
        int srcHeight = screenSize.second;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) srcHeight -= DensityUtil.getStatusBarHeight(context);   // 减去状态栏高度
        float scale;
        if ((1.0f * srcWidth / (bitmap.getWidth() * 1.0f)) < (1.0f * srcHeight / (bitmap.getHeight() * 1.0f))) {  // 取较小值
            scale = 1.0f * srcWidth / (bitmap.getWidth() * 1.0f);
        } else {
            scale = 1.0f * srcHeight / (bitmap.getHeight() * 1.0f);
        }
        return scale;
    }

    /**
     * Returns a new filtered bitmap of about srcWidth * scaleX by srcHeight * scaleY pixels, built
     * through a scale matrix over the full source.
     */
    public static Bitmap scaleBitmap(Bitmap src, float scaleX, float scaleY) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // 产生reSize后的Bitmap对象
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
    }

    /**
     * Resolves a URI to a file-system path, or returns null when it cannot. On KitKat and later,
     * document URIs are handled by provider: external-storage documents, downloads and media.
     * Plain content URIs take the Google Photos last path segment or query the data column. File
     * URIs return their path, and any other scheme gives null.
     */
    public static String getPathFromUri(Activity activity, Uri uri) {
        String uriPath = null;
        if (activity == null || uri == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(activity, uri)) {
            if (FileUtil.isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // A document id such as "primary:DCIM/a.jpg" splits into the volume "primary" and
                // the relative path "DCIM/a.jpg". Only the primary volume is resolved.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    uriPath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (FileUtil.isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    uriPath = FileUtil.getDataColumn(activity, contentUri, null, null);
                } catch (NumberFormatException e) {
                    uriPath = null;
                }
            } else if (FileUtil.isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                // For types other than image, video or audio, contentUri stays null and is passed
                // to the query as is.
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};
                uriPath = FileUtil.getDataColumn(activity, contentUri, selection, selectionArgs);
            }
        }
        // 中间包括了MediaStore和其他第三方app
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (FileUtil.isGooglePhotosUri(uri)) {
                uriPath = uri.getLastPathSegment();
            } else {
                uriPath = FileUtil.getDataColumn(activity, uri, null, null);
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            uriPath = uri.getPath();
        }
        return uriPath;
    }

    /**
     * Returns the session's CAS server address unchanged, except when it contains the one gateway
     * domain checked below, which is replaced by a fixed base address.
     */
    public static String getServerUrl() {
        String domain = SessionManager.getInstance().getCasServerAddress();
        // 命中该域名时改用固定地址
        if (domain.contains("cloud-gateway.example")) domain = "http://public-cloud.example";
        return domain;
    }

    /**
     * Only rotated photos are re-encoded. The photo is decoded downsampled to fit 1080x1920,
     * rotated by the degree BitmapUtil reads from the file, and saved as PNG under a random UUID
     * name in the image cache. The cache path is returned, or null if saving fails. With no
     * rotation the original path is returned, so callers must not assume they get a copy.
     */
    public static String compressImage(String imagePath) {
        String cacheImagePath = StorageHelper.getImageCachePath() + File.separator + UUID.randomUUID().toString() + ".png";
        boolean success;
        int rotation = BitmapUtil.readRotationDegree(imagePath);
        if (rotation != 0) {
            int maxWidth = 1080;
            int maxHeight = 1920;
            Bitmap bitmap = BitmapUtil.decodeSampledBitmap(imagePath, maxWidth, maxHeight);
            Bitmap rotatedBitmap = BitmapUtil.rotateBitmap(bitmap, rotation);
            bitmap.recycle();
            success = BitmapUtil.saveBitmap(rotatedBitmap, cacheImagePath, Bitmap.CompressFormat.PNG);
            rotatedBitmap.recycle();
            if (!success) {
                cacheImagePath = null;
            }
        } else {
            // 无需旋转，直接使用原图
            cacheImagePath = imagePath;
        }
        return cacheImagePath;
    }

    /**
     * 打开摄像头
     */
    public static void openCamera(final Context context, final String imagePath, final int requestCode) {
        // Requests CAMERA at runtime. Once it is granted, the system capture intent is launched so
        // the photo is written to imagePath, and the result comes back to the activity under
        // requestCode. If the permission is denied, a dialog offers to open the system settings.
        AndPermission.with(context).runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // 获得授权后的逻辑
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String path = "file://" + imagePath;
                        File file = new File(imagePath);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri imageUri = FileProvider.getUriForFile(context,
                                    AppPackageUtils.getProductType() == ProductType.CLOUD ?
                                            "com.selroria.bimview4phone.FileProvider" :
                                            "com.selroria.bimview4phone.entp.FileProvider",
                                    file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(path));
                        }
                        intent.putExtra("orientation", 0);
                        // The camera is launched only from an LbBaseActivity; for other contexts
                        // nothing starts and no result arrives.
                        if (context instanceof LbBaseActivity) {
                            ((LbBaseActivity) context).startActivityForResult(intent,
                                    requestCode);
                        }
                    }
                })
                .onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // The denial dialog's confirm button opens the general system settings
                        // screen, and its other button just closes it.
                        String title = "提示";
                        String content = String.format("%sApp需要调用摄像头，请到系统设置中进行设置",
                                "工程助手");
                        // 用户否决权限的设置
                        new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setMessage(content)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                        context.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("知道了", null)
                                .show()
                                .setCanceledOnTouchOutside(true);
                    }
                })
                .start();
    }
}
