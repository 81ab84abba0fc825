/*
 * Edits an existing progress photo. The record arrives as the serialized "initArg" extra, and
 * initContent copies it into updateParam and the form fields. Text watchers, the date picker, the
 * node-selection result and a new intent carrying ppid then keep updateParam current. On confirm
 * or back, syncAttachments rebuilds the attachment list from the photo view, and hasChanges
 * compares everything with the original record. An unchanged form simply closes, while a changed
 * one is uploaded through UpdateProgressPhotoJob, whose result arrives in onEventMainThread.
 */
package com.selroria.libboss.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.selroria.libboss.events.GetProgressPhotoInfoEvent;
import com.selroria.libboss.events.NodeEvent;
import com.selroria.libboss.events.ProgressEntity;
import com.selroria.libboss.job.UpdateProgressPhotoJob;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.date.WheelMainFragment;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>描述：进度照片编辑</p>
 */


public class EditProgressPhotoActivity extends ProgressPhotoBaseActivity {
    /**
     * The record as first loaded, which hasChanges compares against; edits never write to it, and
     * initContent only replaces its null location and description with "".
     */
    private GetProgressPhotoInfoEvent.ReponseResult reponseResult;
    /**
     * Working copy that every edit writes to and that UpdateProgressPhotoJob uploads.
     */
    private ProgressEntity.UpdateProgressPhotoLocalParam updateParam;

    /**
     * Maps attachmentId to the loaded attachment, so syncAttachments can rebuild edit params for
     * items that still come from the server.
     */
    private HashMap<String, GetProgressPhotoInfoEvent.AttachmentParam> attachmentMap = new HashMap<>();

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected String getTitleText() {
        return "编辑进度照片";
    }

    @Override
    protected boolean handleCustomBack() {
        // Attachments are synced first; otherwise attachmentsChanged would compare against the
        // list built in initContent and miss additions or removals. Returning false means nothing
        // was handled here, while true means a confirm dialog is shown and finishes the screen
        // only on its positive button.
        syncAttachments();
        //简单对比
        if (!hasChanges()) {
            return false;
        }
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("本次内容未保存，放弃并退出？")
                .setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("取消", null)
                .show().setCanceledOnTouchOutside(true);
        return true;
    }


    @Override
    protected void bindView() {
        super.bindView();

        reponseResult = (GetProgressPhotoInfoEvent.ReponseResult) getIntent().getSerializableExtra("initArg");
        if (reponseResult == null) {
            showToast("初始化数据失败");
            finish();
        }

        // Starts empty; initContent fills it from the extras and the loaded record.
        updateParam = new ProgressEntity.UpdateProgressPhotoLocalParam();
    }

