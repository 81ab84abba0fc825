/*
 * Searches departments and projects from one screen, which either opens on a two-cell type picker
 * (All) or goes straight to a result list for DEPT or PROJ. Launch extras supply the type, a
 * starting keyword and a department list. initView reads them and wires the top bar, the picker
 * and the result list, and the result list setup may start the first search at once. Searches run
 * as jobs whose results come back through the onEventMainThread handlers, which update the shared
 * result adapter or show an empty or error hint with a retry. searchKey, searchMode, haveDeptList
 * and selectedDept carry state between the request methods and those handlers.
 */
package com.selroria.myluban.colligatesearch;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.a.a.c_2;
import com.chad.library.a.a.c.c;
import com.chad.library.a.a.d;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.module.service.IMineService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.myluban.R;
import com.selroria.myluban.common.SearchType;
import com.selroria.myluban.common.SearchTypeConfig;
import com.selroria.myluban.commonui.view.ColligatesearchTopbar;
import com.selroria.myluban.home.DeptInfoActivity;
import com.selroria.myluban.home.GetDeptsEvent;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.events.LibBimCommonEvent;
import com.selroria.mylubancommon.events.LibMineCommonEvent;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.ui.view.RvWrapContentLinearLayoutManager;
import com.selroria.mylubancommon.ui.view.swipe.recyclerview.SwipeMenuRecyclerView;
import com.selroria.mylubancommon.util.ToastHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's SearchItemListener so that taps on more, attention, department and info
 * inside result rows reach the on...Click methods below.
 */
public class ColligateSearchActivity extends MyLubanBaseActivity implements ColligateSearchAdapter.SearchItemListener {

  private ColligatesearchTopbar topbar;
  private LinearLayout searchTypeLayout;
  private RecyclerView searchTypeList;
  private SwipeMenuRecyclerView searchResultList;
  private ColligateSearchAdapter adapter;
  private SearchType searchType;
  /**
   * The current keyword, rewritten on every text change in the top bar and turned from null into
   * empty in performSearch.
   */
  private String searchKey;
  /**
   * Departments handed in by the launcher or kept from the last combined search; sent with the
   * department search job and passed on by onMoreClick.
   */
  private List<GetDeptsEvent.DeptEntityWeb> haveDeptList;
  /**
   * DEFAULT replaces the results with a fresh first page and LOADMORE appends the next one; the
   * project result handler branches on this.
   */
  private enum SearchMode {
    DEFAULT, LOADMORE
  }

  private SearchMode searchMode = SearchMode.DEFAULT;
  /**
   * The department whose attention toggle is pending; a second click before the first result
   * arrives replaces it, so the result handler always updates the latest one.
   */
  private GetDeptsEvent.DeptEntityWeb selectedDept;

  /**
   * The extra keys must match those read in initView, and the cast requires a Serializable list,
   * such as the ArrayList instances passed within this class.
   */
  public static void launch(Activity activity, SearchType searchType, String searchKey, List<GetDeptsEvent.DeptEntityWeb> deptEntityList) {

    Intent intent = new Intent(activity, ColligateSearchActivity.class);
    intent.putExtra("ColligateSearchType", searchType);
    intent.putExtra("ColligateSearchKey", searchKey);
    intent.putExtra("ColligateEntityList", (Serializable) deptEntityList);
    activity.startActivity(intent);
  }

