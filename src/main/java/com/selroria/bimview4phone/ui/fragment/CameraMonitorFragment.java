/*
 * Shows a paged, two-column grid of monitoring cameras, loading each page through a job and
 * receiving the result as an event-bus callback. Pull-to-refresh resets to page one, and search,
 * initData and clearAndRefresh all go through the refresh layout. The adapter's load-more callback
 * asks for the page after pageNo. The shared refreshMode field records which of these started the
 * latest request, so the list handler knows whether to replace or append items. After each
 * non-empty list result, one snapshot-URL job starts per key of the result's uuid map, and its
 * result patches picUrl on the items already shown.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.CameraMonitorEntity;
import com.selroria.bimview4phone.jobs.CapturePicUrlJob;
import com.selroria.bimview4phone.jobs.GetCameraMonitorListJob;
import com.selroria.bimview4phone.ui.activity.CameraMonitorDetailActivity;
import com.selroria.bimview4phone.ui.adapter.CameraMonitorAdapter;
import com.selroria.lubanmobile.util.DeviceUtil;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraMonitorFragment extends BVLazyLoadingFragment {

    private RecyclerView recyclerView;
    private MaterialRefreshLayout refreshLayout;
    private CameraMonitorAdapter adapter;

    /**
     * Chooses the request scope: 1 sends the project's ppid, 2 sends the department id from
     * BranchCache, and any other value sends neither.
     */
    private int monitorType = 1;
    private ProjInfo projInfo;
    /**
     * Set just before each request and read when its result arrives, so the result is handled
     * according to the most recent request, not the one that produced it.
     */
    private RefreshMode refreshMode = RefreshMode.DEFAULT;
    private String keyword = "";

    /**
     * Last page counted as loaded. Load-more requests pageNo + 1 and only a successful load
     * advances it. Example: after a refresh pageNo is 1, a load asks for page 2 and, on success,
     * pageNo becomes 2; a failed load leaves it at 1, so the retry asks for page 2 again.
     */
    public int pageNo = 1;

    /**
     * The bundle keys written here must match the ones read in onCreate, which falls back to type
     * 1 and an empty keyword when an entry is absent.
     */
    public static CameraMonitorFragment newInstance(int getMonitorType, ProjInfo projInfo, String keyword) {
        CameraMonitorFragment fragment = new CameraMonitorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("CameraMonitorFragment.getMonitorType", getMonitorType);
        bundle.putSerializable("CameraMonitorFragment.projInfo", projInfo);
        bundle.putString("CameraMonitorFragment.keyword", keyword);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The keyword is kept for every later request, including load-more pages. refreshLayout is
     * dereferenced without a null check, so this must only be called once the view exists.
     */
    public void search(String keyword) {
        this.keyword = keyword;
        refreshLayout.autoRefresh();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            monitorType = bundle.getInt("CameraMonitorFragment.getMonitorType", 1);
            projInfo = (ProjInfo) bundle.getSerializable("CameraMonitorFragment.projInfo");
            keyword = bundle.getString("CameraMonitorFragment.keyword", "");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_monitor, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    @Override
    public void initData() {
        autoRefresh();
    }

    private void initViews(View view) {
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.mrl_camera_monitor_list);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_camera_monitor_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new CameraMonitorAdapter(R.layout.camera_monitor_recycle_item, new ArrayList<CameraMonitorEntity.CameraInfoV2>());
        recyclerView.setAdapter(adapter);
    }

    private void setListeners() {
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Mode and page are reset before the request is built, because requestCameraList
                // reads both to pick the page number.
                refreshMode = RefreshMode.REFRESH;
                pageNo = 1;
                requestCameraList();
            }
        });

        adapter.d(2);
        adapter.a(new c_2.e() {
            @Override
            public void a() {
                refreshMode = RefreshMode.LOAD;
                requestCameraList();
            }
        });

        adapter.a(new com.chad.library.a.a.d.a_2()
        {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // The item is cast to CameraInfoV2, the element type the adapter was created with.
                CameraMonitorEntity.CameraInfoV2 target = (CameraMonitorEntity.CameraInfoV2) adapter.c(position);
                ProjInfo useProjInfo = null;
                // Without a project, as in the department-scoped list, a ProjInfo carrying only
                // the tapped camera's ppid is built for the detail screen.
                if (projInfo == null) {
                    useProjInfo = new ProjInfo();
                    useProjInfo.ppid = target.ppid;
                } else {
                    useProjInfo = projInfo;
                }
                CameraMonitorDetailActivity.start(getActivity(),
                        target.cameraKey,
                        target.cameraName,
                        target.floor,
                        useProjInfo);
            }
        });
    }

    public void clearAndRefresh() {
        adapter.a((List) null);
        adapter.n();

        autoRefresh();
    }

    /**
     * refreshLayout stays null until createContentView has run, so a call made earlier does
     * nothing instead of failing.
     */
    private void autoRefresh() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    private enum RefreshMode {
        DEFAULT,
        REFRESH,
        LOAD
    }

    private void requestCameraList() {
        CameraMonitorEntity.MonitorListParam param = new CameraMonitorEntity.MonitorListParam();
        param.pageSize = 12;
        param.searchKey = keyword;
        // Only a refresh asks for pageNo itself; a load, or a request still in DEFAULT mode, asks
        // for the following page.
        if (refreshMode == RefreshMode.REFRESH) {
            param.pageNo = pageNo;
        } else {
            param.pageNo = pageNo + 1;
        }
        if (monitorType == 1) {
            // -1 is sent as the ppid when no project was supplied.
            param.ppid = (projInfo == null ? -1 : projInfo.ppid);
        } else if (monitorType == 2) {
            param.deptId = BranchCache.getInstance().getConfig().id;
        }
        GetCameraMonitorListJob job = new GetCameraMonitorListJob(param);
        startJob(job);
    }

    public void onEventMainThread(CameraMonitorEntity.MonitorListResult event) {
        // The refresh spinner is stopped on every result, whether it succeeded or failed.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        if (event.isSucc) {
            // The page counter advances on any successful load, even one that returns no items.
            if (refreshMode == RefreshMode.LOAD) {
                pageNo++;
            }

            if (event.infoList == null || event.infoList.isEmpty()) {
                if (refreshMode == RefreshMode.REFRESH) {
                    adapter.a((List) null);
                    adapter.a(getActivity(), R.drawable.hint_content_empty_camera, "暂无内容", null);
                } else if (refreshMode == RefreshMode.LOAD) {
                    adapter.d();
                }

                return;
            }

            // Snapshot URLs are requested before the list is applied; their results are matched by
            // cameraKey against whatever the adapter holds when they arrive.
            requestCapturePicUrls(event.cameraUuidMap);

            if (refreshMode == RefreshMode.REFRESH) {
                adapter.a(keyword);
                adapter.a(event.infoList);

                // A page shorter than the 12 requested takes the same adapter call as an empty
                // load page.
                if (event.infoList.size() < 12) {
                    adapter.d();
                }
                return;
            } else if (refreshMode == RefreshMode.LOAD) {
                adapter.b(event.infoList);

                // A full page of 12 takes the other adapter call, leaving room for a further load.
                if (event.infoList.size() < 12) {
                    adapter.d();
                } else {
                    adapter.e();
                }
                return;
            }
        } else if (!event.isExceptionHandled) {
            if (refreshMode == RefreshMode.REFRESH) {
                if (adapter.g().isEmpty()) { // 如果页面无内容，需要在内容区显示重新加载
                    adapter.a(getActivity(), R.drawable.hint_net_error, event.getErrMsg(), new c_2.b()
                    {
                        @Override
                        public void a() {
                            refreshLayout.autoRefresh();
                        }
                    });
                    return;
                } else { // 如果页面有内容，仅Toast消息
                    Toast.makeText(getActivity(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (refreshMode == RefreshMode.LOAD) {
                adapter.f();
                Toast.makeText(getActivity(), event.getErrMsg(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    private void requestCapturePicUrls(HashMap<Integer, ArrayList<String>> cameraUuidMap) {
        // A null or empty map starts no jobs.
        if (cameraUuidMap == null || cameraUuidMap.isEmpty()) {
            return;
        }

        for (Map.Entry<Integer, ArrayList<String>> entry : cameraUuidMap.entrySet()) {
            CameraMonitorEntity.CapturePicUrlParam param = new CameraMonitorEntity.CapturePicUrlParam();
            param.camerasKeys = entry.getValue();
            if (DeviceUtil.isWifiConnected(getActivity())) {
                param.picQuality = 0;
                param.picSize = 255;
            } else {
                param.picQuality = 2;
                param.picSize = 255;
            }
            // 无论上面的判断结果如何，统一使用同一画质参数
            param.picQuality = 0;
            param.picSize = 255;
            // Each map key is sent as the ppid for that group, so cameras are fetched in one job
            // per key.
            param.ppid = entry.getKey();

            startJob(new CapturePicUrlJob(param));
        }
    }

    public void onEventMainThread(CameraMonitorEntity.CapturePicUrlResult result) {
        if (result.isSucc) {
            if (result.urls == null || result.urls.isEmpty()) {
                return;
            }

            // If a camera key repeats in the result, the last URL for it wins.
            Map<String, String> cameraAndPicMap = new HashMap<>();
            for (CameraMonitorEntity.CapturePicUrl url : result.urls) {
                cameraAndPicMap.put(url.cameraKey, url.picUrl);
            }
            // Items are updated in place and the whole grid is redrawn; cameras missing from this
            // result keep their previous picUrl.
            List<CameraMonitorEntity.CameraInfoV2> data = adapter.g();
            for (CameraMonitorEntity.CameraInfoV2 camera : data) {
                if (cameraAndPicMap.containsKey(camera.cameraKey)) {
                    camera.picUrl = cameraAndPicMap.get(camera.cameraKey);
                }
            }
            adapter.notifyDataSetChanged();
        } else if (!result.isExceptionHandled){
            // Snapshot failures are reported only for the project-scoped list; for other types
            // they pass silently.
            if (monitorType == 1) {
                Toast.makeText(getActivity(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
