/*
 * Binds collaboration rows and reads two pieces of shared state per row: the picture markers in
 * SharedDataCache for the color bar and the type list in TroubleConfig for the type name. A row
 * whose marker is missing gets a transparent bar.
 */
package com.selroria.bimview4phone.ui.adapter;

import android.graphics.Color;
import android.view.View;

import com.chad.library.a.a.e_2;
import com.chad.library.a.a.h;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.config.TroubleConfig;
import com.selroria.bimview4phone.events.GetCooperationTypeEvent;
import com.selroria.mylubancommon.cache.SharedDataCache;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.events.GetCooperationIdentifyEvent;
import com.selroria.mylubancommon.util.DateUtils;

import java.util.List;

/**
 * 协作列表：名称（高亮搜索词）、类型、状态、更新时间、颜色标识与未读标记。标识不在缓存中时请求刷新标识列表。
 */
public class CollaborationAdapter extends h<CollaborationEntity.BVCollaborationInfo> {

    public interface IdentifyRefreshListener {
        void onIdentifyRefresh();
    }

    private String searchKey;
    private IdentifyRefreshListener identifyRefreshListener;

    public CollaborationAdapter(int layoutResId, List<CollaborationEntity.BVCollaborationInfo> data) {
        super(layoutResId, data);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void setIdentifyRefreshListener(IdentifyRefreshListener listener) {
        this.identifyRefreshListener = listener;
    }

    public void removeItemByCoid(String coid) {
        // Stops at the first row whose coid matches; a row with a null coid throws
        // NullPointerException, and no match does nothing.
        for (int i = 0; i < g().size(); i++) {
            if (g().get(i).coid.equals(coid)) {
                b(i);
                return;
            }
        }
    }

    @Override
    protected void a(e_2 holder, CollaborationEntity.BVCollaborationInfo item) {
        holder.a(R.id.tv_co_name, item.name, searchKey)
                .a(R.id.tv_co_status, item.status)
                .a(R.id.tv_co_time, item.updateTime == null ? "" : DateUtils.formatTimeMillis(item.updateTime, true))
                .a(R.id.tv_co_type, typeName(item.typeId))
                .e(R.id.iv_co_unread, item.isRead ? View.INVISIBLE : View.VISIBLE);
        GetCooperationIdentifyEvent.PicMarker marker = null;
        // The loop does not break, so when several markers share the id, the last one is used.
        for (GetCooperationIdentifyEvent.PicMarker m : SharedDataCache.getInstance().picMarkers) {
            if (item.markerId != null && m.id == item.markerId) {
                marker = m;
            }
        }
        if (marker != null) {
            // marker.color must be a string that Color.parseColor accepts, such as "#FF0000", or
            // it throws IllegalArgumentException.
            holder.b(R.id.v_co_identify, Color.parseColor(marker.color));
        } else {
            holder.b(R.id.v_co_identify, Color.TRANSPARENT);
            // This runs on every bind of such a row, so the listener can be called many times
            // before the markers arrive.
            if (item.markerId != null && identifyRefreshListener != null) {
                identifyRefreshListener.onIdentifyRefresh();
            }
        }
    }

    private static String typeName(String typeId) {
        // A linear scan by typeId; an unknown or null typeId gives an empty name.
        for (GetCooperationTypeEvent.CoTypeVo type : TroubleConfig.getInstance().coTypes) {
            if (type.typeId.equals(typeId)) {
                return type.name;
            }
        }
        return "";
    }
}
