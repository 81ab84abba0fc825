/*
 * Builds a slide-in filter panel from dynamic groups and keeps three copies of them:
 * originalGroups holds the defaults built once, currentGroups holds the applied selection, and
 * visibleGroups is the working copy made each time show() inflates the panel. Tapping a row
 * selects it into visibleGroups. The confirm button copies visibleGroups into currentGroups, the
 * cancel button restores currentGroups from originalGroups, and both notify OnSureClickListener
 * before hide(). Expandable items keep their child rows in childMaps, keyed by the item's key and
 * name joined, and toggleChildren splices those rows into the visible list. getFilterParamList and
 * isChanged read currentGroups.
 */
package com.selroria.mylubancommon.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.FilterParams;
import com.selroria.mylubancommon.ui.adapter.FilterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicFilterLayout extends LinearLayout {
	protected Context context;
	protected RelativeLayout parentLayout;
	protected RelativeLayout filterRoot;
	protected LinearLayout filterMainLayout;
	protected View coverView;
	protected ExpandableListView expandableList;
	private Button cancelButton;
	protected FilterAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * Set once show() builds the panel and cleared only when the hide animation ends, so it stays
	 * true while the panel slides out.
	 */
	protected boolean showing = false;
	private List<FilterParams> originalGroups;
	protected List<FilterParams> currentGroups;
	/**
	 * buildGroups adds one map for each expandable item, holding a single entry from that item's
	 * key+name to its child rows.
	 */
	protected List<Map<String, List<FilterParams.FilterOption>>> childMaps;
	/**
	 * Rebuilt from currentGroups on every show(); row taps and expand toggles change only this
	 * copy until the confirm button applies it.
	 */
	protected List<FilterParams> visibleGroups;
	/**
	 * Blocks hide() while either slide animation runs. animateIn sets it back to false when it
	 * ends, and hide() leaves it true until the next animateIn.
	 */
	protected boolean animating = false;
	private Button confirmButton;
	private Button resetButton;
	protected Map<String, String> selectionMap = new HashMap();
	private DynamicFilterLayout.OnSureClickListener sureListener;

	/**
	 * buildGroups fills childMaps as well as the defaults, so it has to run before any child
	 * lookup. paramList must be non-null, and every group needs at least one item.
	 */
	public DynamicFilterLayout(Context context, RelativeLayout parentLayout, List<Common.DynamicGroup> paramList) {
		super(context);
		this.context = context;
		this.parentLayout = parentLayout;
		this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		this.childMaps = new ArrayList();
		this.originalGroups = new ArrayList();
		this.originalGroups.addAll(this.buildGroups(paramList));
		this.currentGroups = new ArrayList();
		this.currentGroups.addAll(this.copyGroups(this.originalGroups));
	}

	public void setOnSureBtnClickListener(DynamicFilterLayout.OnSureClickListener listener) {
		this.sureListener = listener;
	}

	/**
	 * Applies saved selections to currentGroups by matching each param type to a group's groupPair
	 * key. Params with no matching group are ignored.
	 */
	public void setInitData(List<Common.DynamicGroupParam> params) {
		if(params != null) {
			Iterator paramIterator = params.iterator();

			while(paramIterator.hasNext()) {
				Common.DynamicGroupParam param = (Common.DynamicGroupParam) paramIterator.next();
				Iterator groupIterator = this.currentGroups.iterator();

				while(groupIterator.hasNext()) {
					FilterParams filterParams = (FilterParams) groupIterator.next();
					// Matching compares the group type with groupPair.first. A param whose type
					// matches no group changes nothing.
					if(filterParams.groupPair.first.equals(param.type)) {
						FilterParams.FilterOption defaultOption = new FilterParams.FilterOption();
						// Without a child key, only the top-level item is restored. If no option
						// key matches, itemPair stays null and the group keeps its previous
						// selection.
						if(param.value.child == null) {
							String key = param.value.key;
							Iterator optionIterator = filterParams.options.iterator();

							while(optionIterator.hasNext()) {
								FilterParams.FilterOption option = (FilterParams.FilterOption) optionIterator.next();
								if(option.itemPair.first.equals(key)) {
									defaultOption.itemPair = option.itemPair;
									break;
								}
							}
						} else {
							String firstKey = param.value.key;
							String secondKey = param.value.child.key;
							Iterator iterator = filterParams.options.iterator();

							FilterParams.FilterOption option;
							while(iterator.hasNext()) {
								option = (FilterParams.FilterOption) iterator.next();
								if(option.itemPair.first.equals(firstKey)) {
									defaultOption.itemPair = option.itemPair;
									break;
								}
							}

							// The first key matched no option, so this group is skipped and its
							// selectedOption stays as it was.
							if(defaultOption.itemPair == null) {
								continue;
							}

							iterator = this.childMaps.iterator();

							mapLoop:
							while(iterator.hasNext()) {
								Map<String, List<FilterParams.FilterOption>> curChildMap = (Map) iterator.next();
								// The lookup key is the item key followed by its name, the same
								// concatenation buildGroups stores; key "1" and name "A" give
								// "1A".
								if(curChildMap.containsKey(firstKey + defaultOption.itemPair.second)) {
									Iterator childIterator = ((List) curChildMap.get(firstKey + defaultOption.itemPair.second)).iterator();

									while(true) {
										do {
											if(!childIterator.hasNext()) {
												// An exhausted child list moves on to the next map.
												// A match breaks only the inner loop, so later maps
												// with the same key can still overwrite childPair.
												continue mapLoop;
											}

											option = (FilterParams.FilterOption) childIterator.next();
										} while(option.childPair == null);

										if(option.childPair.first.equals(secondKey)) {
											// The first match keeps the stored child name under
											// the requested key. A match in a later map replaces
											// the pair object itself.
											if(defaultOption.childPair == null) {
												defaultOption.childPair = new Pair(secondKey, option.childPair.second);
											} else {
												defaultOption.childPair = option.childPair;
											}
											break;
										}
									}
								}
							}
						}

						// If the first key matched but no child row matched secondKey, the new
						// selection has an itemPair and a null childPair.
						if(defaultOption.itemPair != null) {
							filterParams.selectedOption = defaultOption;
						}
					}
				}
			}

		}
	}

	/**
	 * Acts only while no panel exists. createFilterView must run first, because animateIn adds
	 * filterRoot to parentLayout and bindListeners wires its views.
	 */
	public void show() {
		if(this.filterRoot == null) {
			this.createFilterView();
			this.animateIn();
			this.bindListeners();
			this.showing = true;
		}
	}

	public void hide() {
		// coverView is disabled at once, so another tap on it cannot start a second hide while
		// this one is starting.
		if(this.filterRoot != null && !this.animating) {
			this.coverView.setEnabled(false);
			// Slides the panel right over the screen width minus 48dp. On a 1080px-wide screen at
			// density 3, that ends at translationX 936px.
			ObjectAnimator animator = ObjectAnimator.ofFloat(this.filterMainLayout, "translationX", new float[] {0.0F, (float) (DensityUtil.getScreenSize((Activity) this.context).first.intValue() - DensityUtil.dp2px(this.context, 48.0F))});
			animator.setDuration(500L);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					// Runs on currentGroups, so child rows that were copied in by confirm are
					// removed before the next show() copies the groups again.
					DynamicFilterLayout.this.clearChildSelections();
					DynamicFilterLayout.this.animating = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Clearing filterRoot lets the next show() inflate a fresh panel with a fresh
					// visibleGroups copy.
					DynamicFilterLayout.this.parentLayout.removeView(DynamicFilterLayout.this.filterRoot);
					DynamicFilterLayout.this.filterRoot = null;
					DynamicFilterLayout.this.adapter = null;
					DynamicFilterLayout.this.showing = false;
				}
			});
			animator.start();
		}
	}

	public boolean isShowing() {
		return this.showing;
	}

	/**
	 * Yields one param per group in currentGroups, keyed by the group type and carrying the
	 * selected item key. Every group needs a non-null selectedOption and itemPair, or this throws.
	 */
	public List<Common.DynamicGroupParam> getFilterParamList() {
		List<Common.DynamicGroupParam> params = new ArrayList();
		Iterator groupIterator = this.currentGroups.iterator();

		while(groupIterator.hasNext()) {
			FilterParams filterParams = (FilterParams) groupIterator.next();
			Common.DynamicGroupParam param = new Common.DynamicGroupParam();
			param.type = filterParams.groupPair.first;
			Common.DynamicItemParam time = new Common.DynamicItemParam();
			// A child entry is emitted only when the selection has a childPair.
			if(filterParams.selectedOption.childPair != null) {
				Common.DynamicItemParam timeEnd = new Common.DynamicItemParam();
				timeEnd.key = filterParams.selectedOption.childPair.first;
				time.child = timeEnd;
				time.key = filterParams.selectedOption.itemPair.first;
			} else {
				time.key = filterParams.selectedOption.itemPair.first;
			}

			param.value = time;
			params.add(param);
		}

		return params;
	}

	private void createFilterView() {
		this.filterRoot = (RelativeLayout) this.inflater.inflate(R.layout.filter_layout, null);
		this.filterMainLayout = (LinearLayout) this.filterRoot.findViewById(R.id.filter_main_layout);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The left margin is 48dp minus 10dp, and the top and bottom margins are the status bar
		// height minus 10dp. At density 3 with a 72px status bar, that gives 114px on the left and
		// 42px at top and bottom.
		lp.setMargins(DensityUtil.dp2px(this.context, 48.0F) - DensityUtil.dp2px(this.context, 10.0F), DensityUtil.getStatusBarHeight(this.context) - DensityUtil.dp2px(this.context, 10.0F), 0, DensityUtil.getStatusBarHeight(this.context) - DensityUtil.dp2px(this.context, 10.0F));
		this.filterMainLayout.setLayoutParams(lp);
		this.coverView = this.filterRoot.findViewById(R.id.v_cover_filter);
		this.cancelButton = (Button) this.filterRoot.findViewById(R.id.btn_cancel_filter);
		this.expandableList = (ExpandableListView) this.filterRoot.findViewById(R.id.elv_filter);
		this.confirmButton = (Button) this.filterRoot.findViewById(R.id.btn_yes_filter);
		this.resetButton = (Button) this.filterRoot.findViewById(R.id.btn_no_filter);
		// Stays disabled until the slide-in animation ends, so a tap during the slide cannot
		// trigger hide().
		this.coverView.setEnabled(false);
		this.visibleGroups = new ArrayList();
		this.visibleGroups.addAll(this.copyGroups(this.currentGroups));
		this.adapter = new FilterAdapter(this.context, this.visibleGroups);
		this.expandableList.setAdapter(this.adapter);
	}

	private void bindListeners() {
		// Returning true consumes every touch, so touches on the panel never reach the views
		// behind it in parentLayout.
		this.filterRoot.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		this.filterMainLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		// Tapping outside the panel hides it without applying visibleGroups, so currentGroups
		// keeps its previous selection.
		this.coverView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DynamicFilterLayout.this.hide();
			}
		});
		// Restores the defaults, notifies the listener and then hides. The listener therefore sees
		// the reset values through getFilterParamList.
		this.cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DynamicFilterLayout.this.selectionMap.clear();
				DynamicFilterLayout.this.currentGroups.clear();
				DynamicFilterLayout.this.currentGroups.addAll(DynamicFilterLayout.this.copyGroups(DynamicFilterLayout.this.originalGroups));
				if(DynamicFilterLayout.this.sureListener != null) {
					DynamicFilterLayout.this.sureListener.onClick();
				}

				DynamicFilterLayout.this.hide();
			}
		});
		// copyGroups also copies any child rows currently expanded into visibleGroups.
		// clearChildSelections removes them again when hide starts.
		this.confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DynamicFilterLayout.this.currentGroups.clear();
				DynamicFilterLayout.this.currentGroups.addAll(DynamicFilterLayout.this.copyGroups(DynamicFilterLayout.this.visibleGroups));
				if(DynamicFilterLayout.this.sureListener != null) {
					DynamicFilterLayout.this.sureListener.onClick();
				}

				DynamicFilterLayout.this.hide();
			}
		});
		// Only hides, so edits made in visibleGroups are discarded.
		this.resetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DynamicFilterLayout.this.hide();
			}
		});
		this.bindChildClickListener();
		this.adapter.setOnFilterItemClickListener(new FilterAdapter.OnFilterItemClickListener() {
			@Override
			public void onClick(int groupPosition, int childPosition) {
				DynamicFilterLayout.this.toggleChildren(groupPosition, childPosition);
			}
		});
	}

	private void animateIn() {
		// Slides the panel in from the same offset hide() slides it out to, ending at translationX
		// 0.
		ObjectAnimator animator = ObjectAnimator.ofFloat(this.filterMainLayout, "translationX", new float[] {(float) (DensityUtil.getScreenSize((Activity) this.context).first.intValue() - DensityUtil.dp2px(this.context, 48.0F)), 0.0F});
		animator.setDuration(500L);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				DynamicFilterLayout.this.animating = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				DynamicFilterLayout.this.coverView.setEnabled(true);
				DynamicFilterLayout.this.animating = false;
			}
		});
		animator.start();
		this.parentLayout.addView(this.filterRoot);
	}

	/**
	 * Protected so a subclass can replace the row-selection behaviour. Returning false reports the
	 * click as not consumed.
	 */
	protected void bindChildClickListener() {
		this.expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				DynamicFilterLayout.this.selectChild(groupPosition, childPosition);
				return false;
			}
		});
	}

	protected void selectChild(int groupPosition, int childPosition) {
		// The option is copied so later expanded toggles on the list rows do not alter the
		// selection.
		this.visibleGroups.get(groupPosition).selectedOption = this.copyItem(this.visibleGroups.get(groupPosition).options.get(childPosition));
		this.adapter.notifyDataSetChanged();
		// Collapses the group right after a row is picked.
		this.expandableList.collapseGroup(groupPosition);
	}

	/**
	 * Returns null for null. Unlike copyGroups, it copies expanded and creates new Pair objects.
	 */
	public FilterParams.FilterOption copyItem(FilterParams.FilterOption option) {
		FilterParams.FilterOption newOption = null;
		if(option != null) {
			newOption = new FilterParams.FilterOption();
			if(option.childPair == null) {
				newOption.childPair = null;
			} else {
				newOption.childPair = new Pair(option.childPair.first, option.childPair.second);
			}

			if(option.itemPair == null) {
				newOption.itemPair = null;
			} else {
				newOption.itemPair = new Pair(option.itemPair.first, option.itemPair.second);
			}

			newOption.expandable = option.expandable;
			newOption.expanded = option.expanded;
			newOption.selected = option.selected;
			newOption.label = option.label;
		}

		return newOption;
	}

	/**
	 * Toggles the child rows under one option by inserting them directly after it or removing
	 * them. An option with no children has an empty endList, so containsAll is true and it only
	 * resets expanded.
	 */
	protected void toggleChildren(int groupPosition, int childPosition) {
		// The lookup key is itemPair.first joined with itemPair.second. Child rows carry their
		// parent's itemPair, so they produce the same key as the parent.
		String firstKey = this.visibleGroups.get(groupPosition).options.get(childPosition).itemPair.first;
		String secondKey = this.visibleGroups.get(groupPosition).options.get(childPosition).itemPair.second;
		List<FilterParams.FilterOption> endList = new ArrayList();
		Iterator mapIterator = this.childMaps.iterator();

		while(mapIterator.hasNext()) {
			Map<String, List<FilterParams.FilterOption>> childMap = (Map) mapIterator.next();
			if(childMap.containsKey(firstKey + secondKey)) {
				endList.addAll(childMap.get(firstKey + secondKey));
			}
		}

		if(!this.visibleGroups.get(groupPosition).options.containsAll(endList)) {
			this.visibleGroups.get(groupPosition).options.get(childPosition).expanded = true;
			// With options [A, B] and two children under B, tapping B at position 1 gives [A, B,
			// b1, b2].
			this.visibleGroups.get(groupPosition).options.addAll(childPosition + 1, endList);
		} else {
			this.visibleGroups.get(groupPosition).options.removeAll(endList);
			this.visibleGroups.get(groupPosition).options.get(childPosition).expanded = false;
		}

		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Drops every row carrying a childPair, leaving only top-level options in each applied group.
	 */
	protected void clearChildSelections() {
		Iterator groupIterator = this.currentGroups.iterator();

		while(groupIterator.hasNext()) {
			FilterParams params = (FilterParams) groupIterator.next();
			// Rows are collected first and removed afterwards, because removing from
			// params.options during its own iteration would throw ConcurrentModificationException.
			List<FilterParams.FilterOption> subList = new ArrayList();
			Iterator optionIterator = params.options.iterator();

			while(optionIterator.hasNext()) {
				FilterParams.FilterOption option = (FilterParams.FilterOption) optionIterator.next();
				if(option.childPair != null) {
					subList.add(option);
				}
			}

			params.options.removeAll(subList);
		}

	}

	/**
	 * Shallow copy in which the Pairs are shared. expanded is not copied, so copied options start
	 * collapsed.
	 */
	private List<FilterParams> copyGroups(List<FilterParams> groups) {
		List<FilterParams> params = new ArrayList();
		Iterator groupIterator = groups.iterator();

		while(groupIterator.hasNext()) {
			FilterParams group = (FilterParams) groupIterator.next();
			FilterParams copyGroup = new FilterParams();
			copyGroup.groupPair = group.groupPair;
			FilterParams.FilterOption selectedOption = new FilterParams.FilterOption();
			// Requires group.selectedOption to be non-null. Its selected flag and expanded state
			// are not copied.
			selectedOption.itemPair = group.selectedOption.itemPair;
			selectedOption.label = group.selectedOption.label;
			selectedOption.childPair = group.selectedOption.childPair;
			selectedOption.expandable = group.selectedOption.expandable;
			copyGroup.selectedOption = selectedOption;
			// The options list is new, so inserting or removing rows in one copy leaves every
			// other copy's list unchanged.
			List<FilterParams.FilterOption> options = new ArrayList();
			Iterator optionIterator = group.options.iterator();

			while(optionIterator.hasNext()) {
				FilterParams.FilterOption option = (FilterParams.FilterOption) optionIterator.next();
				FilterParams.FilterOption copyOption = new FilterParams.FilterOption();
				copyOption.itemPair = option.itemPair;
				copyOption.childPair = option.childPair;
				copyOption.expandable = option.expandable;
				copyOption.selected = option.selected;
				options.add(copyOption);
			}

			copyGroup.options = options;
			params.add(copyGroup);
		}

		return params;
	}

	/**
	 * Each group defaults to its first item. Items with children get one childMap entry whose rows
	 * keep the parent's itemPair.
	 */
	private List<FilterParams> buildGroups(List<Common.DynamicGroup> params) {
		List<FilterParams> groups = new ArrayList();
		Iterator groupIterator = params.iterator();

		while(groupIterator.hasNext()) {
			Common.DynamicGroup group = (Common.DynamicGroup) groupIterator.next();
			FilterParams filterParams = new FilterParams();
			filterParams.groupPair = new Pair(group.type, group.name);
			FilterParams.FilterOption selectedOption = new FilterParams.FilterOption();
			// An empty item list throws IndexOutOfBoundsException here.
			selectedOption.itemPair = new Pair(group.list.get(0).key, group.list.get(0).name);
			filterParams.selectedOption = selectedOption;
			List<FilterParams.FilterOption> options = new ArrayList();
			Iterator itemIterator = group.list.iterator();

			while(itemIterator.hasNext()) {
				Common.DynamicItem item = (Common.DynamicItem) itemIterator.next();
				FilterParams.FilterOption option = new FilterParams.FilterOption();
				option.itemPair = new Pair(item.key, item.name);
				options.add(option);
				if(item.childList != null) {
					option.expandable = true;
					Map<String, List<FilterParams.FilterOption>> childMap = new HashMap();
					List<FilterParams.FilterOption> subList = new ArrayList();
					Iterator childIterator = item.childList.iterator();

					while(childIterator.hasNext()) {
						Common.DynamicItem childItem = (Common.DynamicItem) childIterator.next();
						FilterParams.FilterOption childOption = new FilterParams.FilterOption();
						childOption.itemPair = option.itemPair;
						// The child label gets four leading spaces, so the stored name differs
						// from childItem.name.
						childOption.childPair = new Pair(childItem.key, "    " + childItem.name);
						subList.add(childOption);
					}

					// Keys are plain concatenations, so different items can collide. Key "1" with
					// name "2A" and key "12" with name "A" both give "12A", and toggleChildren
					// would then gather both lists.
					childMap.put(option.itemPair.first + option.itemPair.second, subList);
					this.childMaps.add(childMap);
				} else {
					option.expandable = false;
				}
			}

			filterParams.options = options;
			groups.add(filterParams);
		}

		return groups;
	}

	/**
	 * Compares only top-level item keys, pairing groups by index, so a changed child selection
	 * alone is not reported. This relies on currentGroups keeping the order and length of
	 * originalGroups, which copyGroups preserves.
	 */
	public boolean isChanged() {
		boolean hasChanged = false;

		for(int i = 0; i < this.currentGroups.size(); ++i) {
			if(!this.currentGroups.get(i).selectedOption.itemPair.first.equals(this.originalGroups.get(i).selectedOption.itemPair.first)) {
				hasChanged = true;
				break;
			}
		}

		return hasChanged;
	}

	/**
	 * Called by both the confirm and the cancel buttons before the panel hides. The receiver reads
	 * the outcome through getFilterParamList.
	 */
	public interface OnSureClickListener {
		void onClick();
	}
}
