/*
 * Lists the user's followed project departments in a swipe-menu list, with keyword search,
 * unfollow and pin or unpin actions. depts holds the full list, taken from the arguments or from
 * the last successful GetMineAttentionDeptJob. The list at adapter.g() can be that same object
 * when there is no keyword, or a filtered subset, and each change checks which case applies so the
 * two stay in step. An action stores its department and row in fields, starts a job, and the
 * matching onEventMainThread handler changes the list only after success. Changes also set
 * AppState.needRefresh and needDeptRefresh so other screens reload.
 */
package com.selroria.mine.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.mine.R;
import com.selroria.mine.events.MineAttentionEvent;
import com.selroria.mine.job.GetMineAttentionDeptJob;
import com.selroria.mine.job.SetAttentionDeptJob;
import com.selroria.mine.job.SetToppingDeptJob;
import com.selroria.mine.ui.adapter.MineAttentionDeptListAdapter;
import com.selroria.mylubancommon.events.LibMineCommonEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.ui.fragment.MyLubanSearchFragment;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeMenuRecyclerView;
import com.selroria.mylubancommon.util.SerializeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MineAttentionDeptFragment extends MyLubanSearchFragment {
    private MaterialRefreshLayout refreshLayout;
    private SwipeMenuRecyclerView recyclerView;

    /**
     * Full, unfiltered list. It is replaced on each successful load and kept in step with the
     * adapter by the remove and pin handlers.
     */
    private List<MineAttentionEvent.MineAttentionDept> depts;

    private MineAttentionDeptListAdapter adapter;
    /**
     * pendingDept and position are written before setAttention and read back when its result
     * arrives.
     */
    private MineAttentionEvent.MineAttentionDept pendingDept;
    private boolean needLoad;
    private String initialKeyword;
    /**
     * toppingDept and toppingPosition play the same role for pin requests.
     */
    private MineAttentionEvent.MineAttentionDept toppingDept;

    private int position;
    private int toppingPosition;

    public static MineAttentionDeptFragment newInstance(boolean isNeedLoad, List<MineAttentionEvent.MineAttentionDept> deptList, String keyword) {
        MineAttentionDeptFragment fragment = new MineAttentionDeptFragment();
        Bundle args = new Bundle();
        args.putBoolean("MineAttentionDeptFragment.isNeedLoad", isNeedLoad);
        args.putSerializable("MineAttentionDeptFragment.mineAttentionDepts", (Serializable) deptList);
        args.putString("MineAttentionDeptFragment.keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_libmine_mineattention_deptlist, container, false);

        initViews(content);
        // setup runs after initViews because it uses refreshLayout and recyclerView.
        setup();

        return content;
    }

    private void initViews(View content) {
        refreshLayout = ((MaterialRefreshLayout) content.findViewById(R.id.refresh));
        recyclerView = ((SwipeMenuRecyclerView) content.findViewById(R.id.content));
    }

    private void setup() {
        Bundle args = getArguments();
        if (args != null) {
            needLoad = args.getBoolean("MineAttentionDeptFragment.isNeedLoad");
            depts = (List<MineAttentionEvent.MineAttentionDept>) args.getSerializable("MineAttentionDeptFragment.mineAttentionDepts");
            initialKeyword = args.getString("MineAttentionDeptFragment.keyword");
        }

        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                loadDepts();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        List<MineAttentionEvent.MineAttentionDept> dataList = new ArrayList<>();
        if (needLoad) {
            dataList = new ArrayList<>();
        } else {
            // With no keyword the adapter receives the depts object itself, not a copy. That
            // shared state is what the identity checks such as depts != list later test for.
            dataList = TextUtils.isEmpty(initialKeyword) ? depts : filterDepts(initialKeyword);
        }
        adapter = new MineAttentionDeptListAdapter(R.layout.libmine_rvitem_dept, dataList, new MineAttentionDeptListAdapter.DeptAttentionListener() {
            @Override
            public void onCancelAttention(int position, MineAttentionEvent.MineAttentionDept dept) {
                pendingDept = dept;
                // The outer field is qualified because the parameter shadows it.
                MineAttentionDeptFragment.this.position = position;
                setAttention(dept.deptId, false);
            }

            @Override
            public void onTopToggle(int position, MineAttentionEvent.MineAttentionDept dept) {
                toppingDept = dept;
                toppingPosition = position;
                // The request asks for the opposite of the department's current pin state.
                setTopping(dept.deptId, !dept.topping);
            }
        });
        recyclerView.setAdapter(adapter);

        // A needed load runs through autoRefresh, so the spinner shows and the listener calls
        // loadDepts.
        if (needLoad) {
            refresh();
        }
    }

    /**
     * Applies a confirmed pin or unpin to the list. A pinned department moves to the front and an
     * unpinned one to the end, and the same move is repeated in depts when that is a separate
     * list. For example, pinning C at position 2 of [A,B,C,D] gives [C,A,B,D], and unpinning A at
     * position 1 of [C,A,B,D] gives [C,B,D,A].
     */
    private void toggleTopping(int position1, MineAttentionEvent.MineAttentionDept toppingDept) {
        if (toppingDept == null)
            return;
        List<MineAttentionEvent.MineAttentionDept> list = adapter.g();
        if (list == null || list.isEmpty())
            return;
        // shared and topping are worked out before anything changes: the in-place branches flip
        // toppingDept.topping, and adapter.a(newList) can replace the list that adapter.g()
        // returns.
        boolean shared = list == depts;
        boolean topping = !toppingDept.topping;

        // The list is copied with SerializeUtils.deepCopy, so the moved element in newList is a
        // copy and not one of the objects held in depts.
        List<MineAttentionEvent.MineAttentionDept> newList = copyDepts(list);
        if (!toppingDept.topping) {
            // 置顶
            if (position1 == 0) {// 最顶部
                // A department already in the first row is only flagged and redrawn; no row moves.
                toppingDept.topping = true;
                adapter.notifyItemChanged(0);
            } else {
                MineAttentionEvent.MineAttentionDept topDept = newList.remove(position1);
                topDept.topping = true;
                newList.add(0, topDept);
                adapter.a(newList);
            }
        } else {
            // 取消置顶
            if (position1 == newList.size() - 1) {// 最底部
                // Likewise, unpinning the last row only clears the flag and redraws it.
                toppingDept.topping = false;
                adapter.notifyItemChanged(newList.size() - 1);
            } else {
                MineAttentionEvent.MineAttentionDept topDept = newList.remove(position1);
                topDept.topping = false;
                newList.add(topDept);
                adapter.a(newList);
            }
        }

        if (shared) {
            // When the two lists were shared, depts now follows the adapter's new list, keeping
            // them a single object.
            depts = adapter.g();
        } else {
            // Otherwise the matching full-list entry is found by deptId and moved to the front or
            // end by itself.
            int i = indexInDepts(toppingDept.deptId);
            if (i >= 0) {
                MineAttentionEvent.MineAttentionDept fullDept = depts.remove(i);
                fullDept.topping = topping;
                if (topping) {
                    depts.add(0, fullDept);
                } else {
                    depts.add(fullDept);
                }
            }
        }
    }

    /**
     * Matches by deptId with the null-safe TextUtils.equals and returns the first match, or -1
     * when depts is null or has no match.
     */
    private int indexInDepts(String deptId) {
        if (depts == null)
            return -1;
        for (int i = 0; i < depts.size(); i++) {
            MineAttentionEvent.MineAttentionDept dept = depts.get(i);
            if (dept != null && TextUtils.equals(dept.deptId, deptId))
                return i;
        }
        return -1;
    }

    /**
     * 深度复制
     *
     * @param deptList 待拷贝的列表
     * @return 已经拷贝好的列表
     */
    private List<MineAttentionEvent.MineAttentionDept> copyDepts(List<MineAttentionEvent.MineAttentionDept> deptList) {
        // A null or empty input gives a new empty list, never null.
        List<MineAttentionEvent.MineAttentionDept> newList = new ArrayList<>();
        if (deptList == null || deptList.isEmpty())
            return newList;

        for (int i = 0; i < deptList.size(); i++) {
            MineAttentionEvent.MineAttentionDept topDept = deptList.get(i);
            MineAttentionEvent.MineAttentionDept cloneDept = (MineAttentionEvent.MineAttentionDept) SerializeUtils.deepCopy(topDept);
            newList.add(cloneDept);
        }

        return newList;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    public void setKeyword(String keyword) {
        super.setKeyword(keyword);
        // Filtering always starts from the full depts, so each keyword searches the whole list,
        // not the previous result.
        List<MineAttentionEvent.MineAttentionDept> searchingDepts = filterDepts(keyword);
        adapter.a(searchingDepts);
    }

    private List<MineAttentionEvent.MineAttentionDept> filterDepts(String keyword) {
        List<MineAttentionEvent.MineAttentionDept> targetDepts = new ArrayList<>();
        if (depts == null || depts.isEmpty()) {
            return targetDepts;
        }

        if (TextUtils.isEmpty(keyword)) {
            // An empty keyword returns depts itself, which brings back the shared state that the
            // identity checks rely on.
            targetDepts = depts;
        } else {
            for (int i = 0; i < depts.size(); i++) {
                MineAttentionEvent.MineAttentionDept dept = depts.get(i);
                // Null entries and entries without a name never match. contains is a
                // case-sensitive substring test, so keyword "A1" matches "A12" but not "a1".
                if (dept == null || TextUtils.isEmpty(dept.deptName)) continue;
                if (dept.deptName.contains(keyword)) {
                    targetDepts.add(dept);
                }
            }
        }

        return targetDepts;
    }

    private void setAttention(String deptId, boolean isAttention) {
        List<String> deptIds = new ArrayList<>();
        deptIds.add(deptId);
        MineAttentionEvent.SetAttentionParam param = new MineAttentionEvent.SetAttentionParam(deptIds, isAttention);
        startJob(new SetAttentionDeptJob(param));
    }

    public void onEventMainThread(LibMineCommonEvent.SetAttentionDeptResult result) {
        if (result.isSucc){
            // MineAttentionActivity reads needRefresh in onResume, reloads, and clears it.
            AppState.getInstance().needRefresh = true;
            AppState.getInstance().needDeptRefresh = true;

            List<MineAttentionEvent.MineAttentionDept> list = adapter.g();
            // The row index is taken before removal because notifyItemRemoved needs the old
            // position.
            int position1 = list.indexOf(pendingDept);
            // A separate full list needs the entry removed by deptId. When the lists are shared,
            // the removal on the next line already covers depts.
            if (depts != list) {
                int i = indexInDepts(pendingDept.deptId);
                if (i >= 0) depts.remove(i);
            }
            list.remove(pendingDept);
            adapter.notifyItemRemoved(position1);
            Toast.makeText(getContext(), result.isAttention ? "关注成功" : "取消关注成功", Toast.LENGTH_SHORT).show();

            // Once the last row is gone, the empty-content hint shows in its place.
            if (list.isEmpty()){
                adapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到相应项目", null);
            }
        }else if (!result.isExceptionHandled){
            if (result.errCode == 1005) {
                // For error code 1005 the row stored when unfollow was tapped is removed locally,
                // and the server message is shown with a removed note.
                removeDept(position,result.getErrMsg());
            } else {
                Toast.makeText(getContext(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setTopping(String deptId, boolean isTopping) {
        List<String> deptIds = new ArrayList<>();
        deptIds.add(deptId);
        MineAttentionEvent.SetToppingParam param = new MineAttentionEvent.SetToppingParam(deptIds, isTopping);
        startJob(new SetToppingDeptJob(param));
    }

    public void onEventMainThread(LibMineCommonEvent.SetToppingDeptResult result) {
        if (result.isSucc){
            AppState.getInstance().needRefresh = true;
            AppState.getInstance().needDeptRefresh = true;

            // The list moves only after the server confirms, so a failed request leaves the order
            // as it was.
            toggleTopping(toppingPosition, toppingDept);

            Toast.makeText(getContext(), result.isTop ? "置顶成功" : "取消置顶成功", Toast.LENGTH_SHORT).show();
        }else if (!result.isExceptionHandled){
            if (result.errCode == 1001) {
                // 1001，置顶失败
                showCancelAttentionDialog(toppingDept);
            } else if (result.errCode == 1005) {
                removeDept(toppingPosition,result.getErrMsg());
            } else {
                Toast.makeText(getContext(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showCancelAttentionDialog(MineAttentionEvent.MineAttentionDept dept) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("您失去了该项目部访问权限，仍然关注该项目？")
                .setPositiveButton("取消关注", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        pendingDept = dept;
                        // The row is looked up again in the current adapter list. It is read only
                        // if this unfollow fails with error code 1005.
                        position = adapter.g().indexOf(dept);
                        setAttention(dept.deptId, false);
                    }
                })
                .setNegativeButton("关注", null)
                .create();

        // getButton is called after show() because the dialog's buttons do not exist until then.
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#A772FF"));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#A2A2A8"));
    }

    /**
     * Removes the row at position1 on the server's say, using the server message as successDesc,
     * and sets the same refresh flags as a normal unfollow.
     */
    private void removeDept(int position1, String successDesc) {
        AppState.getInstance().needRefresh = true;
        AppState.getInstance().needDeptRefresh = true;
        if (depts != adapter.g()) {
            // The deptId is read before the row is removed from adapter.g(), because the removal
            // on the following lines drops it.
            int i = indexInDepts(adapter.g().get(position1).deptId);
            if (i >= 0) depts.remove(i);
        }
        adapter.g().remove(position1);
        adapter.notifyItemRemoved(position1);
        if (adapter.g().isEmpty()) {
            adapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到相应项目", null);
        }

        Toast.makeText(getContext(), successDesc + " 已移除", Toast.LENGTH_SHORT).show();
    }

    private void loadDepts() {
        startJob(new GetMineAttentionDeptJob(null));
    }

    public void onEventMainThread(MineAttentionEvent.MineAttentionDeptResult result) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }

        if (result.isSucc){
            // Success stores the full list and clears needLoad, then reapplies initialKeyword, the
            // keyword given at creation.
            needLoad = false;
            // The server list becomes the new full list and needLoad is cleared.
            depts = result.mineAttentionDeptList;
            if (result.mineAttentionDeptList == null || result.mineAttentionDeptList.isEmpty()){
                adapter.a(new ArrayList<MineAttentionEvent.MineAttentionDept>());
                adapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到相应项目", null);
            }else {
                // Filtering uses initialKeyword, not a keyword later passed to setKeyword, so a
                // reload brings back the keyword the fragment was created with.
                List<MineAttentionEvent.MineAttentionDept> searchingDepts = TextUtils.isEmpty(initialKeyword) ? depts : filterDepts(initialKeyword);
                adapter.a(searchingDepts);
            }
        }else if (!result.isExceptionHandled){
            // A retry hint appears only when nothing is on screen. Otherwise the current rows stay
            // and a toast reports the error.
            if (adapter.g().isEmpty()) {
                adapter.a(getContext(), R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
                    @Override
                    public void a() {
                        refresh();
                    }
                });
            } else {
                Toast.makeText(getContext(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void refresh() {
        // The null check covers a call made before onCreateView has found the layout.
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

}
