/*
 * Android fragment where the user picks tags for a project document and can rename or delete tags
 * on the spot. It first loads the tag list through GetTagListJob, keeps the full list in allTags
 * and shows a keyword-filtered view through TagListAdapter, and tracks the picked tags in
 * selectedTags. Tag edits go through the OperaLableFragment dialog, whose result comes back in
 * onActivityResult and starts an OperaLableJob. Event-bus callbacks on the main thread then update
 * the lists, selection and edit record. The host activity is finished with result code 1 and the
 * ordered selection on confirm, or with result code 2 and the edit map when leaving otherwise.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetTagListEvent;
import com.selroria.bimview4phone.events.OperaLableEvent;
import com.selroria.bimview4phone.jobs.GetTagListJob;
import com.selroria.bimview4phone.jobs.OperaLableJob;
import com.selroria.bimview4phone.ui.adapter.TagListAdapter;
import com.selroria.bimview4phone.ui.view.RefreshAndSlideListView;
import com.selroria.bimview4phone.ui.view.SlideListView;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mobileui.widget.LubanSmartEditText;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.SearchHelper;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.BVSmartEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also registers itself as the list's retry listener, so onNetRetry runs from the network-error
 * view.
 */
public class ChooseUpDocLabelFragment extends BVBaseFragment implements PullToRefreshBase.OnRetryListener {
    private View searchLayout;
    private BVSmartEditText searchEdit;
    private ImageView searchClear;

    private Button confirmButton;
    private Button cancelButton;
    private RelativeLayout footerLayout;
    private RefreshAndSlideListView labelList;

    private TagListAdapter adapter;

    /**
     * Holds -1 when the arguments carry no project id; only passed to collectLog here.
     */
    private int projectId; // 工程ID
    private List<GetTagListEvent.TagInfo> allTags = new ArrayList<GetTagListEvent.TagInfo>(); // 全部标签集合
    /**
     * Passed to GetTagListJob; false only for the first refresh when the header is ready, true for
     * every later reload.
     */
    private boolean loaded; // 标签是否已加载
    private String searchKeyword = ""; // 搜索关键字
    /**
     * While true, the next pull-down refresh submits the add request for newTagName instead of
     * reloading the list; reset by any OperaLableEvent.
     */
    private boolean createPending; // 新增标签等待列表刷新
    private String newTagName; // 对话框返回的标签名

    // 所有列表中，已勾选标签
    private List<GetTagListEvent.TagInfo> selectedTags = new ArrayList<GetTagListEvent.TagInfo>();
    // 已编辑标签[key:tagId, value:tagName]
    private Map<String, String> editedTags = new HashMap<String, String>();

    // 由日志切面拦截记录
    private void collectLog(int operaType, int ppid) {
    }

