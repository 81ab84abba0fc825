/*
 * Drives a slide-in filter drawer: setGroups turns source groups into option lists plus per-parent
 * child lists, setInitData marks preselected options, and show builds the drawer into the
 * container and slides it in. Three group lists are kept: originalGroups as built, which is the
 * reset target; allGroups as last confirmed; and filteredGroups as the draft the adapter edits.
 * Each is a fresh copy made by copyGroups. Confirm copies the draft into allGroups and commits the
 * search text. hide slides the drawer out and drops the layout, so an unconfirmed draft is
 * discarded and rebuilt from allGroups on the next show. setGroups must run before setInitData,
 * show, getFilterParamList or hasChanges.
 */
package com.selroria.mylubancommon.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.cache.FilterCache;
import com.selroria.mylubancommon.module2.ModuleType;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.FilterParams;
import com.selroria.mylubancommon.ui.adapter.FilterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends LinearLayout but shows its content through filterLayout, a separately inflated view that
 * is added to and removed from container.
 */
public class FilterPanel extends LinearLayout {

  /**
   * Set true when show first builds the layout, and set false when hide finishes.
   */
  protected boolean isShowing = false;

  /**
   * Set at the start of either slide animation; hide does nothing while it is set, and only the
   * end of animateIn clears it.
   */
  protected boolean isAnimating = false;

  protected RelativeLayout filterLayout;

  protected LinearLayout filterMainLayout;

  protected View coverView;

  protected EditText searchEditText;

  protected ExpandableListView filterListView;

  /**
   * Confirmed selections, written by setInitData and applyFilter and read by getFilterParamList
   * and hasChanges.
   */
  protected List<FilterParams> allGroups;

  /**
   * Draft bound to filterAdapter; createLayout builds it from allGroups, and clicks change it
   * until it is confirmed or reset.
   */
  protected List<FilterParams> filteredGroups;

  protected FilterAdapter filterAdapter;

  protected Context context;

  protected RelativeLayout container;

  protected Map<String, String> selectedKeys = new HashMap<>();

  private Button confirmButton, resetButton;

  private CheckBox extraSwitch;

  private TextView extraSwitchText;

  private ImageView clearSearchButton;

  /**
   * Committed search text, set on confirm or by the keyboard search action and restored into the
   * box whenever the layout is rebuilt.
   */
  private String searchKey = "";

  /**
   * Groups exactly as built from the source; only copyGroups and hasChanges read them afterwards.
   */
  private List<FilterParams> originalGroups;

  private DynamicFilterLayout.OnSureClickListener onSureListener;

  private LayoutInflater inflater;

  /**
   * Set when resetFilter runs without an adapter, so the reset is replayed on the next slide-in.
   */
  private boolean needsReset = false;

  private ModuleType filterType;

  /**
   * One single-entry map per expandable item, keyed by the parent key followed by the parent name
   * and holding that item's child options.
   */
  protected List<Map<String, List<FilterParams.FilterOption>>> childGroupMaps;

