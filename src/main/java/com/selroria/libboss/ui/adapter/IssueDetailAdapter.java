/*
 * Binds one problem's detail screen into a RecyclerView, choosing the row layout by the view-type
 * numbers 1, 4, 5, 6 and 7. Those rows are a header with topic, a two-line description that can be
 * opened out, priority, deadline and status; an operation row; a location title row; a row holding
 * a nested PositionAdapter; and a related-people row holding the shared RelatedPersonAdapter. New
 * data arrives through updateData. It first relabels and de-duplicates the contact list with
 * prepareContracts, then replaces the detail and rows, then rebuilds the attachment footer. Taps
 * on the operation row, location title, attachments and contacts are passed to the
 * IssueDetailCallback set with setListener, when one is set.
 */
package com.selroria.libboss.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.d;
import com.chad.library.a.a.e_2;
import com.chad.library.a.a.g;
import com.chad.library.a.a.h;
import com.selroria.lbcommon.fileicon.FileIcons;
import com.selroria.libboss.R;
import com.selroria.libboss.events.GetProblemDetailParam;
import com.selroria.libboss.events.ProblemMultiInfo;
import com.selroria.libboss.ui.activity.ProblemDetailActivity;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.mobileui.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class IssueDetailAdapter extends g<ProblemMultiInfo> {
	private Context context;
	/**
	 * Read by every bind; holds the constructor's detail until updateData replaces it.
	 */
	private GetProblemDetailParam.ProblemDetail problemDetail;
	private RecyclerView attachRecycler;
	private LayoutInflater inflater;
	/**
	 * Inflated once in the constructor; bindAttachments shows it, hides it and fills its list on
	 * each update.
	 */
	private View footerView;
	private IssueDetailCallback listener;
	/**
	 * One instance serves every bind of the related-people row, so each bind of that row feeds it
	 * the current contact list.
	 */
	private RelatedPersonAdapter relatedPersonAdapter;
	private RelativeLayout positionLayout;
	/**
	 * Shown count of contacts; stays 0 until updateData runs prepareContracts.
	 */
	private int contractCount;

	public IssueDetailAdapter(List<ProblemMultiInfo> data, Context context, GetProblemDetailParam.ProblemDetail detail) {
		super(data);
		this.context = context;
		this.problemDetail = detail;
		initViews();
		// Must come after initViews, which is where inflater is assigned.
		footerView = inflater.inflate(R.layout.footer_issue_detail, null);
		attachRecycler = (RecyclerView) footerView.findViewById(R.id.rv_issue_attach);
	}

	private void initViews() {
		inflater = LayoutInflater.from(context);
		// The numbers given here are the same view types the switch in the bind method dispatches
		// on.
		a(1, R.layout.listitem_issue_detail_a);
		a(4, R.layout.listitem_issue_detail_d);
		a(5, R.layout.listitem_issue_pos_title);
		a(6, R.layout.listitem_issue_pos_data);
		a(7, R.layout.listitem_problem_related);
		relatedPersonAdapter = new RelatedPersonAdapter(R.layout.listitem_related_person, new ArrayList<GetProblemDetailParam.ContractInfo>());
	}

	public void setListener(IssueDetailCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void a(final e_2 helper, final ProblemMultiInfo info) {
		switch (helper.getItemViewType()) {
			case 1:
				helper.a(R.id.tv_issue_topic, problemDetail.name);
				final TextView descView = (TextView) helper.a(R.id.tv_des);
				final ImageView loadMoreView = (ImageView) helper.a(R.id.des_loadmore);
				if (TextUtils.isEmpty(problemDetail.desc)) {
					descView.setVisibility(View.GONE);
				} else {
					descView.setVisibility(View.VISIBLE);
					// Runs before the first draw, once the full text has been laid out, so
					// getLineCount reports the real number of lines. If it is over two, the view
					// is clamped to two lines with an ellipsis and the expand icon is shown. The
					// listener then removes itself so later toggles aren't overridden, and
					// returning false cancels that frame so it is redrawn with the new limit.
					descView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							if (descView.getLineCount() > 2) {
								loadMoreView.setVisibility(View.VISIBLE);
								descView.setMaxLines(2);
								descView.setEllipsize(TextUtils.TruncateAt.END);
							} else {
								loadMoreView.setVisibility(View.GONE);
							}
							descView.getViewTreeObserver().removeOnPreDrawListener(this);
							return false;
						}
					});
					descView.setText(problemDetail.desc);
					loadMoreView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Max lines of exactly 2 means the text is collapsed; tapping switches
							// to allowing up to 255 lines with the collapse icon, and back again.
							if (descView.getMaxLines() == 2) {
								loadMoreView.setImageResource(R.drawable.collapse_selector);
								descView.setText(problemDetail.desc);
								descView.setMaxLines(255);
							} else {
								loadMoreView.setImageResource(R.drawable.expand_selector);
								descView.setText(problemDetail.desc);
								descView.setMaxLines(2);
							}
						}
					});
				}
				TextView issueLevel = (TextView) helper.a(R.id.tv_issue_level);
				TextView issueDeadline = (TextView) helper.a(R.id.tv_issue_deadline);
				TextView issueState = (TextView) helper.a(R.id.tv_issue_state);
				issueLevel.setText(problemDetail.priorityStr);
				// An empty deadline falls back to a fixed label instead of a date.
				issueDeadline.setText(TextUtils.isEmpty(problemDetail.deadline) ? "不限期" : problemDetail.deadline);
				// deadlineDate is compared with System.currentTimeMillis, so it is epoch
				// milliseconds; a deadline already past is drawn red, any other grey.
				if (problemDetail.deadlineDate != null && problemDetail.deadlineDate < System.currentTimeMillis()) {
					issueDeadline.setTextColor(context.getResources().getColor(R.color.common_red));
				} else {
					issueDeadline.setTextColor(context.getResources().getColor(R.color.common_gray));
				}
				issueState.setText(problemDetail.statusStr);
				Drawable priority = context.getResources().getDrawable(
						ProblemListAdapter.getPriorityIcon(problemDetail.priority));
				Drawable deadline = context.getResources().getDrawable(R.drawable.ic_deadline);
				Drawable status = context.getResources().getDrawable(ProblemListAdapter.getStatusIcon(problemDetail
						.status.intValue()));
				issueLevel.setCompoundDrawablesWithIntrinsicBounds(priority, null, null, null);
				issueLevel.setCompoundDrawablePadding(DensityUtil.dp2px(context, 4));
				issueDeadline.setCompoundDrawablesWithIntrinsicBounds(deadline, null, null, null);
				issueDeadline.setCompoundDrawablePadding(DensityUtil.dp2px(context, 4));
				issueState.setCompoundDrawablesWithIntrinsicBounds(status, null, null, null);
				issueState.setCompoundDrawablePadding(DensityUtil.dp2px(context, 4));
				helper.a(R.id.tv_create_time, String.format("创建于%s", problemDetail.createTime));
				break;
			case 4:
				helper.a(R.id.tv_title, info.keyName);
				helper.a(R.id.rlly_opera).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onOperateClick();
						}
					}
				});
				break;
			case 5:
				helper.a(R.id.tv_title, info.keyName);
				if (info.isExpanded()) {
					helper.a(R.id.iv_issue_pos_exp, R.drawable.up_arrow_selector);
				} else {
					helper.a(R.id.iv_issue_pos_exp, R.drawable.down_arrow_selector);
				}
				positionLayout = (RelativeLayout) helper.a(R.id.rlly_issue_pos);
				positionLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (info.isExpanded()) {
							// Calls b when the row reports expanded and a otherwise, then swaps
							// the arrow to match.
							b(helper.getAdapterPosition(), false, true);
							helper.a(R.id.iv_issue_pos_exp, R.drawable.down_arrow_selector);
						} else {
							a(helper.getAdapterPosition(), false, true);
							helper.a(R.id.iv_issue_pos_exp, R.drawable.up_arrow_selector);
						}
						if (listener != null) {
							int count = problemDetail.problemLocations.size();
							// isExpanded is read after the call above, so the listener gets the
							// state a or b left behind, plus a height of 49dp per location; for 3
							// locations that is dp2px of 147dp in total.
							listener.onPositionExpand(info.isExpanded(), count * DensityUtil.dp2px(context, 49));
							helper.getLayoutPosition();
						}
					}
				});
				break;
			case 6:
				// With no locations the nested list is left untouched; otherwise a new
				// PositionAdapter is built on every bind.
				if (problemDetail.problemLocations != null) {
					RecyclerView recyclerView = (RecyclerView) helper.a(R.id.rv_problem_pos);
					recyclerView.setLayoutManager(new LinearLayoutManager(context));
					PositionAdapter positionAdapter = new PositionAdapter(R.layout.listitem_pos_company,
							problemDetail.problemLocations);
					recyclerView.setAdapter(positionAdapter);
				}
				break;
			case 7:
				// Only the row whose keyName matches the second entry of
				// ProblemDetailActivity.multiInfoNames is filled; other type-7 rows are left as
				// inflated.
				if (info.keyName.equals(ProblemDetailActivity.multiInfoNames[1])) {
					helper.a(R.id.tv_title, info.keyName);
					// Counts of 100 or more are shown as "99+", e.g. 120 contacts display "99+"
					// while 42 display "42".
					helper.a(R.id.tv_person_num, (contractCount < 100) ? String.valueOf(contractCount) : "99+");
					RecyclerView relatedView = (RecyclerView) helper.a(R.id.rv_related);
					relatedView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

					relatedView.setAdapter(relatedPersonAdapter);
					// Hands over the contact list that prepareContracts has already relabelled and
					// pruned.
					relatedPersonAdapter.a(problemDetail.contractList);
				}
				break;
		}

	}

	private void bindAttachments() {
		final List<GetProblemDetailParam.FileInfo> attachment = problemDetail.attachment;
		if (attachment == null || attachment.size() == 0) {
			footerView.setVisibility(View.GONE);
		} else {
			footerView.setVisibility(View.VISIBLE);
			// Vertical scrolling is turned off so the attachment list inside the footer doesn't
			// scroll by itself.
			attachRecycler.setLayoutManager(new LinearLayoutManager(context) {
				@Override
				public boolean canScrollVertically() {
					return false;
				}
			});
			attachRecycler.setAdapter(new h<GetProblemDetailParam.FileInfo>(R.layout.listitem_issue_attach, attachment) {
				@Override
				protected void a(final e_2 helper, final GetProblemDetailParam.FileInfo item) {
					helper.a(R.id.tv_filename, item.name);
					if (item.updateTime != null) {
						// updateTime is epoch milliseconds shown as a yyyy-MM-dd date; a missing
						// time gets a fixed placeholder text.
						helper.a(R.id.tv_filetime, new SimpleDateFormat("yyyy-MM-dd").format(new Date(item.updateTime.longValue())));
					} else {
						helper.a(R.id.tv_filetime, "暂无");
					}
					helper.a(R.id.tv_filesize, FileUtil.formatFileSize(item.fileSize.longValue()));
					ImageView imageView = (ImageView) helper.a(R.id.iv_issue_attach);

					String suffix = item.suffix;
					// A suffix containing a dot loses its first character, e.g. ".pdf" becomes
					// "pdf", before the icon lookup.
					if (suffix.contains(".")) {
						suffix = item.suffix.substring(1);
					}
					String url = "drawable://" + FileIcons.getIconResId(suffix);
					ImageLoader.getInstance().displayImage(url, imageView,
							ImageLoaderHelper.createDiskOptions(R.drawable.file_defult, R.drawable.file_defult));

					// Click handler passes the tapped position and the element n_2 holds there to
					// the listener.
					a(new d.a_2() {
						@Override
						public void a(c_2 adapter, View view, int position) {
							if (listener != null) {
								listener.onAttachmentClick(position, n_2.get(position));
							}
						}
					});
					// Only the last attachment row gets a 16dp bottom margin under its icon.
					if (helper.getLayoutPosition() == attachment.size() - 1) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
						layoutParams.bottomMargin = DensityUtil.dp2px(k, 16);
						imageView.setLayoutParams(layoutParams);
					}

				}
			});
			// updateData can run many times; d is passed the footer only while i() returns 0.
			if (i() == 0) {
				d(footerView);
			}

		}
	}

	public void updateData(List<ProblemMultiInfo> data, GetProblemDetailParam.ProblemDetail detail) {
		// prepareContracts changes detail.contractList in place, removing entries and setting
		// jobName, before the detail is swapped in. Rows bound afterwards therefore see the pruned
		// list and the new contractCount.
		this.contractCount = prepareContracts(detail.contractList);
		this.problemDetail = detail;
		a(data);
		bindAttachments();
	}

	private int prepareContracts(List<GetProblemDetailParam.ContractInfo> contractList) {
		int count = 0;
		if (contractList != null && !contractList.isEmpty()) {
			GetProblemDetailParam.ContractInfo creator = null;
			GetProblemDetailParam.ContractInfo leader = null;
			for (int i = 0; i < contractList.size(); i++) {
				GetProblemDetailParam.ContractInfo info = contractList.get(i);
				// Only the first three entries are labelled by type, and only they can become
				// leader or creator; every entry from index 3 on is labelled as a related person
				// whatever its type.
				if (i >= 3) {
					info.jobName = "相关人";
				} else {
					Integer type = contractList.get(i).type;
					switch (type) {
						case 1:
							info.jobName = "项目经理";
							break;
						case 2:
							leader = info;
							info.jobName = "负责人";
							break;
						case 3:
							creator = info;
							info.jobName = "创建人";
							break;
						case 4:
							info.jobName = "相关人";
							break;
						default:
							break;
					}
				}

			}
			// remove the same contract
			Iterator<GetProblemDetailParam.ContractInfo> iterator = contractList.iterator();
			while (iterator.hasNext()) {
				GetProblemDetailParam.ContractInfo info = iterator.next();
				// Only type-4 entries are dropped, and only when their username matches the
				// leader's or creator's.
				if ((info.type == 4) &&
						((leader != null && info.username.equals(leader.username)) || (creator != null && info.username.equals(creator.username)))) {
					iterator.remove();
				}

			}
			// When leader and creator share a username they count once. Example: manager "a",
			// leader "b", creator "b", related "b", related "c". The related "b" is removed,
			// leaving 4 entries, and the shared leader/creator brings the count to 3.
			count = (leader != null && creator != null && leader.username.equals(creator.username)) ? contractList.size() - 1 : contractList.size();
		}
		return count;
	}

	/**
	 * Four events the adapter raises; each call site checks that a listener is set first.
	 */
	public interface IssueDetailCallback {
		void onOperateClick();

		void onPositionExpand(boolean isExpend, int height);

		void onAttachmentClick(int position, GetProblemDetailParam.FileInfo item);

		void onContactCall(String contactMobile);
	}

	class PositionAdapter extends h<GetProblemDetailParam.Location> {
		public PositionAdapter(int layoutResId, List<GetProblemDetailParam.Location> data) {
			super(layoutResId, data);
		}

		@Override
		protected void a(e_2 helper, GetProblemDetailParam.Location item) {

			// Taken from the size of the list g() returns, so the last row can be spotted.
			int itemCount = g().size();
			switch (item.orgType) {
				case 0:
					helper.a(R.id.iv_pos_company, R.drawable.ic_position_company);  //公司
					break;
				case 1:
					helper.a(R.id.iv_pos_company, R.drawable.ic_position_dept);     //部门
					break;
				case 2:
					helper.a(R.id.iv_pos_company, R.drawable.ic_position_proj);   //项目
					break;
				default:
					break;
			}
			// The first row hides its horizontal connector and the last row hides its vertical
			// one, so the tree lines start and end at the ends of the list.
			if (helper.getLayoutPosition() == 0) {
				helper.a(R.id.horizontal_line).setVisibility(View.GONE);
			} else {
				helper.a(R.id.horizontal_line).setVisibility(View.VISIBLE);
			}
			if (helper.getLayoutPosition() == itemCount - 1) {
				helper.a(R.id.vertical_line).setVisibility(View.GONE);
			} else {
				helper.a(R.id.vertical_line).setVisibility(View.VISIBLE);
			}
			helper.a(R.id.tv_pos_company, item.orgName);

			LinearLayout lnlyPos = (LinearLayout) helper.a(R.id.lnly_pos);
			RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) lnlyPos.getLayoutParams();  // RecyclerView的一些属性
			// Indent grows per row: rows 0 and 1 get 0 and 11dp, later rows get 11dp per step plus
			// 20dp per step past the first, e.g. row 2 is 42dp and row 3 is 73dp. The LayoutParams
			// object is changed in place.
			if (helper.getLayoutPosition() == 0 || helper.getLayoutPosition() == 1) {
				layoutParams.leftMargin = DensityUtil.dp2px(k, 11 * helper.getLayoutPosition());
			} else {
				layoutParams.leftMargin = DensityUtil.dp2px(k, 11 * helper.getLayoutPosition() + (helper.getLayoutPosition
						() - 1) * 20);
			}
		}
	}

	class RelatedPersonAdapter extends h<GetProblemDetailParam.ContractInfo> {

		public RelatedPersonAdapter(int layoutResId, List<GetProblemDetailParam.ContractInfo> data) {
			super(layoutResId, data);
		}

		@Override
		public int getItemCount() {
			return super.getItemCount();
		}

		@Override
		protected void a(e_2 helper, final GetProblemDetailParam.ContractInfo contact) {
			TextView relatedPerson = (TextView) helper.a(R.id.tv_related_person);
			LinearLayout relatedPersonView = (LinearLayout) helper.a(R.id.lnlt_contact);
			relatedPerson.setText(contact.name);

			// Only contacts with a mobile number get the call icon and a click that passes the
			// number to onContactCall. Otherwise the icon and click handler are cleared, so a
			// recycled row doesn't keep the previous contact's.
			if (!TextUtils.isEmpty(contact.mobile)) {
				relatedPerson.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources()
						.getDrawable(R.drawable.ic_call), null);
				relatedPerson.setCompoundDrawablePadding(DensityUtil.dp2px(context, 2));
				relatedPersonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onContactCall(contact.mobile);
						}
					}
				});
			} else {
				relatedPerson.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				relatedPersonView.setOnClickListener(null);
			}

			helper.a(R.id.tv_jobname, contact.jobName);
			CircleImageView imageView = (CircleImageView) helper.a(R.id.iv_related_person);
			// The default head image is used when avatarUuid is empty, and also as the placeholder
			// and error image while loading.
			if (!TextUtils.isEmpty(contact.avatarUuid)) {
				ImageLoaderHelper.getInstance().displayImage(contact.avatarUuid, imageView,
						ImageLoaderHelper.createDiskOptions(R.drawable.setting_user_head_default,
								R.drawable.setting_user_head_default));
			} else {
				imageView.setImageResource(R.drawable.setting_user_head_default);
			}
		}
	}
}
