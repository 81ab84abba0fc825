/*
 * Shows the user's friend list with pull-to-refresh, a pinyin letter index, a text search and a
 * header row that opens friend requests. A refresh starts two background jobs, one for friends and
 * one for friend requests. Their results arrive through the onEventMainThread handlers, which
 * rebuild the list or update the request badges. friendList keeps the full sorted list; searching
 * builds a filtered list from its entries, and clearing the search recomputes group markers and
 * shows it again. Clicking an item starts a friend-info job whose result opens a popup, and the
 * popup's callbacks update the list after a delete or an edit.
 */
package com.selroria.libfriend.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.libfriend.R;
import com.selroria.libfriend.logaspectj.FriendLogAspect;
import com.selroria.libfriend.job.GetFriendInfoJob;
import com.selroria.libfriend.job.GetFriendListJob;
import com.selroria.libfriend.job.GetFriendRequestListJob;
import com.selroria.libfriend.job.ReviseReadStatusJob;
import com.selroria.libfriend.jobparam.FriendListEvent;
import com.selroria.libfriend.jobparam.FriendRequestListEvent;
import com.selroria.libfriend.jobparam.FriendRequestOperateEnity;
import com.selroria.libfriend.jobparam.GetFriendInfoEvent;
import com.selroria.libfriend.ui.activity.EditFriendActivity;
import com.selroria.libfriend.ui.activity.FriendRequestActivity;
import com.selroria.libfriend.ui.adapter.FriendListAdapter;
import com.selroria.libfriend.ui.view.FriendInfoPopwindow;
import com.selroria.libfriend.ui.view.QuickIndexBar;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.ui.fragment.BVLazyLoadingFragment;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;
import com.selroria.mylubancommon.util.SerializeUtils;
import com.selroria.mylubancommon.util.ToastHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 联系人界面
 */
public class FriendListFragment extends BVLazyLoadingFragment {

	/**
	 * Built once by the static initializer and reused on every item click, so collectLog only has
	 * to create the per-call join point.
	 */
	private static JoinPoint.StaticPart joinPointCollectLog;

	private View emptyView;
	private Button addButton;
	private RecyclerView recyclerView;
	private MaterialRefreshLayout refreshLayout;
	private FriendListAdapter adapter;
	/**
	 * The complete sorted list from the last successful load; search results are made from its
	 * entries, and scrollToLetter indexes into it.
	 */
	private ArrayList<FriendListEvent.FriendBean> friendList;
	private RvWrapContentLinearLayoutManager layoutManager;
	private QuickIndexBar quickIndexBar;
	private TextView letterHint;

	private LinearLayout searchLayout;
	private EditText searchEdit;
	private ImageView clearButton;

	/**
	 * True while the search box holds any text; it decides whether the header offset applies to
	 * positions and whether a pull reloads.
	 */
	private boolean searching = false;
	private FriendInfoPopwindow friendInfoPopWindow;
	/**
	 * Position of the last clicked item, read later by the popup's delete callback to find and
	 * remove that item.
	 */
	private int clickedPosition;

	private View headView;
	private TextView requestCountView;
	private TextView emptyRequestCountView;
	private View emptyHeadView;

	/**
	 * Ids from the latest request-list result; they are cleared only when that result is empty or
	 * when marking them read succeeds, so a failed mark is sent again on the next open.
	 */
	private List<String> unreadRequestIds = new ArrayList<>();
	/**
	 * Tracks whether a finger is on the index bar, so stateListener hears one true when a touch
	 * starts and one false on release, not one call per letter.
	 */
	private boolean letterSelecting = false;
	private QuickIndexStateListener stateListener;

	static {
		initJoinPoints();
	}