  /**
   * Opts in to event bus registration, which the onEventMainThread result handlers of this class
   * rely on.
   */
  @Override protected boolean shouldRegisterEventBus() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.activity_multiplesearch);
  }

  @Override
  protected void bindView() {
    topbar = (ColligatesearchTopbar) findViewById(R.id.topbar);
    searchResultList = (SwipeMenuRecyclerView) findViewById(R.id.rv_searchList);
    searchTypeLayout = (LinearLayout) findViewById(R.id.llyt_searchType);
    searchTypeList = (RecyclerView) findViewById(R.id.rv_searchTypeList);
  }

  @Override
  protected void initView() {

    Intent intent = this.getIntent();
    if (intent != null) {
      searchType = (SearchType) intent.getSerializableExtra("ColligateSearchType");
      searchKey = intent.getStringExtra("ColligateSearchKey");
      haveDeptList = (List<GetDeptsEvent.DeptEntityWeb>) intent.getSerializableExtra("ColligateEntityList");
    }
    // A launch without a type extra falls back to the combined All search.
    if (searchType == null) {
      searchType = SearchType.All;
    }

    // All opens on the type picker and keeps the results hidden until a search is submitted, while
    // DEPT and PROJ show the result list at once; the two narrow types differ only in the top bar
    // hint.
    switch (searchType) {
      case All:
        searchTypeLayout.setVisibility(View.VISIBLE);
        searchResultList.setVisibility(View.GONE);
        topbar.setupTopbar(R.drawable.topbar_back_selector, "搜索项目名称/工程名称", R.drawable.topbar_bg2);
        break;
      case DEPT:
        searchTypeLayout.setVisibility(View.GONE);
        searchResultList.setVisibility(View.VISIBLE);
        topbar.setupTopbar(R.drawable.topbar_back_selector, "搜索项目名称", R.drawable.topbar_bg2);
        break;
      case PROJ:
        searchTypeLayout.setVisibility(View.GONE);
        searchResultList.setVisibility(View.VISIBLE);
        topbar.setupTopbar(R.drawable.topbar_back_selector, "搜索工程名称", R.drawable.topbar_bg2);
        break;
    }

    topbar.setBackListener(new ColligatesearchTopbar.BackListener() {
      @Override
      public void onBackClick() {
        ColligateSearchActivity.this.finish();
      }
    });

    // setupResultList creates the adapter later used by performSearch and the result handlers, and
    // it may start a search itself using the searchType and searchKey read above.
    setupSearchTypeList();
    setupTopbarListeners();
    setupResultList();
  }

  private void setupSearchTypeList() {
    // Two columns, with one cell for each entry that buildSearchTypeItems builds from
    // SearchTypeConfig.fieldNames.
    GridLayoutManager searchTypeManager = new GridLayoutManager(this, 2);
    searchTypeList.setLayoutManager(searchTypeManager);
    SearchTypeAdapter searchTypeAdapter = new SearchTypeAdapter(R.layout.listitem_multiplesearch_serachtype, buildSearchTypeItems());
    searchTypeList.setAdapter(searchTypeAdapter);
    searchTypeAdapter.a(new d.a_2() {
      @Override
      public void a(c_2 adapter, View view, int position) {
        // Cell 0 opens a fresh department search and cell 1 a fresh project search, each as a new
        // instance of this activity with an empty keyword and list; other positions do nothing.
        switch (position) {
          case 0:
            ColligateSearchActivity.launch(ColligateSearchActivity.this, SearchType.DEPT, "", new ArrayList<>());
            break;
          case 1:
            ColligateSearchActivity.launch(ColligateSearchActivity.this, SearchType.PROJ, "", new ArrayList<>());
            break;
        }
      }
    });
  }

  private void setupTopbarListeners() {
    topbar.setSearchEtListener(new ColligatesearchTopbar.SearchListener() {
      @Override public void onSearchSubmit() {
        ColligateSearchActivity.this.performSearch();
      }

      // Keeps searchKey in step with every edit, so a later submit, load-more or retry uses the
      // text as it stands.
      @Override public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
        ColligateSearchActivity.this.searchKey = s.toString();
      }
    });
    // When launched with a keyword, as onMoreClick does, the field is prefilled with the caret at
    // its end but hidden, and the first touch shows it.
    if (searchKey != null && !searchKey.isEmpty()) {
      // 连带搜索，先弹出关键字，再点击光标可编辑
      topbar.setEtText(searchKey);
      topbar.getSearchEt().setCursorVisible(false);
      topbar.getSearchEt().setSelection(searchKey.length());
      topbar.getSearchEt().setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            topbar.getSearchEt().setCursorVisible(true);// 再次点击显示光标
          }
          // Returning false leaves the touch to the field's own handling, so focus and the
          // keyboard still work.
          return false;
        }
      });
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    topbar.setCancelistener(new ColligatesearchTopbar.CancelListener() {
      @Override public void onCancelClick() {
        ColligateSearchActivity.this.finish();
      }
    });
  }

  private void performSearch() {
    // Resetting to DEFAULT makes the next project result replace the list rather than append to
    // it; the picker is swapped for the results.
    DensityUtil.hideSoftInput(this);
    searchMode = SearchMode.DEFAULT;
    searchTypeLayout.setVisibility(View.GONE);
    searchResultList.setVisibility(View.VISIBLE);
    // Null becomes empty, so setKeyword and the search jobs never receive null.
    if (searchKey == null) searchKey = "";
    adapter.setKeyword(searchKey);
    if (searchType == SearchType.All) {
      searchColligate(searchKey);
    } else if (searchType == SearchType.PROJ) {
      searchProjects(searchKey, null);
    } else if (searchType == SearchType.DEPT) {
      searchDepts();
    }
  }

  private void setupResultList() {
    RvWrapContentLinearLayoutManager manager = new RvWrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
    searchResultList.setLayoutManager(manager);
    ArrayList<c> data = new ArrayList<c>();
    adapter = new ColligateSearchAdapter(data);
    searchResultList.setAdapter(adapter);
    searchResultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Hides the keyboard as soon as the user starts dragging the results.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          DensityUtil.hideSoftInput(ColligateSearchActivity.this);
        }
      }
    });
    adapter.a(new d.a_2() {
      @Override
      public void a(c_2 adapter, View view, int position) {
        // Positions past the end of adapter.g() are ignored; only rows of item type 3 are acted
        // on, cast to ProjectBVMInfo and opened through the BIM service when one is available.
        if (position < ColligateSearchActivity.this.adapter.g().size()) {
          c item = ColligateSearchActivity.this.adapter.g().get(position);
          if (item != null) {
            switch (item.getItemType()) {
              case 3:
                IBimService bimService = ServiceLocator.getBimService();
                if (bimService != null) {
                  bimService.openProjNavigation((LibBimCommonEvent.ProjectBVMInfo) item);
                }
                break;
            }
          }
        }
      }
    });
    adapter.setListener(this);
    // Paging is set up only for types other than All and DEPT, so of the three types handled here
    // only PROJ loads more.
    if (searchType != SearchType.All && searchType != SearchType.DEPT) {
      adapter.d(2);
      adapter.a(new c_2.e() {
        @Override public void a() {
          // The next page is keyed by the updateTime of the last row, and nothing is requested
          // unless that row is a project and the type is PROJ; searchMode stays LOADMORE until
          // performSearch resets it.
          searchMode = SearchMode.LOADMORE;
          if (ColligateSearchActivity.this.adapter.g() != null && !ColligateSearchActivity.this.adapter.g().isEmpty()) {
            c listItem = ColligateSearchActivity.this.adapter.g().get(ColligateSearchActivity.this.adapter.g().size() - 1);
            if (searchType == SearchType.PROJ && listItem instanceof LibBimCommonEvent.ProjectBVMInfo) {
              LibBimCommonEvent.ProjectBVMInfo project = (LibBimCommonEvent.ProjectBVMInfo)ColligateSearchActivity.this.adapter.g().get(ColligateSearchActivity.this.adapter.g().size() - 1);
              searchProjects(searchKey, project.updateTime);
            }
          }
        }
      });
    }
    adapter.setKeyword(searchKey);
    // A keyword from the launch starts the first search at once for PROJ and DEPT, while All waits
    // for a submit.
    if (searchKey != null && !searchKey.isEmpty()) {
      if (searchType == SearchType.PROJ) {
        searchProjects(searchKey, null);
      } else if (searchType == SearchType.DEPT) {
        searchDepts();
      }
    }
  }

  /**
   * Sends the keyword together with haveDeptList to GetDeptListTask; the answer arrives in
   * onEventMainThread(GetDeptListResult).
   */
  private void searchDepts() {
    ColligateSearchEvent.GetDeptListParam param = new ColligateSearchEvent.GetDeptListParam();
    param.searchKey = searchKey;
    param.haveDeptList = haveDeptList;
    startJobWithBusyIndicator(new GetDeptListTask(param), "查询中...");
  }

  public void onEventMainThread(ColligateSearchEvent.GetDeptListResult event) {
    dismissBusyIndicator();
    if (event.isSucc) {
      List<GetDeptsEvent.DeptEntityWeb> searchResult = event.departmentInfoList;
      List<c> data = new ArrayList<c>();
      data.addAll(searchResult);
      // An empty result first passes an empty list to the adapter and then sets the empty-content
      // hint.
      if (data.isEmpty()) {
        adapter.a(new ArrayList<c>());
        adapter.a(this, R.drawable.hint_content_empty, "没有搜索到相应项目", null);
      } else {
        adapter.a(data);
      }
    } else {
      final String errMsg = event.getErrMsg();
      // With nothing on screen, the error appears as a hint whose retry reruns searchDepts for a
      // non-empty keyword; otherwise the rows stay and only a toast appears.
      if (adapter.g().isEmpty()) {
        adapter.a(this, R.drawable.hint_net_error, errMsg, new c_2.b() {
          @Override
          public void a() {
            DensityUtil.hideSoftInput(ColligateSearchActivity.this);
            if (!ColligateSearchActivity.this.searchKey.isEmpty()) {
              searchDepts();
            }
          }
        });
      } else showToast(errMsg);
    }
  }

  private void searchColligate(String searchKey) {
    ColligateSearchEvent.ColligateSearchParam param = new ColligateSearchEvent.ColligateSearchParam();
    // 传0，表示默认搜索
    param.searchType = 0;
    param.keyWord = searchKey;
    startJobWithBusyIndicator(new GetColligateSearchListJob(param), "查询中...");
  }

  public void onEventMainThread(ColligateSearchEvent.ColligateSearchResult event) {
    dismissBusyIndicator();
    if (event.isSucc) {
      // Success with at least one non-empty list builds a grouped list, projects first and then
      // departments, each under a title row with at most 3 entries; for example, 5 projects and 2
      // departments give a project title with more shown, 3 projects, a department title without
      // more, and 2 departments.
      if (event.searchResult != null && ((event.searchResult.departmentInfoList != null && !event.searchResult.departmentInfoList.isEmpty())
              || (event.searchResult.projectInfoList != null && !event.searchResult.projectInfoList.isEmpty()))) {
        List<c> searchDataItems = new ArrayList<c>();
        if (event.searchResult.projectInfoList != null && !event.searchResult.projectInfoList.isEmpty()) {
          ColligateSearchEvent.SearchDataTitleItem projTitle = new ColligateSearchEvent.SearchDataTitleItem(SearchTypeConfig.typeNames[1], SearchType.PROJ, event.searchResult.projectInfoList.size() > 3);
          searchDataItems.add(projTitle);
          for (int i = 0; i < event.searchResult.projectInfoList.size() && i < 3; i++) {
            LibBimCommonEvent.ProjectBVMInfo project = event.searchResult.projectInfoList.get(i);
            searchDataItems.add(project);
          }
        }
        if (event.searchResult.departmentInfoList != null && !event.searchResult.departmentInfoList.isEmpty()) {
          ColligateSearchEvent.SearchDataTitleItem deptTitle = new ColligateSearchEvent.SearchDataTitleItem(SearchTypeConfig.typeNames[0], SearchType.DEPT, event.searchResult.departmentInfoList.size() > 3);
          searchDataItems.add(deptTitle);
          for (int i = 0; i < event.searchResult.departmentInfoList.size() && i < 3; i++) {
            GetDeptsEvent.DeptEntityWeb dept = event.searchResult.departmentInfoList.get(i);
            searchDataItems.add(dept);
          }
          // The full department list, not just the 3 shown, is kept so onMoreClick can hand it
          // to the DEPT screen.
          haveDeptList = event.searchResult.departmentInfoList;
        }
        adapter.a(searchDataItems);
      } else {
        adapter.a(new ArrayList<c>());
        adapter.a(this, R.drawable.hint_content_empty, "没有搜索到相应的结果", null);
      }
    } else if (!event.isExceptionHandled) {
      final String errMsg = event.getErrMsg();
      if (adapter.g().isEmpty()) {
        adapter.a(this, R.drawable.hint_net_error, errMsg, new c_2.b() {
          @Override
          public void a() {
            DensityUtil.hideSoftInput(ColligateSearchActivity.this);
            if (!searchKey.isEmpty()) {
              searchColligate(searchKey);
            }
          }
        });
      } else showToast(errMsg);
    }
  }

  private List<ColligateSearchEvent.SearchTypeItem> buildSearchTypeItems() {
    List<ColligateSearchEvent.SearchTypeItem> searchTypeItemList = new ArrayList<ColligateSearchEvent.SearchTypeItem>();
    for (int i = 0; i < SearchTypeConfig.fieldNames.length; i++) {
      ColligateSearchEvent.SearchTypeItem item = new ColligateSearchEvent.SearchTypeItem();
      item.typeName = SearchTypeConfig.fieldNames[i];
      item.typeIconResId = SearchTypeConfig.typeIcons[i];
      searchTypeItemList.add(item);
    }
    return searchTypeItemList;
  }

  /**
   * The page size is 12. A null fromDate starts at page index 0 behind a busy indicator, while a
   * date continues after the rows already loaded without one; nothing happens if no BIM service is
   * available.
   */
  private void searchProjects(String searchKey, String fromDate) {
    IBimService bimService = ServiceLocator.getBimService();
    if (bimService != null) {
      int fromPageIndex = (fromDate == null ? 0 : getProjectPageIndex(fromDate));
      ParamJob searchTask = bimService.createProjectSearchJob(searchKey, new ArrayList(), fromDate, 12, fromPageIndex);
      if (fromDate == null) startJobWithBusyIndicator(searchTask, "查询中");
      else startJob(searchTask);
    }
  }

  public void onEventMainThread(LibBimCommonEvent.ProjectSearchBVMResult event) {
    dismissBusyIndicator();
    if (event.isSucc) {
      if (searchMode == SearchMode.DEFAULT) {
        if (event.projectResult != null && event.projectResult.infos != null && !event.projectResult.infos.isEmpty()) {
          List<c> data = new ArrayList<c>();
          data.addAll(event.projectResult.infos);
          adapter.a(data);
        } else {
          adapter.a(new ArrayList<c>());
          adapter.a(this, R.drawable.hint_content_empty, "没有搜索到相应工程", null);
        }
      } else if (searchMode == SearchMode.LOADMORE) {
        adapter.e();
        if (event.projectResult != null && event.projectResult.infos != null && !event.projectResult.infos.isEmpty()) {
          List<c> data = new ArrayList<c>();
          data.addAll(event.projectResult.infos);
          adapter.b(data);
        }
      }
      // 12 matches the page size requested in searchProjects, so a missing or shorter batch means
      // there is nothing more to fetch, and adapter.d() is called after first pages and appended
      // pages alike.
      if (event.projectResult == null || event.projectResult.infos == null || event.projectResult.infos.size() < 12) {
        adapter.d();
      }
    } else {
      // A failed first page shows a retry hint if the list is empty, and otherwise keeps the rows
      // and shows a toast; a failed next page calls adapter.f() and shows a toast, leaving loaded
      // rows in place.
      if (searchMode == SearchMode.DEFAULT) {
        if (adapter.g().isEmpty()) {
          adapter.a(this, R.drawable.hint_net_error, event.getErrMsg(), new c_2.b() {
            @Override
            public void a() {
              searchProjects(searchKey, null);
            }
          });
        } else {
          adapter.d();
          showToast(event.errMsg);
        }
      } else if (searchMode == SearchMode.LOADMORE) {
        adapter.f();
        showToast(event.errMsg);
      }
    }
  }

  /**
   * Returns 0 when adapter.g() is empty; otherwise 1 plus the count of project rows that directly
   * precede the last row and share updateTimeKey, scanning back from the second-to-last and
   * skipping other rows. For rows A(t1), B(t2), C(t2) with key t2, B matches to give 2, and A
   * differs and stops the scan, so the result is 2.
   */
  private int getProjectPageIndex(String updateTimeKey) {
    int pageIndex = 0;
    if (adapter != null && adapter.g() != null && !adapter.g().isEmpty()) {
      pageIndex = 1;
      for (int i = adapter.g().size(); i > 0; i--) {
        if (i - 2 >= 0) {
          c item = adapter.g().get(i - 2);
          if (item instanceof LibBimCommonEvent.ProjectBVMInfo) {
            if (!((LibBimCommonEvent.ProjectBVMInfo)item).updateTime.equals(updateTimeKey)) {
              break;
            } else pageIndex++;
          }
        } else break;
      }
    }
    return pageIndex;
  }

  @Override
  public void onMoreClick(SearchType type) {
    DensityUtil.hideSoftInput(this);
    // Opens a new instance narrowed to the tapped title's type with the current keyword, so its
    // setupResultList searches at once; the full department list travels along through
    // haveDeptList.
    launch(this, type, searchKey, haveDeptList);
  }

  @Override
  public void onAttentionClick(GetDeptsEvent.DeptEntityWeb dept) {
    // The request asks for the opposite of the current attention flag.
    selectedDept = dept;
    List<String> deptIds = new ArrayList<String>();
    deptIds.add(dept.deptId);
    IMineService mineService = ServiceLocator.getMineService();
    if (mineService != null) {
      startJob(mineService.createSetAttentionJob(deptIds, !dept.attention));
    }
  }

  @Override
  public void onDeptClick(GetDeptsEvent.DeptEntityWeb dept) {
    navigateToDeptMain(dept);
  }

  @Override
  public void onDeptInfoClick(GetDeptsEvent.DeptEntityWeb dept) {
    if (dept != null) {
      DeptInfoActivity.start(this, dept.deptId);
    }
  }

  /**
   * On success the flag is flipped locally and the row is redrawn at its list index offset by
   * adapter.h(), with AppState.needRefresh raised; on failure codes 1001 and 1005, the row's index
   * is passed to adapter.b.
   */
  public void onEventMainThread(LibMineCommonEvent.SetAttentionDeptResult event) {
    if (event.isSucc) {
      AppState.getInstance().needRefresh = true;
      selectedDept.attention = !selectedDept.attention;
      adapter.notifyItemChanged(adapter.h() + adapter.g().indexOf(selectedDept));
      ToastHelper.show(this, selectedDept.attention ? "关注成功" : "取消关注成功");
    } else {
      ToastHelper.show(this, event.errMsg);
      if (event.errCode == 1001
              || event.errCode == 1005) {
        adapter.b(adapter.g().indexOf(selectedDept));
      }
    }
  }

  private void navigateToDeptMain(GetDeptsEvent.DeptEntityWeb dept) {

    // Without any main server modules, the user only gets a toast and stays on this screen.
    if (ModuleManager.getInstance().getMainServerModules().isEmpty()) {
      Toast.makeText(this, "模块授权丢失，请联系管理员", Toast.LENGTH_SHORT).show();
    } else {

      // 切换分支
      CompInfo.CompItem curBranch = new CompInfo.CompItem();
      // The chosen department is stored as the current branch before routing to the main screen.
      curBranch.id = dept.deptId;
      curBranch.name = dept.deptName;
      BranchCache.getInstance().setConfig(curBranch);

      // 启动项目首页
      ARouter.getInstance().build("/Main/MainActivity").navigation();
    }
  }
}