    @Override
    protected void initContent() {
        GetProgressPhotoInfoEvent.ReponseResult reponseResult = (GetProgressPhotoInfoEvent.ReponseResult) getIntent().getSerializableExtra("initArg");
        if (reponseResult == null) {
            return;
        }
        // progressId and deptId come as separate string extras; a missing deptId makes
        // validateInput refuse to submit.
        updateParam.progressId = getIntent().getStringExtra("progressId");
        updateParam.deptId = getIntent().getStringExtra("deptId");
        updateParam.ppid = reponseResult.ppid;
        //项目
        tvProject.setText(reponseResult.projName);
        tvProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IBimService bimService = ServiceLocator.getBimService();
                if (bimService != null) {
                    // The arguments 1 and 5 are passed as given, together with the department id;
                    // if no such service is available, the click does nothing.
                    bimService.openSelectProject(1, 5, updateParam.deptId);
                }
            }
        });

        //位置
        reponseResult.location = reponseResult.location == null ? "" : reponseResult.location;
        // The location was made non-null on the original just above, so hasChanges can call equals
        // on it and an untouched empty field compares as equal.
        updateParam.location = reponseResult.location;
        edtLocation.setText(reponseResult.location);
        edtLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateParam.location = s.toString();
            }
        });

        //结构名称
        updateParam.nodeId = reponseResult.nodeId;
        // nodeId was copied from the record just above; only onActivityResult changes it later.
        tvType.setText(reponseResult.nodeName);
        tvType.setTextColor(Color.parseColor("#333333"));

        //拍摄时间
        updateParam.photoDate = reponseResult.photoDate;
        tvTime.setText(DateUtils.formatTimeMillis(reponseResult.photoDate, false));

        //描述
        reponseResult.photoDesc = reponseResult.photoDesc == null ? "" : reponseResult.photoDesc;
        updateParam.photoDesc = reponseResult.photoDesc;
        edtDesc.setText(reponseResult.photoDesc);
        edtDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateParam.photoDesc = s.toString();
            }
        });
        tvType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectNodeActivity.start(EditProgressPhotoActivity.this, updateParam.deptId);
            }
        });
        //附件
        List<Attachments.AttachmentItem> items = new ArrayList<>();
        // Each loaded attachment becomes a view item with a null filePath, type 1 and its
        // attachmentId in data. The null filePath is what syncAttachments later uses to tell
        // server items from newly added local files.
        for (GetProgressPhotoInfoEvent.AttachmentParam param : reponseResult.attachments) {
            Attachments.AttachmentItem it = new Attachments.AttachmentItem();
            it.filePath = null;
            it.url = null;
            it.name = param.fileName;
            it.size = param.fileSize;
            it.type = 1;
            it.data = param.attachmentId;
            items.add(it);
            attachmentMap.put(param.attachmentId, param);

            // initialize params
            updateParam.attachments.add(new ProgressEntity.AttachmentEditParam(param));
        }
        photoView.replaceAttachments(items);

        //确认
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation reads photoView's current attachments directly, so it can run before
                // the sync; a form with no changes closes without uploading.
                if (!validateInput()) {
                    return;
                }
                syncAttachments();

                //判断是否有编辑
                if (hasChanges()) {
                    startJobWithBusyIndicator(new UpdateProgressPhotoJob(updateParam), "正在上传...");
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // ppid changes only through a new intent with a "ppid" long extra, cast to int; a
            // missing extra sets 0, which validateInput then rejects.
            updateParam.ppid = (int) intent.getLongExtra("ppid", 0);
        }
    }

    @Override
    public void onDateSelected(WheelMainFragment.DateType type, String curTime, long timestamp, long timeMillis) {
        // A date later than the current time is refused and leaves the previous photoDate in
        // place.
        if (timestamp > System.currentTimeMillis()) {
            showToast("不能选择今天之后的时间");
        } else {
            updateParam.photoDate = timestamp;
            tvTime.setText(DateUtils.formatTimeMillis(timestamp, false));
        }
    }

    private boolean validateInput() {
        // The checks run in order and stop at the first failure with its own toast: parameters,
        // then project, then required text fields and at least one attachment.
        if (updateParam == null || TextUtils.isEmpty(updateParam.deptId)) {
            showToast("参数异常");
            return false;
        }
        if (updateParam.ppid == 0) {
            showToast("请先选择一个工程");
            return false;
        }
        if (TextUtils.isEmpty(updateParam.location) || TextUtils.isEmpty(updateParam.nodeId) || photoView.getAttachment() == null || photoView.getAttachment().isEmpty()) {
            showToast("必填内容与附件不能为空");
            return false;
        }
        return true;
    }

    private boolean hasChanges() {
        // The original's location and photoDesc were made non-null in initContent, which lets
        // equals be called on them here.
        return reponseResult.ppid != updateParam.ppid || !reponseResult.location.equals(updateParam.location)
                || !reponseResult.nodeId.equals(updateParam.nodeId) || reponseResult.photoDate != updateParam.photoDate
                || !reponseResult.photoDesc.equals(updateParam.photoDesc) || attachmentsChanged();
    }

    private boolean attachmentsChanged() {
        // Compares position by position, so an equal-size list still counts as changed when an
        // item is a new local file or a name differs. For example, original [A, B] edited to [B,
        // new C] fails at index 0, because B's name is not A's.
        if (reponseResult.attachments.size() == updateParam.attachments.size()) {
            for (int i = 0; i < reponseResult.attachments.size(); i++) {
                GetProgressPhotoInfoEvent.AttachmentParam reponse = reponseResult.attachments.get(i);
                ProgressEntity.AttachmentEditParam editParam = updateParam.attachments.get(i);
                if (!TextUtils.isEmpty(editParam.localFilePath)) {
                    //有新插入的
                    return true;
                } else if (!editParam.fileName.equals(reponse.fileName)) {
                    //有删除或名称修改
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rebuilds the list from what photoView shows now, so it can be called again before each check
     * or upload without duplicating entries.
     */
    private void syncAttachments() {
        //同步服务器传来的id
        updateParam.attachments.clear();
        for (Attachments.AttachmentItem it : photoView.getAttachment()) {
            // An item without a filePath is a loaded one: its original params are looked up by the
            // attachmentId in data and given the displayed name, so a rename is picked up. Items
            // that have a path are new files.
            if (it.filePath == null) {
                ProgressEntity.AttachmentEditParam params = new ProgressEntity.AttachmentEditParam(attachmentMap.get((String) it.data));
                //使用当前显示的名称
                params.fileName = it.name;
                updateParam.attachments.add(params);
            } else {
                updateParam.attachments.add(new ProgressEntity.AttachmentEditParam(it));
            }
        }

    }

    /**
     * 处理结果
     */
    public void onEventMainThread(ProgressEntity.UpdateProgressPhotoResult res) {
        dismissBusyIndicator();
        // On success the screen finishes and four AppState refresh flags are set; a failure
        // already marked as handled shows nothing.
        if (res.isSucc) {
            // finish activity
            showToast("编辑成功");
            finish();
            //刷新进度页面
            AppState.getInstance().needRefreshTimeline = true;
            AppState.getInstance().needRefreshProgressDetail = true;

            AppState.getInstance().needRefreshMine = true;
            AppState.getInstance().needRefreshPhotoDetail = true;
        } else if (!res.isExceptionHandled) {
            showToast(res.getErrMsg());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 101 with data is used: the chosen node's type name is shown, and its
        // type id becomes nodeId.
        if (resultCode == 101 && data != null) {
            NodeEvent.Node node = (NodeEvent.Node) data.getSerializableExtra("select_node");
            tvType.setText(node.nodeTypeName);
            updateParam.nodeId = node.nodeTypeId;
        }
    }

}
