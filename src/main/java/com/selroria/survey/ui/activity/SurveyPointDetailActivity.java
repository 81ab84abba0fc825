/*
 * Shows one survey point read-only and opens the edit page for it on request. launch packs the
 * point id, the in-range flag and the department info into the intent. onCreate reads them back
 * through loadIntentData, which fills the department fields at once and starts a
 * SurveyPointDetailJob. The job's result comes back through onEventMainThread, which stores the
 * entity and fills the point fields or shows the error view. The stored entity is what the edit
 * button forwards, and a RESULT_OK return with request code 100 repeats the whole load.
 */
package com.selroria.survey.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.attachment.Attachments;
import com.selroria.mylubancommon.ui.view.attachment.LBWebPhotoView;
import com.selroria.mylubancommon.util.AppHelper;
import com.selroria.survey.R;
import com.selroria.survey.events.DeptInfoEntity;
import com.selroria.survey.events.SurveyPointDetailEntity;
import com.selroria.survey.job.SurveyPointDetailJob;

import java.util.ArrayList;

/** 勘测点详情
 */

public class SurveyPointDetailActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private TextView editTv, hintTv, projectNameTv, ownerUnitTv, surveyUnitTv, operatorTv, pointNoTv, typeTv, depthTv, locationTv;
    private LBWebPhotoView photoView;

    private LinearLayout errorView;
    private ImageView errorImage;
    private TextView errorText;
    private Button retryBtn;

    /**
     * Read from the intent, shown in the project and unit fields, and forwarded unchanged to the
     * edit page.
     */
    private DeptInfoEntity.DeptInfo deptInfo;
    private String pointId;
    /**
     * Defaults to false when the intent has no "is_in_range" extra; it is only forwarded to the
     * edit page.
     */
    private boolean inRange;    // 是否在范围内
    /**
     * Null until the first successful load; the edit button ignores taps while it is null, and
     * fillViews and buildPictures both read it.
     */
    private SurveyPointDetailEntity.Entity entity;

    /**
     * The extra keys "id", "is_in_range" and "dept_info" must match the ones loadIntentData reads;
     * the department info is read back with getSerializableExtra.
     */
    public static void launch(Activity activity, String pointId, DeptInfoEntity.DeptInfo deptInfo, boolean isInRange) {
        Intent intent = new Intent(activity, SurveyPointDetailActivity.class);
        intent.putExtra("id", pointId);
        intent.putExtra("is_in_range", isInRange);
        intent.putExtra("dept_info", deptInfo);
        activity.startActivity(intent);
    }


    @Override
    protected void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_survey_point_detail);
    }

    /**
     * Opting in to the event bus is what lets onEventMainThread receive the
     * SurveyPointDetailEntity.Result posted for the request.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate because loadIntentData writes into projectNameTv and the other
        // fields, which must already be bound by then.
        loadIntentData();
    }

    @Override
    protected void bindView() {
        super.bindView();
        topBar = findViewById(R.id.topbar_survey_point);
        editTv = findViewById(R.id.tv_edit);
        hintTv = findViewById(R.id.tv_hint_main);
        projectNameTv = findViewById(R.id.tv_project_name);
        ownerUnitTv = findViewById(R.id.tv_owner_unit);
        surveyUnitTv = findViewById(R.id.tv_survey_unit);
        operatorTv = findViewById(R.id.tv_operating_personnel);
        pointNoTv = findViewById(R.id.tv_survey_point_no);
        typeTv = findViewById(R.id.et_survey_point_type);
        depthTv = findViewById(R.id.et_samling_hole_depth);
        locationTv = findViewById(R.id.tv_location_value);
        photoView = findViewById(R.id.lbav_create_co);

        errorView = findViewById(R.id.error_view);
        errorImage = findViewById(R.id.error_view_image);
        errorText = findViewById(R.id.error_view_text);
        retryBtn = findViewById(R.id.error_view_retry_btn);
    }

    @Override
    protected void initView() {
        super.initView();
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "勘测点信息", R.drawable.topbar_bg2);
        // Photos are display-only on this page; changing them happens on the edit page.
        photoView.setEditable(false);
        bindListeners();
    }

    private void bindListeners() {
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that AppHelper.isRapidClick reports, so a double tap does not open
                // the edit page twice.
                if (AppHelper.isRapidClick()) {
                    return;
                }
                // Null before the first load finishes or after a failed one, when there is nothing
                // to edit.
                if (entity == null) {
                    return;
                }
                AddOrEditSurveyPointActivity.launchEditPage(SurveyPointDetailActivity.this, entity, deptInfo, inRange);
            }
        });
    }

    private void loadIntentData() {
        // A missing extra leaves pointId null, and that null is sent as the request id.
        pointId = getIntent().getStringExtra("id");
        inRange = getIntent().getBooleanExtra("is_in_range", false);
        deptInfo = (DeptInfoEntity.DeptInfo) getIntent().getSerializableExtra("dept_info");

        // Without the extra, the project, owner and survey unit fields keep their layout text.
        if (deptInfo != null) {
            projectNameTv.setText(deptInfo.deptName);
            ownerUnitTv.setText(deptInfo.proprietor);
            surveyUnitTv.setText(deptInfo.inspector);
        }

        // Each call sends a fresh request, so both onCreate and onActivityResult end here.
        requestDetail();
    }

    private void requestDetail() {
        SurveyPointDetailEntity.RequestArg arg = new SurveyPointDetailEntity.RequestArg();
        arg.id = pointId;
        // The indicator stays up until onEventMainThread dismisses it.
        startJobWithBusyIndicator(new SurveyPointDetailJob(arg), "正在加载中");
    }


    public void onEventMainThread(final SurveyPointDetailEntity.Result result){
        // Dismissed first so the indicator closes on success and on every failure alike.
        dismissBusyIndicator();

        // On success the edit button appears and the error view is hidden; a failure with
        // isExceptionHandled set changes nothing else here.
        if (result.isSucc) {
            editTv.setVisibility(View.VISIBLE);
            entity = result.responseData.entity;
            fillViews();

            errorView.setVisibility(View.GONE);
        } else if (!result.isExceptionHandled) {
            // A 404 gets the error view without a retry button and hides the edit button, since
            // there is no point to edit; any other error gets a retry button that calls
            // requestDetail again.
            if (result.errCode == 404) {
                errorView.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.hint_net_error);
                errorText.setText(result.getErrMsg());
                retryBtn.setVisibility(View.GONE);
                editTv.setVisibility(View.GONE);
            }
            else {
                errorView.setVisibility(View.VISIBLE);
                errorImage.setImageResource(R.drawable.hint_net_error);
                errorText.setText(result.getErrMsg());
                retryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestDetail();
                    }
                });
            }
        }
    }

    public ArrayList<Attachments.AttachmentItem> buildPictures() {
        // Stays null, not an empty list, when there is no entity or no pictures; entity.pictures
        // must be non-null because isEmpty is called on it.
        ArrayList<Attachments.AttachmentItem> items = null;
        if (entity != null && !entity.pictures.isEmpty()) {
            items = new ArrayList<>();
            // Each picture becomes one item in the same order, with no local path or URL, its name
            // and size copied, type 1, and data pairing the picture uuid with its thumbnail uuid;
            // two pictures give a two-item list.
            for (SurveyPointDetailEntity.Picture pic : entity.pictures) {
                Attachments.AttachmentItem item = new Attachments.AttachmentItem();
                item.filePath = null;
                item.url = null;
                item.name = pic.name;
                item.size = pic.size;
                item.type = 1;
                item.data = Pair.create(pic.uuid, pic.thumbnailUuid);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Needs a non-null entity, which onEventMainThread sets just before calling it.
     */
    public void fillViews() {
        // For a point numbered K3 the header reads 勘测点-K3.
        hintTv.setText("勘测点-" + entity.no);
        // Falls back to updatedBy when realName is null or empty.
        operatorTv.setText(TextUtils.isEmpty(entity.realName) ? entity.updatedBy : entity.realName);
        pointNoTv.setText(entity.no);
        typeTv.setText(entity.type);
        depthTv.setText(entity.depth);
        // Longitude comes first, then latitude: realLon 120.1 and realLat 30.2 show as 120.1,30.2.
        locationTv.setText(entity.realLon + "," + entity.realLat);
        // buildPictures returns null when there is nothing to show.
        photoView.replaceAttachments(buildPictures());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloading re-reads the same launch extras and fetches the point again, so the edited
        // values show after returning.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK ) {
            loadIntentData();   // 重新加载数据
        }
    }
}
