/*
 * Lets the user walk down a tree of folder nodes loaded by GetUserTagTreeJob and pick the folder
 * that a document is uploaded into. A refresh at the top level starts the job, and its
 * LabelListRes event, delivered through the event bus, replaces both the cached root list and the
 * displayed list. Tapping a folder pushes a copy of the displayed list onto nodeHistory, the node
 * onto selectedNodes and its name onto folderNames, then shows the node's children. The
 * breadcrumb, goBack, handleBack and the back-to-root link pop or clear these stacks. Confirming
 * opens UpLoadDocActivity for the last selected folder when its type is 1.
 */
package com.selroria.bimview4phone.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c.c;
import com.chad.library.a.a.c_2;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.events.SearchLabelParam;
import com.selroria.bimview4phone.jobs.GetUserTagTreeJob;
import com.selroria.bimview4phone.ui.activity.BVSearchActivity;
import com.selroria.bimview4phone.ui.activity.SelectFolderActivity;
import com.selroria.bimview4phone.ui.activity.UpLoadDocActivity;
import com.selroria.bimview4phone.ui.adapter.ProjDocAdapter;
import com.selroria.bimview4phone.ui.adapter.TitleAdapter;
import com.selroria.mylubancommon.ui.fragment.BVBaseFragment;
import com.selroria.mylubancommon.ui.view.HorizontalListView;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Implements c_2.b so that it can pass itself to folderAdapter when a failed load leaves the list
 * empty; the a() override below then starts a reload.
 */
public class ChooseUpDocFolderFragment extends BVBaseFragment implements c_2.b
{
	private Button cancelButton;
	public SearchLabelParam.SearchLabelBVParam searchParam;
	private String keyword = "";
	private boolean searchMode;
	/**
	 * Set on the first folder tap and cleared only when goBack empties nodeHistory; while it is
	 * false, an empty load hides the breadcrumb and bottom bars entirely.
	 */
	private boolean navigated = false;
	/**
	 * True while the top-level list is shown; the refresh listener only starts a load in this
	 * state, so a refresh or search inside a subfolder just ends the spinner.
	 */
	private boolean atRoot = true;

	/**
	 * Copy of the last loaded top-level list, restored by the back-to-root link without a new
	 * request.
	 */
	private Stack<c> rootNodes;
	// Snapshots of the displayed list, one per entered folder level
	private Stack<Stack<c>> nodeHistory;
	/**
	 * The same list instance handed to folderAdapter; it is cleared and refilled in place, so the
	 * visible list must be copied before it is replaced.
	 */
	private Stack<c> currentNodes;
	/**
	 * Breadcrumb titles, one per entered level, shared with titleAdapter.
	 */
	private Stack<String> folderNames;
	/**
	 * Node picked at each level; each tap pushes one entry here and one onto nodeHistory, so both
	 * stacks keep the same depth, which the confirm handler relies on.
	 */
	private Stack<ProLabelEvent.Node> selectedNodes;

	private ProjDocAdapter folderAdapter;
	private RecyclerView folderList;
	private MaterialRefreshLayout refreshLayout;
	private TitleAdapter titleAdapter;
	private HorizontalListView titleList;
	private LinearLayout ensureLayout;
	private LinearLayout titlesLayout;
	private LinearLayout bottomLayout;
	private TextView selectFolderText;
	private TextView backRootText;
	private FolderListener folderListener;
	private String deptId;

	/**
	 * Passed to GetUserTagTreeJob; false before the first response and after a new search, true
	 * after any response or a retry.
	 */
	private boolean dataLoaded;

	/**
	 * The argument keys must match the ones read back in onCreate.
	 */
	public static ChooseUpDocFolderFragment newInstance(String keyword, boolean searchMode, String deptId)
	{
		Bundle bundle = new Bundle();
		ChooseUpDocFolderFragment fragment = new ChooseUpDocFolderFragment();
		bundle.putString("BVSearchActivity.keyword", keyword);
		bundle.putBoolean("is_search_mode", searchMode);
		bundle.putString("arg", deptId);
		fragment.setArguments(bundle);

		return fragment;
	}

	public void setFolderListener(FolderListener listener)
	{
		folderListener = listener;
	}

	/**
	 * Clearing dataLoaded makes the next job start with false; the load only runs if the fragment
	 * is at the top level.
	 */
	public void search(String keyword)
	{
		this.keyword = keyword;
		dataLoaded = false;
		refreshData();
	}

