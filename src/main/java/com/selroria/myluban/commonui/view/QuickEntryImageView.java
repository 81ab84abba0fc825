/*
 * Shows a grid of quick-create shortcuts when the button is tapped and routes each pick to a
 * module service, a camera capture or a permission dialog. The entry list, and the mapping from
 * index to action, depend on the product type: enterprise builds get three entries and other
 * builds get five. Every pick first requires a non-empty company list from BranchCache. The photo
 * upload happens in two steps: openCamera records imagePath and starts the capture with request
 * code 1, and the host activity must later pass its result to onActivityResult, which hands the
 * saved file to the BIM service as an upload attachment. Each logged action goes through
 * collectAddLog, which builds an AspectJ join point by hand for the logging aspect.
 */
package com.selroria.myluban.commonui.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.selroria.libmodulebridge.module.service.IBBSService;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.ICoService;
import com.selroria.libmodulebridge.module.service.ITaskService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.myluban.R;
import com.selroria.myluban.useroplog.QuickAddLogAspect;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class QuickEntryImageView extends AppCompatImageButton {

    public QuickEntryImageView(Context context) {
        this(context, null);
    }

    public QuickEntryImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain to this one, so every creation path stores the context used by
     * openCamera and installs the click listener that opens the dialog.
     */
    public QuickEntryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });
    }

    /**
     * Entries are added in display order and their position comes back as the index in
     * onEntryClick, so the switch cases must match the add order. For example, the upload entry is
     * index 1 in the enterprise branch but index 3 in the other branch. If the current activity is
     * not a FragmentActivity, the dialog is not shown and the tap does nothing.
     */
    public void showCreateDialog() {
        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            List<QuickCreateDialog.QuickEntry> entryList = new ArrayList<>();
            QuickCreateDialog.QuickEntry entry1 = new QuickCreateDialog.QuickEntry("新建协作", R.drawable.homepage_create_cooperation);
            QuickCreateDialog.QuickEntry entry3 = new QuickCreateDialog.QuickEntry("上传资料", R.drawable.homepage_upload_doc);
            QuickCreateDialog.QuickEntry entry4 = new QuickCreateDialog.QuickEntry("新建审批", R.drawable.homepage_create_process);
            entryList.add(entry1);
            entryList.add(entry3);
            entryList.add(entry4);

            Activity activity = AppContext.getActivityStack().getCurrentActivity();
            if (activity instanceof FragmentActivity) {
                QuickCreateDialog.show((FragmentActivity) activity, entryList, new QuickCreateDialog.QuickCreateListener() {
                    @Override
                    public void onEntryClick(int index) {
                        // This guard runs before the switch. With a null or empty company list,
                        // every entry only shows the toast, including entries that have no
                        // permission check of their own.
                        if (BranchCache.getInstance().getCompList() == null
                                || BranchCache.getInstance().getCompList().isEmpty()) {
                            Toast.makeText(AppContext.getActivityStack().getCurrentActivity(), "没有项目部权限", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        switch (index) {
                            case 0:
                                // Either of two feature permissions allows creating a
                                // collaboration. The log is recorded only when the action is
                                // allowed, and the open is skipped without notice when no BIM
                                // service is registered.
                                if (FeaturePermission.getInstance().hasPermission("新建协作")
                                        || FeaturePermission.getInstance().hasPermission("管理协作")) {
                                    collectAddLog(ProjectLogService.OperationType.ADD_CO.getLabel());
                                    IBimService bimService = ServiceLocator.getBimService();
                                    if (bimService != null) {
                                        bimService.openCreateCollaboration();
                                    }
                                } else {
                                    FeaturePermission.getInstance().showNoPermissionDialog(getContext(), "新建协作");
                                }
                                break;
                            case 1:
                                // Upload requires its own feature permission. When it is granted,
                                // the log is written before the camera permission is requested, so
                                // a denied camera still counts as a logged quick upload.
                                if (FeaturePermission.getInstance().hasPermission("上传资料")) {
                                    collectAddLog(ProjectLogService.OperationType.QUICK_UPLOAD_DOC.getLabel());
                                    openCamera();
                                } else {
                                    FeaturePermission.getInstance().showNoPermissionDialog(getContext(), "上传资料");
                                }
                                break;
                            // Creating a process has no feature-permission check and no log call
                            // here; only the company-list guard above applies.
                            case 2:
                                ICoService coService = ServiceLocator.getCoService();
                                if (coService != null) {
                                    coService.createProcess();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
            }
        } else {
            // The non-enterprise list inserts topic and task shortcuts between collaboration and
            // upload. This moves upload to index 3 and process to index 4.
            List<QuickCreateDialog.QuickEntry> entryList = new ArrayList<>();
            QuickCreateDialog.QuickEntry entry1 = new QuickCreateDialog.QuickEntry("新建协作", R.drawable.homepage_create_cooperation);
            QuickCreateDialog.QuickEntry entry2 = new QuickCreateDialog.QuickEntry("新建话题", R.drawable.homepage_create_topic);
            QuickCreateDialog.QuickEntry entry3 = new QuickCreateDialog.QuickEntry("新建任务", R.drawable.homepage_create_task);
            QuickCreateDialog.QuickEntry entry4 = new QuickCreateDialog.QuickEntry("上传资料", R.drawable.homepage_upload_doc);
            QuickCreateDialog.QuickEntry entry5 = new QuickCreateDialog.QuickEntry("新建审批", R.drawable.homepage_create_process);
            entryList.add(entry1);
            entryList.add(entry2);
            entryList.add(entry3);
            entryList.add(entry4);
            entryList.add(entry5);

            Activity activity = AppContext.getActivityStack().getCurrentActivity();
            if (activity instanceof FragmentActivity) {
                QuickCreateDialog.show((FragmentActivity) activity, entryList, new QuickCreateDialog.QuickCreateListener() {
                    @Override
                    public void onEntryClick(int index) {
                        if (BranchCache.getInstance().getCompList() == null
                                || BranchCache.getInstance().getCompList().isEmpty()) {
                            Toast.makeText(AppContext.getActivityStack().getCurrentActivity(), "没有项目部权限", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        switch (index) {
                            case 0:
                                    /*
                                        可以 新建协作 / 管理协作 的用户
                                    */
                                if (FeaturePermission.getInstance().hasPermission("新建协作")
                                        || FeaturePermission.getInstance().hasPermission("管理协作")) {
                                    collectAddLog(ProjectLogService.OperationType.ADD_CO.getLabel());
                                    IBimService bimService = ServiceLocator.getBimService();
                                    if (bimService != null) {
                                        bimService.openCreateCollaboration();
                                    }
                                } else {
                                    FeaturePermission.getInstance().showNoPermissionDialog(getContext(), "新建协作");
                                }
                                break;
                            // Topic and task creation always log, and neither checks a feature
                            // permission before calling its service.
                            case 1:
                                collectAddLog(ProjectLogService.OperationType.ADD_TOPIC.getLabel());
                                IBBSService bbsService = ServiceLocator.getBBSService();
                                if (bbsService != null) {
                                    bbsService.onCreateNew();
                                }
                                break;
                            case 2:
                                collectAddLog(ProjectLogService.OperationType.ADD_TASK.getLabel());
                                ITaskService taskService = ServiceLocator.getTaskService();
                                if (taskService != null) {
                                    taskService.openCreateTask();
                                }
                                break;
                            case 3:
                                if (FeaturePermission.getInstance().hasPermission("上传资料")) {
                                    collectAddLog(ProjectLogService.OperationType.QUICK_UPLOAD_DOC.getLabel());
                                    openCamera();
                                } else {
                                    FeaturePermission.getInstance().showNoPermissionDialog(getContext(), "上传资料");
                                }
                                break;
                            case 4:
                                ICoService coService = ServiceLocator.getCoService();
                                if (coService != null) {
                                    coService.createProcess();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
            }
        }
    }

    /**
     * The static initializer fills this once, before any instance exists, so collectAddLog can
     * build join points without recreating the signature each time.
     */
    private static JoinPoint.StaticPart staticPart = null;

    static {
        initJoinPoints();
    }

    /**
     * Describes the execution of collectAddLog as an AspectJ static join point: a method on this
     * class that takes one String parameter named function and returns void.
     */
    private static void initJoinPoints() {
        Factory factory =
                new Factory("QuickEntryImageView.java", QuickEntryImageView.class);
        staticPart =
                factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAddLog", "com.selroria.myluban.commonui.view.QuickEntryImageView", "java.lang.String", "function", "", "void"), 214);
    }

    /**
     * Builds a runtime join point with this view as both this and target and the label as its
     * argument. It then passes the join point and the label to the aspect singleton, which does
     * the actual recording.
     */
    private void collectAddLog(final String function) {
        JoinPoint joinPoint = Factory.makeJP(QuickEntryImageView.staticPart, this, this, function);
        QuickAddLogAspect.getInstance().logQuickAdd(joinPoint, function);
    }

    /**
     * Path of the pending camera output. openCamera overwrites it on each grant and
     * attachCapturedImage reads it, so only the most recent capture can be attached.
     */
    private String imagePath;
    private Context context;

    /**
     * Requests the camera runtime permission. On grant, it makes a file name from a random UUID
     * under the image cache directory and starts the capture activity with that file as its
     * output. The capture starts only when context is an LbBaseActivity; with any other context,
     * imagePath is still set but no intent is launched.
     */
    public void openCamera() {
        AndPermission.with(context)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {

                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);

                        imagePath = StorageHelper.getImageCachePath() + File.separator + UUID.randomUUID().toString() + ".png";
                        String p = "file://" + imagePath;
                        File imageFile = new File(imagePath);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            Uri imageUri = FileProvider.getUriForFile(context,
                                    AppPackageUtils.getProductType() == ProductType.CLOUD ? "com.selroria.bimview4phone.FileProvider" : "com.selroria.bimview4phone.entp.FileProvider", imageFile);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(
                                    MediaStore.EXTRA_OUTPUT,
                                    imageUri);
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(p));
                        }
                        intent.putExtra("orientation", 0);

                        // Request code 1 is the value onActivityResult checks before routing the
                        // result to attachCapturedImage.
                        if (context instanceof LbBaseActivity) {
                            ((LbBaseActivity) context).startActivityForResult(intent, 1);
                        }
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // The positive button opens the general system settings screen. The
                        // negative button only closes the dialog, and touching outside the dialog
                        // also cancels it.
                        String text = String.format("%sApp需要调用摄像头，请到系统设置中进行设置", "示例应用");
                        new android.app.AlertDialog.Builder(context)
                                .setTitle("提示")
                                .setMessage(text)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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

    /**
     * Turns the pending capture into an upload attachment. Its local path also serves as its url,
     * its type is 1, and its name and size are read from the file. If the file does not exist, for
     * example after a cancelled capture, the method returns before clearing imagePath, so the old
     * path stays until the next openCamera overwrites it. Otherwise imagePath is cleared even when
     * no BIM service is registered.
     */
    protected void attachCapturedImage() {
        final IBimService bimService;
        if (imagePath != null) {
            File file = new File(imagePath);
            if (!file.exists()) {
                return;
            }

            Attachments.AttachmentItem item = new Attachments.AttachmentItem();
            item.filePath = imagePath;
            item.url = imagePath;
            item.type = 1;
            item.name = FileUtil.getFileName(imagePath);
            item.size = FileUtil.getFileSize(imagePath);

            bimService = ServiceLocator.getBimService();
            if (bimService != null) {
                bimService.openUploadDoc(item);
            }
        }
        imagePath = null;
    }

    /**
     * A view does not receive activity results itself, so the host activity must forward them
     * here. Only request code 1 leads to attachCapturedImage, and the result code is not
     * consulted; whether anything is uploaded depends on whether the output file exists.
     */
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (data != null || requestCode == 1) { // 拍照返回
            if (requestCode == 1) {
                attachCapturedImage();
            }
        }


    }
}
