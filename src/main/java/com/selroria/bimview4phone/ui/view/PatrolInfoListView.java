/*
 * Shows an editable list of patrol records, one row per mark, below a header with project,
 * template, location and an offline notice. setPatrolInfos must run first: it builds the adapter
 * and header and splits the given marks into used and available lists. The add, switch and remove
 * dialogs then keep those lists in step, and each one reports through onAvailabilityChanged
 * whether any mark is left to add. Rows write result, remark and photos straight into their
 * PatrolInfo objects, which the export, validation and abnormal-result methods read later. The
 * host screen must forward onActivityResult so that photos picked for a row reach that row's
 * record.
 */
package com.selroria.bimview4phone.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.PatrolLog;
import com.selroria.bimview4phone.cache.RsMarkCache;
import com.selroria.bimview4phone.events.AddPatrolEvent;
import com.selroria.bimview4phone.events.PatrolEntity;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.view.attachment.Attachments.AttachmentItem;
import com.selroria.mylubancommon.ui.view.attachment.LBPhotoView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PatrolInfoListView extends RecyclerView {
    /**
     * Built once by initJoinPoints in the static initializer; collectAddLog needs it to create
     * each JoinPoint.
     */
    private static JoinPoint.StaticPart collectAddLogStaticPart;

    private Context context;
    /**
     * allMarks keeps every mark passed to setPatrolInfos in its given order, usedMarks holds the
     * marks assigned to rows, and availableMarks holds the rest. filterAvailableMarks uses
     * allMarks to restore the original order.
     */
    private List<String> allMarks;
    private List<String> usedMarks;
    private List<String> availableMarks;
    /**
     * Reset to empty by each setPatrolInfos call and filled only by removePatrolInfo. So in mode 1
     * a newly added row gets a markId only if that mark was earlier removed from a row that
     * carried one.
     */
    private Map<String, String> markIdsByName;

    /**
     * Either 1 or 2, set by setPatrolInfos. Mode 2 hides the header arrow, lets usable rows switch
     * marks, and takes mark ids from RsMarkCache for the current enterprise.
     */
    private int patrolMode;
    /**
     * Labels for the result values: index 0 is PASS and index 1 is ERROR, so PatrolInfo.result is
     * used directly as an index into this array.
     */
    private final String[] stateNames;
    private TextView locationNameView;

    private PatrolInfoAdapter adapter;
    /**
     * The row holder and record whose photo add button was tapped last; onActivityResult sends the
     * returned photos to them.
     */
    private e_2 activePhotoHolder;
    private PatrolEntity.PatrolInfo activePatrolInfo;
    private PatrolInfoListViewListener listener;

    static {
        initJoinPoints();
    }

    public PatrolInfoListView(Context context) {
        this(context, null);
    }

    public PatrolInfoListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        stateNames = new String[] {
            AddPatrolEvent.PatrolState.PASS.nameOf(),
            AddPatrolEvent.PatrolState.ERROR.nameOf()
        };
        // Mode stays 1 until setPatrolInfos supplies one.
        patrolMode = 1;
        this.context = context;
    }

    public void setPatrolInfoListViewListener(PatrolInfoListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Returns without doing anything when patrolInfos is null or empty, which leaves the adapter
     * unset, so the methods that use the adapter depend on an earlier call with rows. Rows get a
     * delete button only when more than one mark is given. Example: marks [A, B, C] with rows for
     * A and C give usedMarks [A, C] and availableMarks [B], and the listener is told true.
     */
    public void setPatrolInfos(int patrolMode,
            List<PatrolEntity.PatrolInfo> patrolInfos,
            List<String> marks,
            String projectName,
            String templateName,
            String locationName,
            boolean hasOfflineData) {
        if (patrolInfos == null || patrolInfos.isEmpty()) return;
        this.patrolMode = patrolMode;

        allMarks = new ArrayList<>();
        usedMarks = new ArrayList<>();
        availableMarks = new ArrayList<>();
        markIdsByName = new HashMap<>();

        // The adapter must exist before initHeader runs, because the header is handed to adapter.b
        // there.
        setLayoutManager(new LinearLayoutManager(context));
        adapter = new PatrolInfoAdapter(R.layout.view_patrol_info_edit, patrolInfos, marks.size() > 1);
        setAdapter(adapter);

        initHeader(projectName, templateName, locationName, hasOfflineData);

        // A mark shared by two rows is added to usedMarks twice; availableMarks excludes any mark
        // used at least once.
        for (PatrolEntity.PatrolInfo patrolInfo : patrolInfos) {
            usedMarks.add(patrolInfo.mark);
        }
        for (String mark : marks) {
            allMarks.add(mark);
            if (!usedMarks.contains(mark)) {
                availableMarks.add(mark);
            }
        }
        if (listener != null) {
            listener.onAvailabilityChanged(!availableMarks.isEmpty());
        }
    }

    /**
     * Inflates the header, connects the location row to listener.onLocationClick, and shows
     * fallback text when the project or location name is empty. locationNameView is kept so
     * setLocationName can update it later.
     */
    private void initHeader(String projectName, String templateName, String locationName, boolean hasOfflineData) {
        LinearLayout header = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.header_add_patrol, null);
        TextView patrolOfflineDesc = (TextView) header.findViewById(R.id.tv_patrol_offline_desc);
        TextView patrolName = (TextView) header.findViewById(R.id.tv_patrol_name);
        TextView patrolContent = (TextView) header.findViewById(R.id.tv_patrol_content);
        locationNameView = (TextView) header.findViewById(R.id.tv_locationName);

        ImageView ivArrow = (ImageView) header.findViewById(R.id.iv_arrow);
        // In mode 2 only the arrow is hidden; the location row still takes taps.
        if (patrolMode == 2) {
            ivArrow.setVisibility(INVISIBLE);
        }

        LinearLayout locationLayout = (LinearLayout) header.findViewById(R.id.llyt_location);
        locationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLocationClick();
                }
            }
        });

        adapter.b(header);

        patrolOfflineDesc.setVisibility(hasOfflineData ? VISIBLE : GONE);
        patrolName.setText(TextUtils.isEmpty(projectName) ? "暂无该信息" : projectName);

        if (TextUtils.isEmpty(templateName)) {
            patrolContent.setVisibility(GONE);
        } else {
            patrolContent.setVisibility(VISIBLE);
            patrolContent.setText(templateName);
        }

        locationNameView.setText(TextUtils.isEmpty(locationName) ? "获取地理位置" : locationName);
    }

    /**
     * Does nothing if called before setPatrolInfos has built the header.
     */
    public void setLocationName(String str) {
        if (locationNameView != null) {
            locationNameView.setText(str);
        }
    }

    /**
     * Acts only after a row's photo add button has been tapped. That row's LBPhotoView handles the
     * result, and its attachment list then replaces the record's photoInfos, so validation and
     * export see the new photos.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activePhotoHolder != null & activePatrolInfo != null) {
            LBPhotoView photoView = activePhotoHolder.a(R.id.lbpv_patrol);
            photoView.handleActivityResult(requestCode, resultCode, data);
            activePatrolInfo.photoInfos = photoView.getAttachment();
        }
    }

    /**
     * Allows at most five rows. Otherwise it offers the available marks in allMarks order. Picking
     * one creates a record with a random UUID id and takes its markId from markIdsByName in mode 1
     * or from RsMarkCache for the current enterprise in mode 2. The mark then moves from available
     * to used.
     */
    public void showAddMarkDialog() {
        if (adapter.g().size() == 5) {
            Toast.makeText(context, "最多添加5组", Toast.LENGTH_SHORT).show();
        } else {
            if (availableMarks != null && !availableMarks.isEmpty()) {
                if (usedMarks.contains(availableMarks.get(0))) {
                    Toast.makeText(context, "该标识已存在，请重新选择标识", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] usableItems = new String[availableMarks.size()];
                // The dialog's which index is read back from usableMarks, whose order matches the
                // labels copied below.
                final List<String> usableMarks = filterAvailableMarks(availableMarks);
                for (int i = 0; i < usableMarks.size(); i++) {
                    usableItems[i] = usableMarks.get(i);
                }
                new AlertDialog.Builder(context).setItems(usableItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String mark = usableMarks.get(which);
                        PatrolEntity.PatrolInfo patrolInfo = new PatrolEntity.PatrolInfo();
                        patrolInfo.id = UUID.randomUUID().toString();
                        patrolInfo.mark = mark;
                        if (patrolMode == 1) {
                            patrolInfo.markId = markIdsByName.get(mark);
                        } else {
                            patrolInfo.markId = RsMarkCache.getInstance().markIdsByEnterprise.get(SessionManager.getInstance().getCurrentEnterpriseId()).get(mark);
                        }

                        adapter.a(patrolInfo);
                        usedMarks.add(mark);
                        availableMarks.remove(mark);
                        if (listener != null) {
                            listener.onAvailabilityChanged(!availableMarks.isEmpty());
                        }
                        smoothScrollToPosition(usedMarks.size() + 1);
                    }
                }).show().setCanceledOnTouchOutside(true);
            } else {
                Toast.makeText(context, "没有标识可添加", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies each row's mark id, name, result, remark and photo list into a new RsLogDataLocal,
     * giving an empty list when there are no rows. The same photo list reference is assigned, not
     * a new list.
     */
    public ArrayList<PatrolEntity.RsLogDataLocal> getRsLogDataLocalList() {
        ArrayList<PatrolEntity.RsLogDataLocal> dataLocals = new ArrayList<>();
        if (!adapter.g().isEmpty()) {
            for (PatrolEntity.PatrolInfo appPatrolInfo : adapter.g()) {
                PatrolEntity.RsLogDataLocal rsLogDataLocal = new PatrolEntity.RsLogDataLocal();
                rsLogDataLocal.rsMarkId = appPatrolInfo.markId;
                rsLogDataLocal.result = appPatrolInfo.result; //默认为0 正常，1 异常
                rsLogDataLocal.remark = appPatrolInfo.remark;
                rsLogDataLocal.rsMarkName = appPatrolInfo.mark;
                rsLogDataLocal.photoInfos = appPatrolInfo.photoInfos;
                dataLocals.add(rsLogDataLocal);
            }
        }
        return dataLocals;
    }

    /**
     * Checks rows in order and stops at the first one that lacks a markId or photos; it shows a
     * toast and scrolls there. Position i + 1 matches the offset of one that afterTextChanged
     * subtracts from getLayoutPosition(). Having no rows also fails.
     */
    public boolean validatePatrolInfos() {
        if (!adapter.g().isEmpty()) {
            for (int i = 0; i < adapter.g().size(); i++) {
                if (TextUtils.isEmpty(adapter.g().get(i).markId)) {
                    Toast.makeText(context, "巡检类型不能为空", Toast.LENGTH_SHORT).show();
                    smoothScrollToPosition(i + 1);
                    return false;
                } else if (adapter.g().get(i).photoInfos.isEmpty()) {
                    Toast.makeText(context, "巡检【" + adapter.g().get(i).mark + "】照片不能为空", Toast.LENGTH_SHORT).show();
                    smoothScrollToPosition(i + 1);
                    return false;
                }
            }
            return true;
        } else {
            Toast.makeText(context, "至少添加一组巡检记录", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Result 1 is the ERROR state; returns true as soon as any row has it.
     */
    public boolean hasAbnormalResult() {
        for (PatrolEntity.PatrolInfo patrolInfo : adapter.g()) {
            if (patrolInfo.result == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * For rows with result 1, joins each non-empty remark, prefixed by its mark in brackets, with
     * newlines. Photos are keyed by filePath, so a photo on two rows appears once. Example: rows A
     * with remark leak and B with remark crack give 【A】leak, a newline, then 【B】crack. Attachments
     * follow HashMap iteration order, not row order.
     */
    public Pair<String, List<AttachmentItem>> getAbnormalLogData() {
        String str = "";
        List<AttachmentItem> attachments = new ArrayList<>();
        Map<String, AttachmentItem> attachmentItemMap = new HashMap<>();
        for (PatrolEntity.PatrolInfo patrolInfo : adapter.g()) {
            if (patrolInfo.result == 1) {
                if (patrolInfo.remark != null && !patrolInfo.remark.equals("")) {
                    String remark = "【" + patrolInfo.mark + "】" + patrolInfo.remark;
                    if (str.equals("")) {
                        str = str + remark;
                    } else {
                        str = str + "\n" + remark;
                    }
                }
                List<AttachmentItem> photoInfos = patrolInfo.photoInfos;
                if (photoInfos != null) {
                    for (AttachmentItem item : photoInfos) {
                        attachmentItemMap.put(item.filePath, item);
                    }
                }
            }
        }
        for (Map.Entry<String, AttachmentItem> entry : attachmentItemMap.entrySet()) {
            attachments.add(entry.getValue());
        }
        return new Pair<>(str, attachments);
    }

    /**
     * which is 0 or 1, so it is stored as the result and also picks the label.
     */
    private void showResultDialog(final TextView tvResult, final PatrolEntity.PatrolInfo patrolInfo) {
        new AlertDialog.Builder(context).setItems(stateNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tvResult.setText(stateNames[which]);
                patrolInfo.result = which;
            }
        }).show().setCanceledOnTouchOutside(true);
    }

    /**
     * Finds the row by id rather than by reference and stops after the first match. Its mark goes
     * back to availableMarks only if it is in allMarks. Its markId is also stored in
     * markIdsByName, so a later add of that mark in mode 1 can reuse it. usedMarks.remove drops a
     * single occurrence, so a duplicate mark stays used.
     */
    private void removePatrolInfo(PatrolEntity.PatrolInfo patrolInfo) {
        for (Iterator<PatrolEntity.PatrolInfo> it = adapter.g().iterator(); it.hasNext(); ) {
            if (it.next().id.equals(patrolInfo.id)) {
                usedMarks.remove(patrolInfo.mark);
                if (allMarks.contains(patrolInfo.mark)) {
                    availableMarks.add(patrolInfo.mark);
                    markIdsByName.put(patrolInfo.mark, patrolInfo.markId);
                }
                it.remove();
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onAvailabilityChanged(!availableMarks.isEmpty());
                }
                break;
            }
        }
    }

    /**
     * Does nothing when the current mark is picked again. Otherwise it swaps the old and new marks
     * between usedMarks and availableMarks. The old mark is offered again only if the row was
     * usable, so a mark without a task is not put back. The markId always comes from RsMarkCache,
     * because this dialog is only opened from mode 2 rows, and afterwards the row counts as
     * usable.
     */
    private void showMarkDialog(final TextView tvMark, final List<String> marks, final PatrolEntity.PatrolInfo patrolInfo) {
        new AlertDialog.Builder(context).setItems(marks.toArray(new String[]{}), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!patrolInfo.mark.equals(marks.get(which))) {
                    usedMarks.add(marks.get(which));
                    usedMarks.remove(patrolInfo.mark);
                    availableMarks.remove(marks.get(which));
                    if (patrolInfo.isUsable) {
                        availableMarks.add(patrolInfo.mark);
                    }

                    patrolInfo.mark = marks.get(which);
                    patrolInfo.markId = RsMarkCache.getInstance().markIdsByEnterprise.get(SessionManager.getInstance().getCurrentEnterpriseId()).get(marks.get(which));
                    tvMark.setText(marks.get(which));
                    patrolInfo.isUsable = true;
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onAvailabilityChanged(!availableMarks.isEmpty());
                    }
                }
            }
        }).show().setCanceledOnTouchOutside(true);
    }

    /**
     * Keeps the entries of marks that are in allMarks, in allMarks order. Example: allMarks [A, B,
     * C] and marks [C, A, X] give [A, C], and X is dropped.
     */
    private List<String> filterAvailableMarks(List<String> marks) {
        List<String> availableMarks = new ArrayList<>();
        for (String mark : allMarks) {
            if (marks.contains(mark)) {
                availableMarks.add(mark);
            }
        }
        return availableMarks;
    }

    /**
     * Binds one PatrolInfo per row. deleteEnabled is fixed when the adapter is built and shows or
     * hides the delete button on every row.
     */
    private class PatrolInfoAdapter extends c_2<PatrolEntity.PatrolInfo> {
        private boolean deleteEnabled;

        public PatrolInfoAdapter(int layoutResId, List<PatrolEntity.PatrolInfo> data,
                boolean deleteEnabled) {
            super(layoutResId, data);
            this.deleteEnabled = deleteEnabled;
        }

        @Override
        protected void a(final e_2 helper, final PatrolEntity.PatrolInfo patrolInfo) {
            ImageView ivDelete = helper.a(R.id.iv_patrol_info_delete);
            RelativeLayout rLayoutMark = helper.a(R.id.rlyt_patrol_info_mark);
            final TextView tvMark = helper.a(R.id.tv_patrol_info_mark);
            RelativeLayout rLayoutState = helper.a(R.id.rlly_patrol_info_state);
            final TextView tvState = helper.a(R.id.tv_patrol_info_state);
            final EditText etDetail = helper.a(R.id.et_patrol_info_detail);
            final TextView tvDetailLimit = helper.a(R.id.tv_patrol_info_detail_limit);
            final LBPhotoView photoView = helper.a(R.id.lbpv_patrol);

            photoView.setOnItemOperateListener(new LBPhotoView.ItemOperateListener() {
                @Override
                public void onItemClick(AttachmentItem attachmentItem, int position) {

                }

                @Override
                public void onItemDelete(AttachmentItem attachmentItem, int position) {
                    // Only photo deletes and long presses are logged; a plain tap does nothing
                    // here.
                    collectAddLog(ProjectLogService.OperationType.PHOTO_DELETE_PATROL.getLabel());
                }

                @Override
                public void onItemLongClick(AttachmentItem attachmentItem, int position) {
                    collectAddLog(ProjectLogService.OperationType.PHOTO_RENAME_PATROL.getLabel());
                }
            });

            // Mode 1 rows cannot change mark. Usable mode 2 rows show a dropdown that offers the
            // current mark plus the available ones. Unusable rows show a failure icon and offer
            // switch or delete, or only delete when no mark is left.
            switch (patrolMode) {
                case 1:
                    rLayoutMark.setClickable(false);
                    break;

                case 2:
                    if (patrolInfo.isUsable) {
                        Drawable drawable = mContext.getResources().getDrawable(R.drawable.iv_arrow_down_small);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        tvMark.setCompoundDrawables(null, null, drawable, null);
                        tvMark.setCompoundDrawablePadding(16);
                        rLayoutMark.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                List<String> marks = new ArrayList<>();
                                marks.add(patrolInfo.mark);
                                marks.addAll(availableMarks);
                                showMarkDialog(tvMark, filterAvailableMarks(marks), patrolInfo);
                            }
                        });
                    } else {
                        Drawable drawable = mContext.getResources().getDrawable(R.drawable.download_doc_faild);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth() / 2, drawable.getMinimumHeight() / 2);
                        tvMark.setCompoundDrawables(drawable, null, null, null);
                        tvMark.setCompoundDrawablePadding(16);
                        rLayoutMark.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (availableMarks.isEmpty()) {
                                    new AlertDialog.Builder(mContext).setTitle("提示")
                                            .setMessage("没有当前类型的任务，请切换或者删除")
                                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    removePatrolInfo(patrolInfo);
                                                }
                                            }).show().setCanceledOnTouchOutside(true);
                                } else {
                                    new AlertDialog.Builder(mContext).setTitle("提示")
                                            .setMessage("没有当前类型的任务，请切换或者删除")
                                            .setPositiveButton("切换", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    showMarkDialog(tvMark, filterAvailableMarks(availableMarks), patrolInfo);
                                                }
                                            }).setNegativeButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            removePatrolInfo(patrolInfo);
                                        }
                                    }).show().setCanceledOnTouchOutside(true);
                                }
                            }
                        });
                    }
                    break;
            }

            // A record with no mark yet shows a prompt in place of a name.
            tvMark.setText(patrolInfo.mark != null ? patrolInfo.mark : "请选择");

            ivDelete.setVisibility(deleteEnabled ? VISIBLE : GONE);
            ivDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext).setTitle("提示").setMessage("确定删除该组巡检信息？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removePatrolInfo(patrolInfo);
                                }
                            }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
                }
            });

            // result must be 0 or 1 here, otherwise indexing stateNames throws.
            tvState.setText(stateNames[patrolInfo.result]);
            rLayoutState.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResultDialog(tvState, patrolInfo);
                }
            });

            if (!TextUtils.isEmpty(patrolInfo.remark)) {
                etDetail.setText(patrolInfo.remark);
            } else {
                etDetail.setText("");
            }
            // The watcher is stored in a view tag keyed by the EditText's id, so each rebind
            // detaches the earlier one and only one watcher stays attached to a reused EditText.
            TextWatcher oldWatcher = (TextWatcher) etDetail.getTag(R.id.et_patrol_info_detail);
            if (oldWatcher != null) {
                etDetail.removeTextChangedListener(oldWatcher);
            }
            TextWatcher detailWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shows the typed length out of 150. At exactly 150 the text is 150/150, and
                    // span 0 to 3 colors the leading count 150.
                    tvDetailLimit.setText(s.length() + "/150");
                    if (s.length() == 150) {
                        SpannableStringBuilder spanStr = new SpannableStringBuilder(tvDetailLimit.getText().toString());
                        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_main_txt_select_color)),
                                0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvDetailLimit.setText(spanStr);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes to the record at the holder's current layout position minus one,
                    // rather than to the captured patrolInfo, so this offset must match the list
                    // layout.
                    g().get(helper.getLayoutPosition() - 1).remark = s.toString();
                }
            };
            etDetail.setTag(R.id.et_patrol_info_detail, detailWatcher);
            etDetail.addTextChangedListener(detailWatcher);

            photoView.replaceAttachments(patrolInfo.photoInfos);
            photoView.setOnAddClickListener(new LBPhotoView.OnAddClickListener() {
                @Override
                public void onAddClick() {
                    // Remembers this row so that onActivityResult can deliver the picked photos to
                    // it.
                    activePhotoHolder = helper;
                    activePatrolInfo = patrolInfo;
                }
            });
        }
    }

    /**
     * Builds a JoinPoint from the static descriptor, with this view as both this and target and
     * the label as the argument, then passes it and the label to PatrolLog.
     */
    private void collectAddLog(String method) {
        JoinPoint joinPoint = Factory.makeJP(collectAddLogStaticPart, this, this, method);
        PatrolLog.getInstance().logPatrolOther(joinPoint, method);
    }

    public interface PatrolInfoListViewListener {
        void onLocationClick();
        /**
         * Receives true while at least one mark can still be added.
         */
        void onAvailabilityChanged(boolean available);
    }

    /**
     * Runs once from the static initializer. It builds the static descriptor for the
     * collectAddLog(String) signature that collectAddLog passes to Factory.makeJP.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("PatrolInfoListView.java", PatrolInfoListView.class);
        collectAddLogStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "collectAddLog",
                        "com.selroria.bimview4phone.ui.view.PatrolInfoListView", "java.lang.String",
                        "function", "", "void"), 528);
    }
}