    /**
     * The cast to Serializable throws ClassCastException unless the caller passes a Serializable
     * list implementation.
     */
    public static ChooseUpDocLabelFragment newInstance(final List<GetTagListEvent.TagInfo> selectedTags, int projectId) {
        Bundle args = new Bundle();
        args.putSerializable("extra_select_tags", (Serializable) selectedTags);
        args.putInt("extra_ppid", projectId);

        ChooseUpDocLabelFragment fragment = new ChooseUpDocLabelFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            projectId = args.getInt("extra_ppid", -1);
            // Seeds the selection with the tags the caller already chose; the adapter shares this
            // same list to draw check marks.
            selectedTags.addAll((Collection) args.getSerializable("extra_select_tags"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_lable, container, false);
        bindViews(view);
        initList();
        initItemEvents();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load waits until the pull-to-refresh header has finished its setup, then
        // starts a refresh that the pull-down listener in initList answers.
        labelList.setHeaderInitCompleteListener(new PullToRefreshBase.OnHeaderInitCompleteListener() {
            @Override
            public void onFinish() {
                loaded = false;
                labelList.setRefreshing();
            }
        });
    }

    private void bindViews(View view) {
        searchLayout = view.findViewById(R.id.search);
        initSearch(searchLayout);

        confirmButton = (Button) view.findViewById(R.id.btn_confirm);
        cancelButton = (Button) view.findViewById(R.id.cancle_btn);
        labelList = (RefreshAndSlideListView) view.findViewById(R.id.proj_label_list);
        footerLayout = (RelativeLayout) view.findViewById(R.id.rlly_footer);

        // The root view must be focusable in touch mode to receive key events, so the back key can
        // route through finishWithEdits.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finishWithEdits();
                    handled = true;
                }

                return handled;
            }
        });
    }

    private void initList() {
        // The adapter shares allTags and selectedTags by reference, so changes to those lists made
        // here are what the adapter filters and marks.
        adapter = new TagListAdapter(getActivity(), R.layout.listitem_doc_lable, allTags, selectedTags);
        labelList.setAdapter(adapter);

        // Only pull-down refresh is enabled; the pull-up callback below is left empty.
        labelList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        labelList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SlideListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<SlideListView> refreshView) {
                if (createPending) {
                    // 新增标签时，借下拉刷新提交新增请求
                    addTag(newTagName);
                } else {
                    loadTags();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<SlideListView> refreshView) {
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reorders the selection to follow list order before returning it; an edit map
                // gathered in this session is not sent on this path.
                syncSelectedOrder();

                Intent data = new Intent();
                data.putExtra("extra_select_tags", (Serializable) selectedTags);
                // Result code 1 carries the chosen tags; finishWithEdits uses code 2 for edits, so
                // the caller can tell the two apart.
                getActivity().setResult(1, data);

                getActivity().finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithEdits();
            }
        });

    }

    private void initItemEvents() {
        labelList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shifts the clicked position down by one before indexing adapter.getData(), which
                // holds only the filtered tags.
                position--;
                // Clicks are ignored while the slide list reports items as not clickable, for
                // example while an item is slid open.
                if (labelList.getRefreshableView().isItemClickable()) {
                    final GetTagListEvent.TagInfo tagInfo = adapter.getData().get(position);
                    ImageView img = (ImageView) view.findViewById(R.id.label_check);
                    // Toggles membership using TagInfo's equals and updates only the clicked row's
                    // check icon rather than redrawing the list.
                    if (selectedTags.contains(tagInfo)) {
                        selectedTags.remove(tagInfo);
                        img.setImageResource(R.drawable.picture_unselected);
                    } else {
                        selectedTags.add(tagInfo);
                        img.setImageResource(R.drawable.pictures_selected);
                    }
                }
            }
        });

        adapter.setListener(new TagListAdapter.OnTagActionListener() {
            @Override
            public void onEdit(GetTagListEvent.TagInfo tagInfo) {
                // Each action is checked against a named feature permission; without it a dialog
                // explains the refusal and no request is made.
                if (!FeaturePermission.getInstance().hasPermission("重命名标签")) {
                    FeaturePermission.getInstance().showNoPermissionDialog(getActivity(),
                            "重命名标签");
                } else {
                    showOperaDialog(3, tagInfo.tagName, tagInfo.tagId);
                }
            }

            @Override
            public void onDelete(GetTagListEvent.TagInfo tagInfo) {
                if (!FeaturePermission.getInstance().hasPermission("删除标签")) {
                    FeaturePermission.getInstance().showNoPermissionDialog(getActivity(),
                            "删除标签");
                    // Closes the slid-open row so the delete button does not stay showing after a
                    // refused delete.
                    labelList.getRefreshableView().closeSlideItem();
                } else {
                    showOperaDialog(2, tagInfo.tagName, tagInfo.tagId);
                }
            }
        });

        labelList.getRefreshableView().setDeleteBtnShowListener(new SlideListView.DeleteButtonListener() {
            @Override
            public void onDeleteButtonShow(boolean isShow, ViewGroup itemView) {
                final ImageView img = (ImageView) itemView.findViewById(R.id.label_check);
                // INVISIBLE rather than GONE keeps the check icon's space, so the row layout does
                // not shift while the delete button is out.
                img.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    private void initSearch(View layout) {
        searchEdit = (BVSmartEditText) layout.findViewById(R.id.edt_search_et);
        searchClear = (ImageView) layout.findViewById(R.id.iv_search_clear);

        searchEdit.setHint("搜索标签");
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");

                searchEdit.requestFocus();
                DensityUtil.showKeyboard(getActivity(), searchEdit);
            }
        });
        // Refilters on every text change against the full list, so clearing the text restores
        // every tag; an empty result shows the "no matching tag, you may add one" message.
        searchEdit.setAfterTextChangedListener(new BVSmartEditText.AfterTextChangedListener() {
            @Override
            public void onChanged(Editable s) {
                searchClear.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
                searchKeyword = s.toString();
                adapter.filter(searchKeyword, allTags);

                if (adapter.getData().isEmpty()) {
                    labelList.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到相应标签信息，可新增标签", null);
                } else {
                    labelList.clearErrorMsg();
                }

                // Any slid-open row is closed because the filtered rows may now be different tags.
                labelList.getRefreshableView().closeSlideItem();
            }
        });
        searchEdit.setOnSearchListener(new LubanSmartEditText.SearchListener() {
            // Runs when a search is committed: the lowercased keyword goes to SearchHelper for
            // later suggestions and the keyboard is hidden.
            @Override
            public void onKeywordChanged(String keyword) {
                // 保存搜索关键字
                SearchHelper.saveKeyword(searchEdit.getLowerCaseKeyword(), 10);

                DensityUtil.hideSoftInput(getActivity(), searchEdit);
            }

            @Override
            public void onInputChanged() {
                // As the user types, suggestions from SearchHelper for the current lowercased
                // input are fed back into the edit box.
                searchEdit.setData(SearchHelper.searchKeywords(searchEdit.getLowerCaseKeyword(), 10));
            }
        });
    }

    /**
     * The request code picks the dialog mode and comes back unchanged in onActivityResult: 1 adds,
     * 2 deletes and 3 renames, matching the operaType values sent to OperaLableJob.
     */
    public void showOperaDialog(int reqCode, String value, String labelId) {
        final OperaLableFragment f = OperaLableFragment.newInstance(reqCode, value, labelId);
        f.setTargetFragment(this, reqCode);
        f.show(getFragmentManager(), "");
    }

    /**
     * An add sends an empty tagId with the new name; the server result then replaces the whole tag
     * list in the OperaLableEvent handler.
     */
    private void addTag(String tagName) {
        final OperaLableEvent.Arg arg = new OperaLableEvent.Arg();
        arg.operaType = 1;
        arg.tagInfo = new GetTagListEvent.TagInfo("", tagName);

        startJob(new OperaLableJob(arg));

        collectLog(1, projectId);
    }

    /**
     * A delete needs only the tag id, so the name is sent empty.
     */
    private void deleteTag(String labelId) {
        final OperaLableEvent.Arg arg = new OperaLableEvent.Arg();
        arg.operaType = 2;
        arg.tagInfo = new GetTagListEvent.TagInfo(labelId, "");

        startJob(new OperaLableJob(arg));

        collectLog(2, projectId);
    }

    private void renameTag(String labelId, String tagName) {
        final OperaLableEvent.Arg arg = new OperaLableEvent.Arg();
        arg.operaType = 3;
        arg.tagInfo = new GetTagListEvent.TagInfo(labelId, tagName);

        startJob(new OperaLableJob(arg));

        collectLog(3, projectId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The dialog returns the tag name and id as extras; only the name is used for an add and
        // only the id for a delete.
        newTagName = data.getStringExtra("extra_lable_value");
        final String labelId = data.getStringExtra("extra_lable_id");
        if (requestCode == 1) {
            // An add is not sent at once: the flag plus setRefreshing makes the pull-down handler
            // call addTag, so the request runs under the list's refresh indicator.
            createPending = true;

            // 新增标签结果等待网络数据刷新列表
            labelList.clearErrorMsg();
            labelList.setRefreshing();
        } else if (requestCode == 2) {
            deleteTag(labelId);
        } else if (requestCode == 3) {
            renameTag(labelId, newTagName);
        }
    }


    /*---------------------------------------------列表相关--------------------------*/

    /**
     * 加载标签列表数据
     */
    private void loadTags() {
        startJob(new GetTagListJob(loaded));
    }

    /**
     * Handles the tag list reply: it ends the refresh, replaces allTags on success and refilters,
     * then tells a host implementing TagResultListener whether it worked.
     */
    public void onEventMainThread(final GetTagListEvent event) {
        loaded = true;
        labelList.onRefreshComplete();
        labelList.clearErrorMsg();
        if (event.isSucc) {
            allTags.clear();
            allTags.addAll(event.result);
            adapter.filter(searchKeyword, allTags);

            // When the project has tags, search and footer are shown and a message appears only if
            // the current keyword filters every tag out; with no tags at all both are hidden and
            // the empty message shows.
            if (!event.result.isEmpty()) { // 服务器返回有标签

                searchLayout.setVisibility(View.VISIBLE);
                footerLayout.setVisibility(View.VISIBLE);
                if (adapter.getData().isEmpty()) {
                    labelList.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到相应标签信息，可新增标签", null);
                } else {
                    labelList.clearErrorMsg();
                }
            } else {
                searchLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);

                labelList.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到相应标签信息，可新增标签", null);
            }
        } else {
            if (!event.isExceptionHandled) {
                // Error code 1005 shows the server message, or a default "no project permission or
                // project missing" text when that message is null or empty.
                if (event.errCode == 1005) {
                    final String errMsg;
                    if (event.errMsg != null && !event.errMsg.isEmpty()) {
                        errMsg = event.errMsg;
                    } else {
                        errMsg = "无当前工程权限或工程不存在！\n详情请咨询企业管理员";
                    }
                    showError(errMsg);
                } else {
                    // A failure with nothing loaded shows an error view whose retry calls
                    // onNetRetry; once tags are showing, only a toast appears so the list stays
                    // usable.
                    if (allTags.isEmpty()) {
                        searchLayout.setVisibility(View.GONE);
                        footerLayout.setVisibility(View.GONE);
                        labelList.setErrorMsg(R.drawable.hint_net_error, event.errMsg, this);
                    } else {
                        searchLayout.setVisibility(View.VISIBLE);
                        footerLayout.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        if (getActivity() instanceof TagResultListener) {
            ((TagResultListener) getActivity()).onResult(event.isSucc);
        }
    }

    private void showError(final String errMsg) {
        // Keeps the current tags on screen with a toast when some are loaded; otherwise shows the
        // message in the list's error view, with no retry listener.
        if (!allTags.isEmpty()) {
            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
        } else {
            labelList.setErrorMsg(R.drawable.hint_net_error, errMsg, null);
        }
    }

    @Override
    public void onNetRetry() {
        // The retry reloads with loaded set to true, unlike the first load from the header
        // callback.
        loaded = true;
        labelList.setRefreshing();
    }

    /**
     * Handles the reply to add, delete or rename: it ends the refresh started for an add, clears
     * the pending-add flag and closes any open slide row before acting on the result.
     */
    public void onEventMainThread(OperaLableEvent event) {
        labelList.onRefreshComplete();
        createPending = false;

        labelList.clearErrorMsg();
        labelList.getRefreshableView().closeSlideItem();

        if (event.isSucc) {
            switch (event.arg.operaType) {
                case 1: // 添加
                    Toast.makeText(getActivity(), "新增标签成功", Toast.LENGTH_SHORT).show();
                    loaded = true;
                    allTags.clear();
                    // For an add, the tag list in the reply is taken as the new full list, so no
                    // separate reload is started.
                    allTags.addAll(event.result);
                    adapter.filter(searchKeyword, allTags);

                    if (adapter.getData().isEmpty()) {
                        labelList.setErrorMsg(R.drawable.hint_content_empty, "没有搜索到相应标签信息，可新增标签", null);
                    } else {
                        labelList.clearErrorMsg();

                        searchLayout.setVisibility(View.VISIBLE);
                        footerLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2: // 删除
                    labelList.getRefreshableView().closeSlideItem();

                    Toast.makeText(getActivity(), "删除标签成功", Toast.LENGTH_SHORT).show();
                    loaded = true;
                    labelList.setRefreshing();

                    // The deleted tag leaves the selection, and its id maps to an empty name in
                    // editedTags to tell the caller it is gone.
                    if (selectedTags.contains(event.arg.tagInfo)) {
                        int selectIndex = selectedTags.indexOf(event.arg.tagInfo);
                        selectedTags.remove(selectIndex);
                    }

                    editedTags.put(event.arg.tagInfo.tagId, "");

                    break;
                case 3: // 编辑
                    Toast.makeText(getActivity(), "编辑标签成功", Toast.LENGTH_SHORT).show();
                    loaded = true;
                    labelList.setRefreshing();

                    // A selected tag that was renamed gets its new name in place, so the caller
                    // receives the updated name on confirm.
                    if (selectedTags.contains(event.arg.tagInfo)) {
                        int selectIndex = selectedTags.indexOf(event.arg.tagInfo);
                        GetTagListEvent.TagInfo selectTagInfo = selectedTags.get(selectIndex);
                        selectTagInfo.tagName = event.arg.tagInfo.tagName;
                    }

                    // Later edits to the same id overwrite earlier ones; for example, renaming tag
                    // "7" to "A" and then deleting it leaves {"7": ""}.
                    editedTags.put(event.arg.tagInfo.tagId, event.arg.tagInfo.tagName);
                    break;
                default:
                    break;
            }
        } else {
            if (!event.isExceptionHandled) {
                // Error code 1000 also reloads the list, besides showing the error toast.
                if (event.errCode == 1000) {
                    loaded = true;
                    labelList.setRefreshing();
                }

                Toast.makeText(getActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    /**
     * Sets result code 2 only when a tag was renamed or deleted; otherwise the activity finishes
     * without setting a result here.
     */
    public void finishWithEdits() {
        if (!editedTags.isEmpty()) {
            Intent data = new Intent();
            data.putExtra("extra_edit_select_tags", (Serializable) editedTags);
            getActivity().setResult(2, data);
        }
        getActivity().finish();
    }

    /**
     * 同步选中标签顺序为列表标签顺序
     */
    private void syncSelectedOrder() {
        // Rebuilds the selection in allTags order by matching tagId. For example, allTags [A, B,
        // C] and selection [C, A] give [A, C]. A selected tag whose id is no longer in allTags is
        // dropped, and one matching two list entries is added twice.
        List<GetTagListEvent.TagInfo> orderedTags = new ArrayList<GetTagListEvent.TagInfo>();
        for (GetTagListEvent.TagInfo tagInfo : allTags) {
            for (GetTagListEvent.TagInfo selectedTag : selectedTags) {
                if (selectedTag.tagId.equals(tagInfo.tagId)) {
                    orderedTags.add(selectedTag);
                }
            }
        }
        selectedTags.clear();
        selectedTags.addAll(orderedTags);
    }

    /**
     * Lets a host activity learn whether each tag list load succeeded; called after every
     * GetTagListEvent, success or failure.
     */
    public interface TagResultListener {
        void onResult(boolean succ);
    }
}