	/**
	 * Records collectLog's static signature with AspectJ's Factory; collectLog pairs it with this
	 * instance through Factory.makeJP before handing it to FriendLogAspect.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("FriendListFragment.java", FriendListFragment.class);
		joinPointCollectLog = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "collectLog", "com.selroria.libfriend.ui.fragment.FriendListFragment", "", "", "", "void"),
				612);
	}

	public FriendListFragment() {
	}

	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	public void setStateListener(QuickIndexStateListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * Lets a host react when dragging on the index bar starts and when it ends.
	 */
	public interface QuickIndexStateListener {
		void onStateChanged(boolean isSelecting);
	}

	public static FriendListFragment newInstance() {
		return new FriendListFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 101 with isNeedRefresh set to true reloads the list; any other result
		// leaves the list as it is.
		if (resultCode == 101 && data.getBooleanExtra("isNeedRefresh", false)) {
			refreshList();
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friendlist, container, false);
		bindViews(view, inflater, container);
		setupListeners();
		return view;
	}

	/**
	 * Loading starts by driving the refresh layout, so the same listener that serves
	 * pull-to-refresh fetches both friends and requests.
	 */
	@Override
	public void initData() {
		refreshList();
	}

	/**
	 * headView and emptyView each hold their own request badge, so both badges are looked up here
	 * and every count update must set both.
	 */
	private void bindViews(View view, LayoutInflater inflater, ViewGroup container) {
		searchLayout = (LinearLayout) view.findViewById(R.id.llyt_search);
		searchEdit = (EditText) view.findViewById(R.id.et_search);
		clearButton = (ImageView) view.findViewById(R.id.iv_search_clear);
		refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.mrly_refresh);
		recyclerView = (RecyclerView) view.findViewById(R.id.rv_friendlist);
		quickIndexBar = (QuickIndexBar) view.findViewById(R.id.quickindexbar);
		letterHint = (TextView) view.findViewById(R.id.tv_center);
		headView = inflater.inflate(R.layout.headview_friendlist, container, false);
		requestCountView = (TextView) headView.findViewById(R.id.tv_friendrequestNum);
		adjustBadgePadding(requestCountView);
		emptyView = LayoutInflater.from(getContext()).inflate(R.layout.emptyview_friendlist, null);
		addButton = (Button) emptyView.findViewById(R.id.btn_add);
		emptyHeadView = emptyView.findViewById(R.id.headview_friendlist);
		emptyRequestCountView = (TextView) emptyView.findViewById(R.id.tv_friendrequestNum);
		adjustBadgePadding(emptyRequestCountView);
	}

	/**
	 * Adds bottom padding from the gap between a 16dp box and 12sp text: if spToPx returns 24 and
	 * dp2px returns 32, the gap is 8 and the padding is 8/2+1 = 5 pixels.
	 */
	private void adjustBadgePadding(TextView textView) {
		int textPadding = DensityUtil.spToPx(getContext(), 12.0f);
		int availableHeight = DensityUtil.dp2px(getContext(), 16.0f) - textPadding;
		textView.setPadding(0, 0, 0, availableHeight / 2 + 1);
	}

	private void setupListeners() {
		searchEdit.setSingleLine();
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The length check uses the raw text but filter gets the trimmed text, so input of
				// only spaces gives an empty keyword; every non-null name, mobile or pinyin
				// contains it, and all friends are listed.
				String searchText = s.toString().trim();
				if (s.length() > 0) {
					// The view changes run only when search mode starts, not on every keystroke;
					// the index bar is hidden because its scroll positions refer to the full list.
					if (!searching) {
						clearButton.setVisibility(View.VISIBLE);
						quickIndexBar.setVisibility(View.INVISIBLE);
						adapter.e(headView);
					}
					searching = true;
					filter(searchText);
				} else {
					if (searching) {
						clearButton.setVisibility(View.INVISIBLE);
						quickIndexBar.setVisibility(View.VISIBLE);
						adapter.c(headView);
					}
					searching = false;
					// filter sets item type 1 on beans shared with friendList, so group markers
					// must be recomputed on the full list before it is shown again.
					markItemTypes(friendList);
					adapter.a("");
					adapter.a(friendList);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					DensityUtil.hideSoftInput(getActivity());
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text runs the empty branch of onTextChanged, which leaves search
				// mode and restores the full list.
				searchEdit.setText("");
				DensityUtil.hideSoftInput(getActivity());
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				EditFriendActivity.OnEditResultListener listener = new EditFriendActivity.OnEditResultListener() {
					@Override
					public void onResult(EditFriendActivity.EditType editType, boolean isSucc) {
						if (!isSucc) {
							refreshList();
						}
					}
				};
				EditFriendActivity.startForResult(EditFriendActivity.EditType.ADD, bundle, listener);
			}
		});
		emptyHeadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRequests();
			}
		});
		headView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRequests();
			}
		});
		quickIndexBar.setListener(new QuickIndexBar.OnLetterSelectListener() {
			@Override
			public void onLetterChanged(String letter) {
				if (!letterSelecting) {
					if (stateListener != null) {
						stateListener.onStateChanged(true);
					}
				}
				letterSelecting = true;
				letterHint.setVisibility(View.VISIBLE);
				letterHint.setText(letter);
				scrollToLetter(letter);
			}

			@Override
			public void onTouchReleased() {
				if (letterSelecting) {
					if (stateListener != null) {
						stateListener.onStateChanged(false);
					}
				}
				letterSelecting = false;
				letterHint.setVisibility(View.GONE);
			}
		});

		// The list and adapter are created here, after the search watcher is attached; the watcher
		// uses the adapter as soon as text is typed.
		friendList = new ArrayList<>();
		adapter = new FriendListAdapter(friendList);
		adapter.a(new com.chad.library.a.a.d.a_2() {
			@Override
			public void a(c_2 adapter, View view, int position) {
				// Logs the view through the aspect before the info job starts.
				collectLog();
				clickedPosition = position;
				FriendListEvent.FriendBean friend = (FriendListEvent.FriendBean) adapter.g().get(position);
				DensityUtil.hideSoftInput(getActivity());
				loadFriendInfo(friend.friendId, friend.friendHeadUrl);
			}
		});

		layoutManager = new RvWrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() { //设置滑动监听
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Dragging the list hides the keyboard so it does not cover rows while scrolling.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) { //监听隐藏键盘
					DensityUtil.hideSoftInput(getActivity());
				}
			}
		});
		recyclerView.setAdapter(adapter);
		refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
			@Override
			public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
				// While searching, a pull does not reload; the spinner is stopped at once so it
				// does not keep spinning.
				if (!searching) {
					loadFriends();
					loadRequests();
				} else if (refreshLayout.isRefreshing()) {
					refreshLayout.finishRefresh();
				}
			}
		});
	}

	private void openRequests() {
		// Both badges are hidden before marking read, so the count disappears at once without
		// waiting for the job's result.
		requestCountView.setVisibility(View.INVISIBLE);
		emptyRequestCountView.setVisibility(View.INVISIBLE);
		markRequestsRead();

		FriendRequestActivity.start(FriendListFragment.this);
	}

	private void markRequestsRead() {
		// Skips the job when no ids are held, for example before the first request-list result
		// arrives.
		if (unreadRequestIds != null && !unreadRequestIds.isEmpty()) {
			startJob(new ReviseReadStatusJob(unreadRequestIds));
		}
	}

	public void onEventMainThread(FriendRequestOperateEnity.ReviseReadStatusResult result) { // 申请设为已读
		if (!result.isSucc) {
			return;
		}

		// Clearing the ids on success keeps a later open from sending the same ids again.
		if (unreadRequestIds != null && !unreadRequestIds.isEmpty()) {
			unreadRequestIds.clear();
		}
	}

	public void refreshList() {
		// refreshLayout is set only in createContentView, so a call before the view exists does
		// nothing.
		if (refreshLayout != null) {
			refreshLayout.autoRefresh();
		}
	}

	private void loadFriendInfo(int friendId, String friendHeadUrl) {
		// A non-null popup means one is open; further clicks start no job until onDismissed clears
		// the field.
		if (friendInfoPopWindow == null) {
			GetFriendInfoEvent.FriendInfoParam friendInfoParam = new GetFriendInfoEvent.FriendInfoParam();
			friendInfoParam.friendId = friendId;
			friendInfoParam.friendHeadUrl = friendHeadUrl;
			startJob(new GetFriendInfoJob(friendInfoParam));
		}
	}

	public void onEventMainThread(final GetFriendInfoEvent result) {
		if (result.isSucc) {
			if (friendInfoPopWindow == null) {
				friendInfoPopWindow = new FriendInfoPopwindow(getActivity(), result.result);
				if (recyclerView != null) {
					friendInfoPopWindow.show(getActivity(), recyclerView);
					friendInfoPopWindow.setCallback(new FriendInfoPopwindow.FriendInfoCallback() {
						@Override
						public void onDismissed() {
							// Resetting the field lets the next item click load info again.
							friendInfoPopWindow = null;
						}

						@Override
						public void onEditRequested() {

						}

						@Override
						public void onDeleteSucceeded() {
							// Finds the deleted friend by the position saved at click time.
							FriendListEvent.FriendBean deletedFriend = adapter.g().get(clickedPosition);
							// In search mode the friend is also removed from friendList, so
							// clearing the search does not bring it back; no header sits above
							// search results, so the saved position is used as it is.
							if (searching) {
								friendList.remove(deletedFriend);
								adapter.g().remove(deletedFriend);
								adapter.notifyItemRemoved(clickedPosition);
							} else {
								adapter.g().remove(deletedFriend);
								adapter.notifyItemRemoved(clickedPosition + 1); // 注意考虑 adapter 头部有 header 的情况
							}
							// When the last row goes, search mode shows the no-match hint and
							// normal mode shows the empty view with its add button; the index bar
							// is hidden in both cases.
							if (adapter.g().isEmpty()) {
								if (searching) {
									adapter.a(getContext(), R.drawable.hint_content_empty, "未搜索到匹配的好友", null);
								} else {
									adapter.g(emptyView);
								}
								quickIndexBar.setVisibility(View.INVISIBLE);
							}
						}

						@Override
						public void onEditSucceeded() {
							// After an edit the whole list reloads through the refresh layout.
							refreshLayout.autoRefresh();
						}
					});
				}
			}
		} else {
			// On failure only a toast is shown and the popup field stays null, so the next click
			// can try again.
			ToastHelper.show(getActivity(), result.errMsg);
		}
	}


	/**
	 * 滚动RecyclerView到指定字母索引处
	 *
	 * @param letter 指定的字母
	 */
	private void scrollToLetter(String letter) {
		// With fewer than 5 friends the list is not scrolled at all.
		if (friendList == null || friendList.size() < 5) {
			return;
		}

		// Scans friendList in order and stops at the first friend whose pinyin initial equals the
		// letter; a letter with no matching friend leaves the scroll position unchanged.
		for (int i = 0; i < friendList.size(); i++) {
			if (TextUtils.equals(letter, friendList.get(i).getUserNamePinyinFrist())) {
				layoutManager.scrollToPositionWithOffset(i + 1, 0); //考虑头部的偏移
				return;
			}
		}
	}

	public void showRequestCount(int num) {
		// Zero hides both badges; counts above 99 show "99+", so 150 appears as "99+" and 42 as
		// "42". Negative counts reach the last branch and are shown as plain numbers.
		if (num == 0) {
			requestCountView.setVisibility(View.INVISIBLE);
			emptyRequestCountView.setVisibility(View.INVISIBLE);
			return;
		}

		if (num > 99) {
			requestCountView.setText("99+");
			requestCountView.setVisibility(View.VISIBLE);
			emptyRequestCountView.setText("99+");
			emptyRequestCountView.setVisibility(View.VISIBLE);
			return;
		}

		requestCountView.setText(num + "");
		requestCountView.setVisibility(View.VISIBLE);
		emptyRequestCountView.setText(num + "");
		emptyRequestCountView.setVisibility(View.VISIBLE);
	}

	private void filter(String keyword) {
		if (friendList == null || friendList.isEmpty()) {
			return;
		}

		ArrayList<FriendListEvent.FriendBean> targetList = new ArrayList<>();
		for (int i = 0; i < friendList.size(); i++) {
			FriendListEvent.FriendBean friend = friendList.get(i);
			// A friend matches when the keyword is a case-sensitive substring of the display name
			// (friendName, or friendUsername when friendName is null or empty), the mobile number
			// or namePinYin; for example, "li" matches a namePinYin containing "li" but not one
			// containing only "LI".
			if (matches((friend.friendName == null || friend.friendName.isEmpty()) ?
					friend.friendUsername : friend.friendName, keyword)
					|| matches(friend.mobile, keyword)
					|| matches(friend.namePinYin, keyword)) {
				// Type 1 marks a row without a group letter, so results show as a flat list; this
				// changes the beans shared with friendList.
				friend.setItemType(1);
				targetList.add(friend);
			}
		}

		// In the no-match case the shown list is cleared before the hint is set.
		if (targetList.isEmpty()) {
			adapter.a(new ArrayList<FriendListEvent.FriendBean>());
			adapter.a(getContext(), R.drawable.hint_content_empty, "未搜索到匹配的好友", null);

		} else {
			adapter.a(keyword);
			adapter.a(targetList);
		}
	}

	private boolean matches(String content, String keyword) {
		// A null field never matches, so missing mobile or pinyin values are skipped without
		// error.
		if (content == null) {
			return false;
		}

		return content.contains(keyword);
	}

	private void loadFriends() {
		// Always asks for page 0 with empty filters, and the result handler replaces friendList,
		// so each refresh rebuilds the whole list instead of appending to it.
		FriendListEvent.FriendListParam friendListParam = new FriendListEvent.FriendListParam();
		friendListParam.searchKey = "";
		friendListParam.currentPage = 0;
		friendListParam.partnerPost = "";
		friendListParam.partnerType = "";
		startJob(new GetFriendListJob(friendListParam));
	}

	public void onEventMainThread(FriendListEvent.FriendListResult result) {
		// The spinner is stopped first, so it ends on success and on failure alike.
		if (refreshLayout.isRefreshing()) {
			refreshLayout.finishRefresh();
		}

		if (result.isSucc) {
			if (result == null
					|| result.friendListBean == null
					|| result.friendListBean.content == null
					|| result.friendListBean.content.isEmpty()) {
				// An empty result hides the search box and the index bar and shows the empty view,
				// whose own header still opens requests.
				friendList = new ArrayList<>();
				searchLayout.setVisibility(View.GONE);
				adapter.g(emptyView);
				quickIndexBar.setVisibility(View.INVISIBLE);
				return;
			}
			searchLayout.setVisibility(View.VISIBLE);
			ArrayList<FriendListEvent.FriendBean> friendData = result.friendListBean.content;
			for (int i = 0; i < friendData.size(); i++) {
				// namePinYin is filled here because filter matches against it.
				friendData.get(i).setNamePinYin(); // 添加方便匹配搜索结果（用户名、备注、拼音）
			}
			Collections.sort(friendData);
			// Group types are set after sorting, because a group head is found by comparing each
			// initial with the one before it.
			friendList = SerializeUtils.deepCopy(markItemTypes(friendData));
			adapter.c(headView);
			adapter.a(friendList);
			quickIndexBar.setVisibility(View.VISIBLE);
		} else {
			if (adapter.g().isEmpty()) {
				searchLayout.setVisibility(View.GONE);
				quickIndexBar.setVisibility(View.INVISIBLE);
				// Here the error message is passed with a retry callback that calls refreshList;
				// in the other branch a toast appears only when isExceptionHandled is false.
				adapter.a(getActivity(), R.drawable.hint_net_error, result.getErrMsg(), new c_2.b() {
					@Override
					public void a() {
						refreshList();
					}
				});
			} else if (!result.isExceptionHandled) {
				Toast.makeText(getContext(), result.getErrMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 为分组的首字母添加一个 type，之后可以据此来决定是否显示它们
	private ArrayList<FriendListEvent.FriendBean> markItemTypes(ArrayList<FriendListEvent.FriendBean> data) {
		// A null input yields a new empty list, so callers always get a non-null list back.
		if (data == null) {
			data = new ArrayList<>();
		} else {
			String lastInitial;
			for (int i = 0; i < data.size(); i++) {
				FriendListEvent.FriendBean friend = data.get(i);
				if (searching) { // 搜索状态下不区分首字母分组
					friend.setItemType(1);
				} else {
					// Type 2 marks a group head and type 1 a row in the same group: initials A, A,
					// B, B, C give 2, 1, 2, 1, 2. A first friend with a null initial gets type 1,
					// and two neighbouring null initials count as equal.
					String currentInitial = friend.getUserNamePinyinFrist();
					if (i == 0) { // 第一个
						lastInitial = currentInitial;
					} else if (!TextUtils.equals(data.get(i - 1).getUserNamePinyinFrist(), currentInitial)) { // 与前一个首字母不同时才标记为分组首项
						lastInitial = currentInitial;
					} else { // 相邻的两个字母都相同，只保留第一个字母
						lastInitial = null;
					}
					if (lastInitial == null) {
						friend.setItemType(1);
					} else {
						friend.setItemType(2);
					}
				}
			}
		}
		return data;
	}

	private void loadRequests() {
		// Requests page 1 ordered by send_time with fixed readStatus and type values; the result
		// handler treats every returned entry as unread.
		FriendRequestListEvent.FriendRequestListParam param = new FriendRequestListEvent.FriendRequestListParam();
		param.keywords = "";
		FriendRequestListEvent.FriendRequestListParam.PageParamBean pageParamBean = new FriendRequestListEvent.FriendRequestListParam.PageParamBean();
		pageParamBean.page = 1;
		List<FriendRequestListEvent.OrdersBean> orders = new ArrayList<>();
		orders.add(new FriendRequestListEvent.OrdersBean(1, false, "send_time"));
		pageParamBean.orders = orders;
		param.pageParam = pageParamBean;
		param.projectId = 0;
		param.readStatus = 1;
		param.type = 1;
		startJob(new GetFriendRequestListJob(param));
	}

	public void onEventMainThread(FriendRequestListEvent.FriendRequestListResult result) {
		if (!result.isSucc) {
			return;
		}

		if (result.friendRequestListBean == null
				|| result.friendRequestListBean.content == null
				|| result.friendRequestListBean.content.isEmpty()) {
			// An empty result hides both badges and drops any ids, so opening requests afterwards
			// sends no mark-read job.
			showRequestCount(0);
			if (unreadRequestIds != null) {
				unreadRequestIds.clear();
			}
			return;
		}

		List<FriendRequestListEvent.ContentBean> requestData = result.friendRequestListBean.content;
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < requestData.size(); i++) { // 记住未读申请的 ids
			ids.add(requestData.get(i).mqId);
		}

		// The badge shows the number of returned entries, so 120 entries read "99+".
		showRequestCount(requestData.size());
		// The stored ids are replaced, not merged, so they match the latest result.
		unreadRequestIds.clear();
		unreadRequestIds.addAll(ids);
	}

	private void collectLog() {
		// Each click creates a join point with this fragment as both this and target and passes it
		// to FriendLogAspect.
		FriendLogAspect.getInstance().logLookFriend(Factory.makeJP(joinPointCollectLog, this, this));
	}
}
