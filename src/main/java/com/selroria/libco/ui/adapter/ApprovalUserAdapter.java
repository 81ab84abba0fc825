/*
 * Fills each approver row of a flow-chart node with an avatar, a display name and a left-staff
 * marker; FlowChartAdapter creates one of these per node with the rvitem_approval_userlist layout.
 */
package com.selroria.libco.ui.adapter;

import android.text.TextUtils;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.libco.R;
import com.selroria.libco.jobparam.ProcessEntity;
import com.selroria.mobileui.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class ApprovalUserAdapter extends h<ProcessEntity.ApprovalUsers> {

    private DisplayImageOptions avatarOptions = ImageLoaderHelper.createDiskOptions(R.drawable.dyna_ph, R.drawable.dyna_ph);

    public ApprovalUserAdapter(int layoutResId, List<ProcessEntity.ApprovalUsers> data) {
        super(layoutResId, data);
        // Every constructor call sets the default image on the instance returned by getInstance,
        // not on this adapter alone.
        ImageLoaderHelper
                .getInstance()
                .setDefaultImageRes(R.drawable.dyna_ph);
    }

    @Override
    protected void a(e_2 holder, ProcessEntity.ApprovalUsers item) {
        if(item != null) {
            CircleImageView avatar = holder.a(R.id.civ_userheadphoto);
            ImageLoaderHelper.getInstance().displayImage(item.portraitUuid, avatar, avatarOptions);
            // realName is shown when non-empty, otherwise userName.
            holder.a(R.id.tv_username, (!TextUtils.isEmpty(item.realName))?item.realName : item.userName);
            // The empty string clears the marker on a reused row.
            holder.a(R.id.tv_isLeave, item.isLeave?"(已离职)" : "");
        }
    }
}
