/*
 * Offers two upload quality options, compressed (type 2) and uncompressed (type 1), and marks the
 * current one from the "choose_type" extra. A tap on either option stores the type, updates both
 * check icons and sends the choice to UpLoadDocActivity.
 */
package com.selroria.bimview4phone.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selroria.bimview4phone.R;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

public class ChoosePicQualityActivity extends MyLubanBaseActivity {

    private RelativeLayout compressLayout, noCompressLayout;
    private ImageView compressImage, noCompressImage;
    private TopBar topBar;
    private int chooseType;

    @Override
    protected void bindView() {
        setContentView(R.layout.choose_pic_quality_activity);
        compressLayout = (RelativeLayout) getViewById(R.id.compress_rl);
        noCompressLayout = (RelativeLayout) getViewById(R.id.no_compress_rl);
        compressImage = (ImageView) getViewById(R.id.compress_pic);
        noCompressImage = (ImageView) getViewById(R.id.no_compress_pic);
        // Defaults to 2 when the extra is missing, so the compressed option is marked.
        chooseType = getIntent().getIntExtra("choose_type", 2);
        topBar = (TopBar) getViewById(R.id.topbar_upload_picqu);
    }

    @Override
    protected void initView() {
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "上传模式", R.drawable.topbar_bg1);
        // Any value other than 2 marks the uncompressed option.
        if (chooseType == 2) {
            updateCheckState(true);
        } else {
            updateCheckState(false);
        }
        compressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 2;
                updateCheckState(true);
                // The choice is sent at once; there is no separate confirm step.
                openUploadActivity();
            }
        });

        noCompressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType = 1;
                updateCheckState(false);
                openUploadActivity();
            }
        });

        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
    }

    private void updateCheckState(boolean compressType) {
        if (compressType) {
            compressImage.setImageResource(R.drawable.comp_list_check);
            noCompressImage.setImageResource(R.drawable.comp_list_uncheck);
        } else {
            compressImage.setImageResource(R.drawable.comp_list_uncheck);
            noCompressImage.setImageResource(R.drawable.comp_list_check);
        }
    }

    //回到上传文档的Activity
    private void openUploadActivity() {
        // Passes the tag 5 under type_key_on_new_intent and the chosen type under picqu_value.
        // CLEAR_TOP also removes this activity when an UpLoadDocActivity instance sits below it.
        Intent intent = new Intent(ChoosePicQualityActivity.this, UpLoadDocActivity.class);
        intent.putExtra("type_key_on_new_intent", 5);
        intent.putExtra("picqu_value", chooseType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //如果栈中已经有这个Activity,让该Activity到达栈顶，并清除该Activity上面的activity页面
        startActivity(intent);
    }
}