	/**
	 * refreshLayout is null until onCreateView has run, so a call made earlier does nothing.
	 */
	private void refreshData()
	{
		if(refreshLayout != null)
		{
			refreshLayout.autoRefresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments the defaults stay: empty keyword, search mode off and a null deptId.
		Bundle arguments = getArguments();
		if(arguments != null)
		{
			keyword = arguments.getString("BVSearchActivity.keyword");
			searchMode = arguments.getBoolean("is_search_mode");
			deptId = arguments.getString("arg");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_choose_folder, container, false);
		bindViews(view);
		setupViews();
		return view;
	}

	/**
	 * The stacks are created here so they exist before setupViews hands currentNodes and
	 * folderNames to the adapters.
	 */
	private void bindViews(View view)
	{
		rootNodes = new Stack<>();
		currentNodes = new Stack<>();
		nodeHistory = new Stack<>();
		folderNames = new Stack<>();
		selectedNodes = new Stack<>();

		refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.refreshLV);
		folderList = (RecyclerView) view.findViewById(R.id.proj_folder_list);
		titleList = (HorizontalListView) view.findViewById(R.id.choose_title_list);
		selectFolderText = (TextView) view.findViewById(R.id.select_folder);
		ensureLayout = (LinearLayout) view.findViewById(R.id.ensure_ly);
		cancelButton = (Button) view.findViewById(R.id.cancel_folder_bt);
		backRootText = (TextView) view.findViewById(R.id.back_root_folder_tv);
		titlesLayout = (LinearLayout) view.findViewById(R.id.titles_ly);
		bottomLayout = (LinearLayout) view.findViewById(R.id.bottom_ly);
	}

