package com.selroria.mylubancommon.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.util.AppPackageUtils;

public class SoftwareProtocolActivity extends MyLubanBaseActivity implements View.OnClickListener {
    private TopBar topBar;
    private TextView siteTv;
    private TextView mailTv;
    private TextView forumTv;

    @Override
    protected boolean isEnableDbClickBack2Exit() {
        return false;
    }

    @Override
    protected void bindView() {

        siteTv = getViewById(R.id.site_tv);
        mailTv = getViewById(R.id.mail_tv);
        forumTv = getViewById(R.id.forum_tv);
    }

    @Override
    protected void initView() {
        topBar = getViewById(R.id.topbar_software);
        // Only the first top-bar button is given a drawable, and clicking it finishes the
        // activity.
        topBar.init(R.drawable.topbar_back_selector, -1, -1, getString(R.string.software_activity_title), R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        TextView mSoftwareContent = (TextView) findViewById(R.id.software_protocol_content);
        // Html.fromHtml turns the markup in the resource string into styled text.
        mSoftwareContent.setText(Html.fromHtml(AppContext.getContext().getString(R.string.sys_treaty_content).toString()));

        siteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI hands the page to whatever app handles web links.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.company.example"));
                startActivity(intent);
            }
        });


        mailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI opens a mail composer addressed to that mailbox.
                Intent intent =new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:support@company.example"));
                startActivity(intent);
            }
        });

        forumTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.forum.example"));
                startActivity(intent);
            }
        });
        // Fills "%s V%s" with the app name and the value from AppPackageUtils.getPackageName.
        String version = String.format("%s V%s", "示例应用", AppPackageUtils.getPackageName());
        ((TextView) findViewById(R.id.tv_app_name_version)).setText(version);
        ((TextView) findViewById(R.id.tv_copyright)).setText("©2015-2019 示例集团 版权所有");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_software_protocol);
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }
}
