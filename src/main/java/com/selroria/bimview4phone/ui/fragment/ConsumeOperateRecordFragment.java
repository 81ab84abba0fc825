/*
 * Shows the operation records of one consumption group as a pull-down list. It starts from the
 * list passed in the arguments and is refilled from GetConsumptionOperationJob results for csId,
 * which arrive in onEventMainThread; updateRecords lets the host push a new list. The records
 * field is given to the adapter at construction and is later cleared and refilled before
 * replaceData. The inner adapter draws each record as a timeline row with avatar, name, action,
 * and a date and time fixed to GMT+8.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetConsumptionOperationEvent;
import com.selroria.bimview4phone.jobs.GetConsumptionOperationJob;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.mobileui.adapter.AdapterHelper;
import com.selroria.mobileui.adapter.SimpleAdapter;
import com.selroria.mobileui.widget.CircleImageView;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 录入记录
 *
 */
public class ConsumeOperateRecordFragment extends BVLazyLoadingFragment {

    private PullToRefreshListView listView;
    private ConsumeOperateRecordAdapter adapter;

    /**
     * Comes from the arguments and may be null until setUpList puts an empty list in its place.
     */
    private List<GetConsumptionOperationEvent.ConsumptionOperationInfo> records;
    private String csId;

    public static ConsumeOperateRecordFragment newInstance(String csId, List<GetConsumptionOperationEvent.ConsumptionOperationInfo> records) {
        ConsumeOperateRecordFragment fragment = new ConsumeOperateRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ConsumeOperateRecordFragment.csId", csId);
        bundle.putSerializable("ConsumeOperateRecordFragment.operateRecordList", (Serializable) records);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            csId = bundle.getString("ConsumeOperateRecordFragment.csId");
            // An unchecked cast of the serialized list stored by newInstance.
            records = (List<GetConsumptionOperationEvent.ConsumptionOperationInfo>) bundle.getSerializable("ConsumeOperateRecordFragment.operateRecordList");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_consumedetail_consumeoperaterecord, container, false);
        listView = (PullToRefreshListView) contentView.findViewById(R.id.plv_consumeoperaterecord);
        // The adapter is created here, during view creation, so updateRecords and the event
        // handler depend on this having run.
        setUpList();
        return contentView;
    }

    private void setUpList() {
        // Replacing null keeps the adapter and the clear in onEventMainThread from receiving a
        // null list.
        if (records == null) records = new ArrayList<>();
        adapter = new ConsumeOperateRecordAdapter(getContext(), R.layout.listitem_consumeoperaterecord, records);
        listView.setAdapter(adapter);
        // Only pull-down is enabled, which is why onPullUpToRefresh is empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestRecords();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    public void updateRecords(List<GetConsumptionOperationEvent.ConsumptionOperationInfo> records){
        // Before the view exists, the list passed in is neither shown nor stored.
        if (adapter != null){
            adapter.replaceData(records);
        }
    }
    /**
     * Nothing loads automatically: the argument records are shown, and a request starts only on
     * pull-down, on retry, or when requestRecords is called from outside.
     */
    @Override
    public void initData() {

    }

    public void requestRecords() {
        startJob(new GetConsumptionOperationJob(csId));
    }

    public void onEventMainThread(GetConsumptionOperationEvent event) {
        // Ends the pull indicator for success and failure alike.
        listView.onRefreshComplete();
        if (event.isSucc) {
            listView.clearErrorMsg();
            // A null or empty success result leaves records unchanged and shows the empty-content
            // hint with a retry.
            if (event.consumpOperationInfoList != null && event.consumpOperationInfoList.size() > 0) {
                records.clear();
                records.addAll(event.consumpOperationInfoList);
                adapter.replaceData(records);
            } else {
                listView.setErrorMsg(R.drawable.hint_content_empty, "没有查询到消耗量数据", new PullToRefreshBase.OnRetryListener() {
                    @Override
                    public void onNetRetry() {
                        requestRecords();
                    }
                });
            }
        } else {
            if(event.isExceptionHandled) return;
            String errMsg = "";
            // Error code 1001 falls back to a fixed permission message when errMsg is null or
            // empty.
            if (event.errCode == 1001) {
                errMsg = (event.errMsg == null || event.errMsg.isEmpty()) ? "无\"查看消耗量\"功能使用权限，请联系企业管理员" : event.errMsg;
            } else {
                errMsg = event.getErrMsg();
            }
            // Shows a full error hint with retry only when no rows are displayed; otherwise a
            // toast appears and the rows stay.
            if (adapter.getData().isEmpty()) {
                listView.setErrorMsg(R.drawable.hint_net_error, errMsg, new PullToRefreshBase.OnRetryListener() {
                    @Override
                    public void onNetRetry() {
                        requestRecords();
                    }
                });
            } else {
                Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    class ConsumeOperateRecordAdapter extends SimpleAdapter<GetConsumptionOperationEvent.ConsumptionOperationInfo> {

        /**
         * Built once per adapter and reused for every row's avatar.
         */
        private DisplayImageOptions displayOptions = ImageLoaderHelper.createDiskOptions(R.drawable.dyna_ph, R.drawable.dyna_ph);


        public ConsumeOperateRecordAdapter(Context context, int layoutResId, List<GetConsumptionOperationEvent.ConsumptionOperationInfo> datas) {
            super(context, layoutResId, datas);
            // Sets the default image on the shared ImageLoaderHelper instance, not only for this
            // adapter.
            ImageLoaderHelper.getInstance().setDefaultImageRes(R.drawable.dyna_ph);
        }

        @Override
        protected void convert(AdapterHelper helper, GetConsumptionOperationEvent.ConsumptionOperationInfo item) {
            CircleImageView avatar = helper.getView(R.id.civ_operationTypeIcon);
            ImageLoaderHelper.getInstance().displayImage(item.uuid, avatar, displayOptions);
            // Uses realname unless it is null or empty, then username. operationType 0 reads as
            // entered and any other value as edited. The top line is hidden on the first row and
            // the bottom line on the last, so a single row shows neither.
            helper.setText(R.id.tv_operater, (item.realname != null && !item.realname.isEmpty()) ? item.realname : item.username)
                    .setText(R.id.tv_describe, item.operationType == 0 ? "录入了本组消耗量" : "编辑了本组消耗量")
                    .setText(R.id.tv_date, formatDate(item.createTimeMills))
                    .setText(R.id.tv_time, formatTime(item.createTimeMills))
                    .setVisible(R.id.topVerticalLine, helper.getPosition() != 0)
                    .setVisible(R.id.bottomVerticalLine, helper.getPosition() != getData().size() - 1);
        }

        /**
         * Uses a fixed GMT+8 zone so the text does not depend on the device zone; for example,
         * timestamp 0 gives 1970.01.01.
         */
        public String formatDate(long timeStamp) {
            Date date = new Date(timeStamp);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));// 这里需要注意时区问题
            // format(Object) takes a Number as epoch milliseconds, so passing the Long gives the
            // same text as passing the Date.
            return simpleDateFormat.format(Long.valueOf(date.getTime()));
        }

        /**
         * With the same GMT+8 zone, timestamp 0 gives 08:00:00.
         */
        public String formatTime(long timeStamp) {
            Date date = new Date(timeStamp);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));// 这里需要注意时区问题
            return simpleDateFormat.format(Long.valueOf(date.getTime()));
        }
    }
}