	private void setupViews()
	{
		searchParam = new SearchLabelParam.SearchLabelBVParam();
		folderAdapter = new ProjDocAdapter(currentNodes, getSelectionPair(currentNodes));
		RvWrapContentLinearLayoutManager manager = new RvWrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		folderList.setLayoutManager(manager);
		folderList.setAdapter(folderAdapter);
		refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener()
		{
			@Override
			public void onRefresh(MaterialRefreshLayout refreshLayout)
			{
				if(atRoot)
				{
					loadFolders(searchMode);
				}
				else
				{
					ChooseUpDocFolderFragment.this.refreshLayout.finishRefresh();
				}
			}
		});
		titleAdapter = new TitleAdapter(getActivity(), folderNames);
		titleList.setAdapter(titleAdapter);
		titleList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Clicking breadcrumb position p with n history levels pops n-p-1 levels. For
				// example, with n=3 and p=0, two levels are popped, and each pop restores the top
				// snapshot, so currentNodes ends up holding the children of the first folder.
				// Clicking the last title pops nothing.
				int size = nodeHistory.size();
				for(int i = 1; i < size - position; i++)
				{
					folderNames.pop();
					selectedNodes.pop();
					if(position != size - 1)
					{
						currentNodes.clear();
						currentNodes.addAll(nodeHistory.get(nodeHistory.size() - 1));
					}
					nodeHistory.pop();
				}
				if(currentNodes.isEmpty())
				{
					folderAdapter.setData(currentNodes, getSelectionPair(currentNodes));
					folderAdapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到文件夹", null);
				}
				else
				{
					folderAdapter.n();
					folderAdapter.setData(currentNodes, getSelectionPair(currentNodes));
				}
				notifyFolderChanged(folderNames.get(folderNames.size() - 1));
				if(!selectedNodes.isEmpty())
				{
					selectFolderText.setText(selectedNodes.get(selectedNodes.size() - 1).name);
				}
				if(!folderNames.isEmpty())
				{
					notifyFolderChanged(folderNames.get(folderNames.size() - 1));
				}
				titleAdapter.notifyDataSetChanged();

			}
		});
		folderAdapter.a(new com.chad.library.a.a.d.a_2()
		{
			@Override
			public void a(c_2 adapter, View view, int position)
			{
				if(folderListener != null)
				{
					folderListener.onFolderSelected("");
				}
				// Every element of currentNodes is cast to ProLabelEvent.Node; any other element
				// type would throw here.
				ProLabelEvent.Node item = (ProLabelEvent.Node) currentNodes.get(position);
				titlesLayout.setVisibility(View.VISIBLE);
				navigated = true;
				selectFolderText.setText(item.name);
				selectedNodes.push(item);
				ensureLayout.setBackgroundResource(R.drawable.common_btn_selector);
				// The visible list is copied before it is cleared, because currentNodes is the
				// adapter's own instance and the snapshot must survive the clear.
				Stack<c> clone = new Stack<>();
				for(c node : currentNodes)
				{
					clone.add(node);
				}
				nodeHistory.add(clone);
				currentNodes.clear();
				if(folderListener != null)
				{
					folderListener.onFolderSelected(item.name);
				}
				// A leaf with null or empty children leaves the list empty.
				if(item.children != null && !item.children.isEmpty())
				{
					currentNodes.addAll(item.children);
				}
				if(currentNodes.isEmpty())
				{
					folderAdapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到文件夹", null);
				}
				else
				{
					folderAdapter.n();
				}
				titleAdapter.notifyDataSetChanged();
				atRoot = false;
				folderAdapter.setSearchKey(keyword);
				folderAdapter.setData(currentNodes, getSelectionPair(currentNodes));
				folderNames.add(item.name);
			}
		});
		ensureLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Index nodeHistory.size()-1 is the top of selectedNodes while both stacks grow
				// together; for example, after two taps both hold two entries and index 1 is read.
				if(!selectedNodes.isEmpty())
				{
					ProLabelEvent.Node selectedNode = selectedNodes.get(nodeHistory.size() - 1);
					// Only a node of type 1 accepts uploads. The intent carries its name and
					// value, and FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
					// UpLoadDocActivity that is already in the task.
					if(selectedNode.type == 1)
					{
						Intent intent = new Intent(getActivity(), UpLoadDocActivity.class);
						intent.putExtra("type_key_on_new_intent", 6);
						intent.putExtra("folder_name", selectedNodes.get(nodeHistory.size() - 1).name);
						intent.putExtra("folder_value", selectedNodes.get(nodeHistory.size() - 1).value);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						return;
					}
					Toast.makeText(getActivity(), "当前文件夹没有上传资料的权限！", Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(getActivity(), "请选择上传目录！", Toast.LENGTH_LONG).show();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getActivity().finish();
			}
		});
		backRootText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Resets every navigation stack and shows the cached root list without sending a
				// new request.
				titlesLayout.setVisibility(View.GONE);
				folderNames.clear();
				selectedNodes.clear();
				nodeHistory.clear();
				currentNodes.clear();
				currentNodes.addAll(rootNodes);
				folderAdapter.setData(currentNodes, getSelectionPair(currentNodes));
				atRoot = true;
				folderAdapter.n();
				titleAdapter.notifyDataSetChanged();
				selectFolderText.setText("");
				notifyFolderChanged("上传目录");
				ensureLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.ensure_nor));
				if(getActivity() instanceof BVSearchActivity)
				{
					((BVSearchActivity) getActivity()).showTitleOrSearch("", true);
				}
			}
		});
		refreshLayout.autoRefresh();
	}

	/**
	 * Each call sends a fresh groups list with the current keyword and deptId; the result arrives
	 * later in onEventMainThread.
	 */
	private void loadFolders(boolean searchMode)
	{
		searchParam.groups = new ArrayList<>();
		searchParam.searchKey = keyword;
		searchParam.deptId = deptId;
		startJobWithBusyIndicator(new GetUserTagTreeJob(searchMode, searchParam, dataLoaded));
	}

	/**
	 * Receives the job's result on the main thread because shouldRegisterEventBus returns true. On
	 * success, the returned list replaces both currentNodes and rootNodes.
	 */
	public void onEventMainThread(ProLabelEvent.LabelListRes response)
	{
		dataLoaded = true;
		if(refreshLayout.isRefreshing())
		{
			refreshLayout.finishRefresh();
		}
		if(response.isSucc)
		{
			folderAdapter.n();
			currentNodes.clear();
			currentNodes.addAll(response.labelList);
			rootNodes.clear();
			rootNodes.addAll(response.labelList);
			if(currentNodes.isEmpty())
			{
				// Before any navigation, an empty result hides the breadcrumb and bottom bars, so
				// only the adapter's empty-state content remains.
				if(!navigated)
				{
					titlesLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
				}
				else
				{
					titlesLayout.setVisibility(nodeHistory.isEmpty() ? View.GONE : View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
				}
				folderAdapter.a(getContext(), R.drawable.hint_content_empty, "没有搜索到文件夹", null);
			}
			else
			{
				titlesLayout.setVisibility(nodeHistory.isEmpty() ? View.GONE : View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				folderAdapter.n();
			}
			folderAdapter.setSearchKey(keyword);
			folderAdapter.setData(currentNodes, getSelectionPair(currentNodes));
		}
		else
		{
			if(!response.isExceptionHandled)
			{
				// For errCode 1005, the server's message is shown when present, otherwise a fixed
				// permission message.
				if(response.errCode == 1005)
				{
					if(response.errMsg != null && !response.errMsg.isEmpty())
					{
						showError(response.errMsg);
					}
					else
					{
						showError("无当前工程权限或工程不存在！\n详情请咨询企业管理员");
					}
				}
				else if(currentNodes.isEmpty())
				{
					if(!navigated)
					{
						titlesLayout.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.GONE);
					}
					else
					{
						titlesLayout.setVisibility(nodeHistory.isEmpty() ? View.GONE : View.VISIBLE);
						bottomLayout.setVisibility(View.VISIBLE);
					}
					// With nothing on screen, the error takes the list area and the fragment is
					// passed as the retry callback. When folders are already shown, a toast is
					// used instead so that they stay visible.
					folderAdapter.a(getContext(), R.drawable.hint_net_error, response.errMsg, this);
				}
				else
				{
					Toast.makeText(getActivity(), response.errMsg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Shows errMsg as a toast when folders are visible, or in the list area with no retry callback
	 * when the list is empty.
	 */
	private void showError(String errMsg)
	{
		if(!currentNodes.isEmpty())
		{
			Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
		}
		else
		{
			folderAdapter.a(getContext(), R.drawable.hint_net_error, errMsg, null);
		}
	}

	// Retry requested from the error view
	@Override
	public void a()
	{
		// dataLoaded is set to true here, whereas search sets it to false, so the reload's job is
		// created with true.
		dataLoaded = true;
		refreshData();
	}

	/**
	 * Returns the live stack, not a copy; callers can check its size to see whether goBack has a
	 * level to pop.
	 */
	public Stack<Stack<c>> getNodeHistory()
	{
		return nodeHistory;
	}

	/**
	 * Precondition: nodeHistory and selectedNodes are non-empty, otherwise get and pop throw.
	 * Restores the previous level's snapshot and selection; folderNames is trimmed separately by
	 * handleBack.
	 */
	public void goBack()
	{
		currentNodes.clear();
		List<c> last = nodeHistory.get(nodeHistory.size() - 1);
		for(int i = 0; i < last.size(); i++)
		{
			currentNodes.add(last.get(i));
		}
		nodeHistory.remove(nodeHistory.size() - 1);
		selectedNodes.pop();
		if(!selectedNodes.isEmpty())
		{
			ensureLayout.setBackgroundResource(R.drawable.common_btn_selector);
			selectFolderText.setText(selectedNodes.get(selectedNodes.size() - 1).name);
		}
		else
		{
			ensureLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.ensure_nor));
			selectFolderText.setText("");
		}
		// Returning to the top level lets refresh loads run again and hides the breadcrumb.
		if(nodeHistory.isEmpty())
		{
			navigated = false;
			atRoot = true;
			titlesLayout.setVisibility(View.GONE);
		}
		folderAdapter.setSearchKey(keyword);
		folderAdapter.setData(currentNodes, getSelectionPair(currentNodes));
	}

	/**
	 * Routes a title change by host activity: SelectFolderActivity gets it through folderListener,
	 * BVSearchActivity gets it directly, and any other host gets nothing.
	 */
	private void notifyFolderChanged(String name)
	{
		if(getActivity() instanceof SelectFolderActivity)
		{
			if(folderListener != null)
			{
				folderListener.onFolderSelected(name);
			}
		}
		else if(getActivity() instanceof BVSearchActivity)
		{
			((BVSearchActivity) getActivity()).showTitleOrSearch(name, false);
		}
	}

	/**
	 * With two or more breadcrumb titles, shows the second-to-last and drops the last; for
	 * example, [A,B,C] shows B and leaves [A,B]. With one title or none, shows the root title and
	 * clears the breadcrumb.
	 */
	public void handleBack()
	{
		folderAdapter.n();
		if(!folderNames.isEmpty() && folderNames.size() > 1)
		{
			notifyFolderChanged(folderNames.get(folderNames.size() - 2));
			folderNames.remove(folderNames.size() - 1);
			titleAdapter.notifyDataSetChanged();
		}
		else
		{
			if(getActivity() instanceof SelectFolderActivity)
			{
				if(folderListener != null)
				{
					folderListener.onFolderSelected("上传目录");
				}
			}
			else if(getActivity() instanceof BVSearchActivity)
			{
				((BVSearchActivity) getActivity()).showTitleOrSearch("", true);
			}
			folderNames.clear();
			titleAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Registration is needed for onEventMainThread to receive LabelListRes.
	 */
	@Override
	protected boolean shouldRegisterEventBus()
	{
		return true;
	}

	// No item is highlighted
	private Pair<Integer, Integer> getSelectionPair(List<c> list)
	{
		return new Pair<>(-1, -1);
	}

	/**
	 * Receives folder title changes; during a folder tap it is called first with an empty string
	 * and then with the tapped folder's name.
	 */
	public interface FolderListener
	{
		void onFolderSelected(String folderName);
	}
}