  public FilterPanel(Context context, RelativeLayout container, ModuleType filterType) {
    super(context);
    this.context = context;
    this.container = container;
    this.filterType = filterType;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * childGroupMaps is reset first because buildGroups adds to it; allGroups is a separate copy, so
   * confirmed edits never reach originalGroups.
   */
  public void setGroups(List<Common.DynamicGroup> sourceGroups) {
    childGroupMaps = new ArrayList<>();
    originalGroups = new ArrayList<>();
    originalGroups.addAll(buildGroups(sourceGroups));
    allGroups = new ArrayList<>();
    allGroups.addAll(copyGroups(originalGroups));
  }

  public void setOnSureBtnClickListener(DynamicFilterLayout.OnSureClickListener onSureListener) {
    this.onSureListener = onSureListener;
  }

  /**
   * Must run after setGroups, since it matches against allGroups and childGroupMaps. A group whose
   * key matches no option gets a selection with no itemPair.
   */
  public void setInitData(List<Common.DynamicGroupParam> groupParams) {
    if (groupParams != null)
      for (Common.DynamicGroupParam groupParam : groupParams)
        for (FilterParams group : allGroups)
          if (group.groupPair.first.equals(groupParam.type)) {
            FilterParams.FilterOption selected = new FilterParams.FilterOption();
            if (groupParam.value.child == null) {
              String startKey = groupParam.value.key;
              for (FilterParams.FilterOption option : group.options) {
                if (option.itemPair.first.equals(startKey)) {
                  selected.itemPair = option.itemPair;
                  break;
                }
              }
            } else {
              // Example: a param with key "3" and child key "31" first finds the option keyed "3",
              // then looks up "3" plus that option's name in childGroupMaps and takes the child
              // whose key is "31".
              String startKey = groupParam.value.key;
              String endKey = groupParam.value.child.key;
              for (FilterParams.FilterOption option : group.options)
                if (option.itemPair.first.equals(startKey)) {
                  selected.itemPair = option.itemPair;
                  break;
                }
              // child options are stored under the parent's key followed by its name
              for (Map<String, List<FilterParams.FilterOption>> map : childGroupMaps)
                if (selected.itemPair != null && map.containsKey(startKey + selected.itemPair.second))
                  for (FilterParams.FilterOption childOption : map.get(startKey + selected.itemPair.second))
                    if (childOption.childPair != null && childOption.childPair.first.equals(endKey)) {
                      if (selected.childPair == null) {
                        // The stored child name keeps the four-space prefix added in buildGroups.
                        selected.childPair = new Pair<>(endKey, childOption.childPair.second);
                        break;
                      }

                      selected.childPair = childOption.childPair;
                      break;
                    }
            }

            group.selectedOption = selected;
          }
  }

  /**
   * The first show after construction, or after hide has finished, builds the layout and wires the
   * listeners; a call while the layout still exists only replays the slide-in.
   */
  public void show() {
    if (null == filterLayout) {
      createLayout();
      animateIn();
      bindListeners();
      isShowing = true;
    } else
      animateIn();
  }

  public void hide() {
    if (null != filterLayout && !isAnimating) {
      coverView.setEnabled(false);

      // The slide runs from on-screen to screen width minus 48dp, the same offset animateIn starts
      // from; the cover is disabled first so taps during the slide cannot restart hide.
      ObjectAnimator slide = ObjectAnimator.ofFloat(filterMainLayout, "translationX", 0, DensityUtil.getScreenSize((Activity) context).first - DensityUtil.dp2px(context, 48));
      slide.setDuration(500);
      slide.addListener(new AnimatorListenerAdapter() {

        @Override
        public void onAnimationStart(Animator animation) {
          // Expanded child rows are the options with a childPair; they are stripped from the
          // applied groups so the next draft starts collapsed.
          removeExtraChildren();
          isAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // Dropping the layout and adapter makes the next show rebuild the draft from allGroups,
          // so any unconfirmed edits are lost.
          container.removeView(filterLayout);
          filterLayout = null;
          filterAdapter = null;
          isShowing = false;

          DensityUtil.hideSoftInput(AppContext.getActivityStack().getCurrentActivity());
        }
      });
      slide.start();
    }
  }

  /**
   * Reads the confirmed groups rather than the draft, plus the text currently in the search box;
   * searchEditText is assigned only in createLayout, so show must have run first.
   */
  public Common.FilterParam getFilterParamList() {
    Common.FilterParam filterParam = new Common.FilterParam();
    List<Common.DynamicGroupParam> params = new ArrayList<>();
    for (FilterParams groupItem : allGroups) {
      Common.DynamicGroupParam param = new Common.DynamicGroupParam();
      param.type = groupItem.groupPair.first;

      Common.DynamicItemParam value = new Common.DynamicItemParam();
      // selectedOption is never null here, because copyGroups and setInitData always assign one.
      if (groupItem.selectedOption.childPair != null) {
        // A child selection reports both keys: the parent's in value.key and the child's in
        // value.child.key. A group with no itemPair reports a value with no key.
        Common.DynamicItemParam child = new Common.DynamicItemParam();
        child.key = groupItem.selectedOption.childPair.first;
        value.child = child;
        value.key = groupItem.selectedOption.itemPair.first;
      } else if (groupItem.selectedOption != null
          && groupItem.selectedOption.itemPair != null) {
        value.key = groupItem.selectedOption.itemPair.first;
      }
      param.value = value;
      params.add(param);
    }
    filterParam.groupParamList = params;
    filterParam.searchKey = searchEditText.getText().toString();
    return filterParam;
  }

  /**
   * Returns false until the layout has been built, because extraSwitch is assigned only in
   * createLayout.
   */
  public boolean getSwitchStatus() {
    return extraSwitch != null && extraSwitch.isChecked();
  }

  protected void createLayout() {
    // Inflated without a parent; animateIn attaches it to container.
    filterLayout = (RelativeLayout) inflater.inflate(R.layout.myluban_filter_layout, null);
    filterMainLayout = (LinearLayout) filterLayout.findViewById(R.id.filter_main_layout);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // The left margin leaves the 48dp strip that the slide animations also use, less 10dp; the top
    // and bottom margins are the status bar height less 10dp.
    layoutParams.setMargins(
        DensityUtil.dp2px(context, 48) - DensityUtil.dp2px(context, 10),
        DensityUtil.getStatusBarHeight(context) - DensityUtil.dp2px(context, 10), 0,
        DensityUtil.getStatusBarHeight(context) - DensityUtil.dp2px(context, 10));
    filterMainLayout.setLayoutParams(layoutParams);
    searchEditText = (EditText) filterLayout.findViewById(R.id.et_search);
    coverView = filterLayout.findViewById(R.id.v_cover_filter);
    filterListView = (ExpandableListView) filterLayout.findViewById(R.id.elv_filter);
    confirmButton = (Button) filterLayout.findViewById(R.id.btn_yes_filter);
    resetButton = (Button) filterLayout.findViewById(R.id.btn_reset_filter);
    clearSearchButton = (ImageView) filterLayout.findViewById(R.id.iv_search_clear);

    // The cover stays disabled until the slide-in ends, so it cannot trigger hide mid-animation.
    coverView.setEnabled(false);

    // The draft is a fresh copy of the confirmed groups, so closing without confirming leaves
    // allGroups untouched.
    filteredGroups = new ArrayList<>();
    filteredGroups.addAll(copyGroups(allGroups));
    filterAdapter = new FilterAdapter(context, filteredGroups);
    filterListView.setAdapter(filterAdapter);

    extraSwitch = (CheckBox) filterLayout.findViewById(R.id.cb_switch_extra);
    extraSwitchText = (TextView) filterLayout.findViewById(R.id.tv_switch_extra);
    // The CO switch is seeded from the cached flag that applyFilter writes; the statistic and
    // patrol types hide the search row and its dividers.
    switch (filterType) {
      case CO:
        //only co need extra option
        extraSwitch.setVisibility(View.VISIBLE);
        extraSwitch.setChecked(FilterCache.getInstance().initialized);
        extraSwitchText.setVisibility(VISIBLE);
        extraSwitchText.setText("显示未关联的协作");
        break;
      case CONSUMPTION_DEPT_STATISTIC:
      case PATROL:
        filterLayout.findViewById(R.id.llyt_search).setVisibility(GONE);
        filterLayout.findViewById(R.id.view_divider_1).setVisibility(GONE);
        filterLayout.findViewById(R.id.view_divider_2).setVisibility(GONE);
        break;
      default:
        break;
    }

  }

  /**
   * Runs once per built layout, after createLayout, because it reads the views and the adapter
   * that createLayout creates.
   */
  private void bindListeners() {
    bindSearchListeners();
    // Both touch listeners consume every touch, so touches do not reach views behind the drawer.
    FilterPanel.this.filterLayout.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    filterMainLayout.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    coverView.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        hide();
      }
    });

    confirmButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // applyFilter runs before the listener, so a listener that calls getFilterParamList sees
        // the confirmed draft.
        applyFilter();
        if (null != onSureListener) {
          onSureListener.onClick();
        }
        hide();
      }
    });

    resetButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Reset rewrites only the draft; nothing is applied until confirm.
        resetFilter();
      }
    });

    bindChildClickListener();

    filterAdapter.setOnFilterItemClickListener(new FilterAdapter.OnFilterItemClickListener() {
      @Override
      public void onClick(int groupPosition, int childPosition) {
        // The adapter's item callback shows or hides the child rows under the tapped option.
        toggleChildren(groupPosition, childPosition);
      }
    });
  }

  private void bindSearchListeners() {
    setSearchEditTextHint(getHint());
    // Restores the committed search text, which survives hide because searchKey is a field of the
    // panel rather than part of the layout.
    this.searchEditText.setText(searchKey);
    this.searchEditText.setSingleLine();
    this.searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    this.searchEditText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
          clearSearchButton.setVisibility(View.VISIBLE);
        } else {
          clearSearchButton.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          // With both the committed key and the box empty, the action only hides the keyboard.
          // Otherwise the box text is committed even when empty, which clears an earlier search.
          // Draft group selections are not applied here.
          if (!searchKey.isEmpty() || !searchEditText.getText().toString().isEmpty()) {
            searchKey = searchEditText.getText().toString();
            if (null != onSureListener) {
              onSureListener.onClick();
            }
            hide();
          }
          DensityUtil.hideSoftInput((Activity) context);
        }
        // Returning false lets the editor's default action handling continue.
        return false;
      }
    });

    clearSearchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchEditText.setText("");
      }
    });
  }

  private void setSearchEditTextHint(String text) {
    SpannableString s = new SpannableString(text);
    // The true flag makes 15 a dip size, so the hint text is sized at 15dp whatever the box's text
    // size is.
    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(15, true);
    s.setSpan(ass, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    this.searchEditText.setHint(new SpannedString(s));
  }

  /**
   * Copies the draft over the confirmed list in place, so the allGroups list object stays the
   * same; the null checks let this run before any layout exists.
   */
  public void applyFilter() {
    if (allGroups != null) {
      allGroups.clear();
      allGroups.addAll(copyGroups(filteredGroups));
    }
    if (extraSwitch != null) {
      // The switch state is stored in the shared FilterCache instance, which createLayout reads
      // back on the next build.
      FilterCache.getInstance().initialized = extraSwitch.isChecked();
    }
    if (searchEditText != null) {
      searchKey = searchEditText.getText().toString();
    }
  }

  /**
   * Returns the draft to the built defaults, not to the last confirmed state.
   */
  public void resetFilter() {
    needsReset = false;
    searchKey = "";
    if (searchEditText != null) {
      searchEditText.setText("");
    }
    if (selectedKeys != null) {
      selectedKeys.clear();
    }
    if (filteredGroups != null) {
      filteredGroups.clear();
      filteredGroups.addAll(copyGroups(originalGroups));
    }
    if (extraSwitch != null) {
      extraSwitch.setChecked(false);
    }
    // Without an adapter the panel is hidden or has never been built, so the reset is deferred to
    // the next animateIn, which runs after createLayout has made a new draft from allGroups.
    if (filterAdapter != null) {
      filterAdapter.notifyDataSetChanged();
    } else {
      needsReset = true;
    }
  }

  public void animateIn() {
    // Starts at screen width minus 48dp, where hide ends, and slides to zero.
    ObjectAnimator slide = ObjectAnimator.ofFloat(filterMainLayout, "translationX", DensityUtil.getScreenSize((Activity) context).first - DensityUtil.dp2px(context, 48), 0);
    slide.setDuration(500);
    slide.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        isAnimating = true;
        // A deferred reset runs here, after createLayout has replaced the draft, so it acts on the
        // new draft.
        if (needsReset)
          resetFilter();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        coverView.setEnabled(true);
        isAnimating = false;
      }
    });
    slide.start();
    // The layout is attached only once; a repeat show while it is still attached just restarts the
    // slide.
    if (null == filterLayout.getParent()) {
      container.addView(filterLayout);
    }
  }

  protected void bindChildClickListener() {
    filterListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                  int childPosition, long id) {
        onChildSelected(groupPosition, childPosition);
        // Returning false leaves the click to the list's default handling as well.
        return false;
      }
    });
  }

  protected void onChildSelected(int groupPosition, int position) {
    // The selection is a copy, so later toggling of the option list cannot change it.
    filteredGroups.get(groupPosition).selectedOption = copyItem(filteredGroups.get(groupPosition).options.get(position));
    filterAdapter.notifyDataSetChanged();
    filterListView.collapseGroup(groupPosition);
  }

  /**
   * Returns null for null; the pairs are rebuilt with the same strings, and the flags and label
   * are copied across.
   */
  public FilterParams.FilterOption copyItem(FilterParams.FilterOption source) {
    FilterParams.FilterOption newItem = null;
    if (source != null) {
      newItem = new FilterParams.FilterOption();

      if (source.childPair == null) {
        newItem.childPair = null;
      } else {
        newItem.childPair = new Pair<>(source.childPair.first, source.childPair.second);
      }
      if (source.itemPair == null) {
        newItem.itemPair = null;
      } else {
        newItem.itemPair = new Pair<>(source.itemPair.first, source.itemPair.second);
      }

      newItem.expandable = source.expandable;
      newItem.expanded = source.expanded;
      newItem.selected = source.selected;
      newItem.label = source.label;
    }

    return newItem;
  }

  protected void toggleChildren(int groupPosition, int childPosition) {
    // Children are found by the parent's key followed by its name, the key buildGroups stored them
    // under.
    String parentKey = filteredGroups.get(groupPosition).options.get(childPosition).itemPair.first;
    String parentValue = filteredGroups.get(groupPosition).options.get(childPosition).itemPair.second;

    List<FilterParams.FilterOption> needChildren = new ArrayList<>();
    for (Map<String, List<FilterParams.FilterOption>> map : childGroupMaps) {
      if (map.containsKey(parentKey + parentValue)) {
        needChildren.addAll(map.get(parentKey + parentValue));
      }
    }
    // If any child row is missing, all of the parent's children are inserted right after it and
    // the parent is marked expanded; otherwise they are removed. With no child list, needChildren
    // is empty, containsAll returns true, and the tap only clears expanded.
    if (!filteredGroups.get(groupPosition).options.containsAll(needChildren)) {
      filteredGroups.get(groupPosition).options.get(childPosition).expanded = true;
      filteredGroups.get(groupPosition).options.addAll(childPosition + 1, needChildren);
    } else {
      filteredGroups.get(groupPosition).options.removeAll(needChildren);
      filteredGroups.get(groupPosition).options.get(childPosition).expanded = false;
    }
    filterAdapter.notifyDataSetChanged();
  }

  protected void removeExtraChildren() {
    for (FilterParams group : allGroups) {
      // Matches are collected first and removed afterwards, because removing while iterating
      // group.options would throw ConcurrentModificationException.
      List<FilterParams.FilterOption> removedOption = new ArrayList<>();
      for (FilterParams.FilterOption option : group.options) {
        if (option.childPair != null) {
          removedOption.add(option);
        }
      }
      group.options.removeAll(removedOption);
    }
  }

  /**
   * Groups share groupPair and the options' pair objects with the source but get new option
   * objects and lists. The selected option is always a new object, empty when the source has none.
   * Copied options keep their pairs, expandable and selected, but not label or expanded.
   */
  protected List<FilterParams> copyGroups(List<FilterParams> originGroups) {
    List<FilterParams> copiedGroups = new ArrayList<>();

    for (FilterParams originGroup : originGroups) {
      FilterParams copiedGroup = new FilterParams();
      copiedGroup.groupPair = originGroup.groupPair;

      FilterParams.FilterOption option = new FilterParams.FilterOption();
      if (originGroup.selectedOption != null) {
        option.itemPair = originGroup.selectedOption.itemPair;
        option.label = originGroup.selectedOption.label;
        option.childPair = originGroup.selectedOption.childPair;
        option.expandable = originGroup.selectedOption.expandable;
      }
      copiedGroup.selectedOption = option;

      List<FilterParams.FilterOption> copiedItems = new ArrayList<>();
      if (originGroup.options != null && !originGroup.options.isEmpty()) {
        for (FilterParams.FilterOption originItem : originGroup.options) {
          FilterParams.FilterOption copiedItem = new FilterParams.FilterOption();
          copiedItem.itemPair = originItem.itemPair;
          copiedItem.childPair = originItem.childPair;
          copiedItem.expandable = originItem.expandable;
          copiedItem.selected = originItem.selected;
          copiedItems.add(copiedItem);
        }
      }
      copiedGroup.options = copiedItems;

      copiedGroups.add(copiedGroup);
    }

    return copiedGroups;
  }

  /**
   * Also fills childGroupMaps, so setGroups must reset it before calling this. The local list
   * shadows the allGroups field.
   */
  protected List<FilterParams> buildGroups(List<Common.DynamicGroup> sources) {
    List<FilterParams> allGroups = new ArrayList<>();

    for (Common.DynamicGroup dynamicGroup : sources) {
      FilterParams filterParams = new FilterParams();
      filterParams.groupPair = new Pair<>(dynamicGroup.type, dynamicGroup.name);
      FilterParams.FilterOption filterOption = new FilterParams.FilterOption();
      List<FilterParams.FilterOption> options = new ArrayList<>();

      if (dynamicGroup.list != null && !dynamicGroup.list.isEmpty()) {
        // The first item is the default selection; a group with an empty list keeps selectedOption
        // null.
        filterOption.itemPair = new Pair<>(dynamicGroup.list.get(0).key, dynamicGroup.list.get(0).name);
        filterParams.selectedOption = filterOption;
        for (Common.DynamicItem dynamicItem : dynamicGroup.list) {
          FilterParams.FilterOption item = new FilterParams.FilterOption();
          item.itemPair = new Pair<>(dynamicItem.key, dynamicItem.name);
          options.add(item);
          if (dynamicItem.childList != null) {
            // expandable marks an item that owns a child list.
            item.expandable = true;
            Map<String, List<FilterParams.FilterOption>> map = new HashMap<>();
            List<FilterParams.FilterOption> children = new ArrayList<>();
            for (Common.DynamicItem childItem : dynamicItem.childList) {
              FilterParams.FilterOption child = new FilterParams.FilterOption();
              // Each child keeps its parent's itemPair so selecting it also yields the parent
              // key.
              child.itemPair = item.itemPair;
              // The four-space prefix on the child name is kept in the stored label.
              child.childPair = new Pair<>(childItem.key, "    " + childItem.name);
              children.add(child);
            }
            // Example: an item with key "3" and name "Floor" stores its children under "3Floor".
            // Any earlier map already holding that key is removed first, so the last such item
            // wins.
            map.put(item.itemPair.first + item.itemPair.second, children);
            Iterator<Map<String, List<FilterParams.FilterOption>>> iterator = childGroupMaps.iterator();
            while (iterator.hasNext()) {
              if (iterator.next().containsKey(item.itemPair.first + item.itemPair.second)) {
                iterator.remove();
              }
            }
            childGroupMaps.add(map);
          } else {
            item.expandable = false;
          }
        }
      }
      filterParams.options = options;
      allGroups.add(filterParams);
    }
    return allGroups;
  }

  /**
   * A checked extra switch or a non-empty committed search key alone counts as a change. Otherwise
   * each confirmed item key is compared by index with the built default, and a missing key is read
   * as an empty string. For example, a default key of "0" with a confirmed pick of "2" returns
   * true. This relies on allGroups and originalGroups keeping the same order and size.
   */
  public boolean hasChanges() {
    boolean hasChanges = false;
    if (extraSwitch != null && extraSwitch.isChecked()) {
      hasChanges = true;
    } else if (!searchKey.isEmpty()) {
      hasChanges = true;
    } else if (allGroups != null) {
      for (int i = 0; i < allGroups.size(); i++) {
        String first = "";
        if (allGroups.get(i) != null && allGroups.get(i).selectedOption != null && allGroups.get(i).selectedOption.itemPair != null) {
          first = allGroups.get(i).selectedOption.itemPair.first;
        }
        String originFirst = "";
        if (originalGroups.get(i) != null && originalGroups.get(i).selectedOption != null && originalGroups.get(i).selectedOption.itemPair != null) {
          originFirst = originalGroups.get(i).selectedOption.itemPair.first;
        }
        if (!first.equals(originFirst)) {
          hasChanges = true;
          break;
        }
      }
    }

    return hasChanges;
  }

  private String getHint() {
    String hint = "";
    // Types with no case keep an empty hint, leaving only the search prefix.
    switch (filterType) {
      case PROJ:
        hint = "工程名称";
        break;
      case CO:
        hint = "协作名称";
        break;
      case DYNAMIC:
        hint = "资料名称、上传人";
        break;
      case BBS:
        hint = "话题名称";
        break;
      case DOC:
        hint = "资料、文件夹名称";
        break;
      case DWG:
        hint = "DWG图纸文件名称";
        break;
      case PDF_DRAWING:
        hint = "PDF图纸文件名称";
        break;
      case TASK:
        hint = "任务名称";
        break;
      case CONSUMPTION:
        hint = "录入人";
        break;
      case CONSUMPTION_PROJ:
        hint = "工程";
        break;
      case PATROL:
        hint = "巡检";
        break;
      case APPROVAL:
        hint = "审批名称";
        break;
    }
    return "搜索" + hint;
  }
}
