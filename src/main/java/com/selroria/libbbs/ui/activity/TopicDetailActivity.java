/*
 * Shows one forum topic in a web view built from a bundled HTML page, and lets the user like, pin,
 * unpin, delete and comment on it. loadTopicDetail starts a background job for one page of
 * replies, and the result comes back through the onEventMainThread overloads, which receive events
 * because shouldRegisterEventBus returns true. A first page reloads the HTML page and fills in the
 * topic and its replies, while later pages are appended. The fields page, isRefreshing, hasMore
 * and totalElements are shared by the refresh, load-more, comment-return and result handlers, so
 * each caller sets page and isRefreshing before calling loadTopicDetail.
 */
package com.selroria.libbbs.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libbbs.R;
import com.selroria.libbbs.aspect.BbsLogAspect;
import com.selroria.libbbs.job.DeleteTopicJob;
import com.selroria.libbbs.job.GetTopicDetailJob;
import com.selroria.libbbs.job.SetTopicLikeJob;
import com.selroria.libbbs.job.SetTopicTopJob;
import com.selroria.libbbs.jobparam.DeleteTopicEvent;
import com.selroria.libbbs.jobparam.GetTopicDetailEvent;
import com.selroria.libbbs.jobparam.SetTopicLikeEvent;
import com.selroria.libbbs.jobparam.SetTopicTopEvent;
import com.selroria.libbbs.model.BbsData;
import com.selroria.libbbs.photo.PhotoHelper;
import com.selroria.libbbs.ui.view.TopicDetailWebview;
import com.selroria.libbbs.ui.view.TopicOperaDialog;
import com.selroria.libbbs.ui.view.TopicTopbar;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.helper.AppState;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.mylubancommon.util.ToastHelper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 话题详情
 */
public class TopicDetailActivity extends MyLubanBaseActivity {
	private TopicTopbar topbar;
	private TopicDetailWebview webView;
	private MaterialRefreshLayout refreshLayout;
	private TextView discussView;
	private BbsData topic;

	private boolean isFirstLoad = true;
	private int totalElements;
	private int page = 1;
	private boolean hasMore = true;
	private boolean isRefreshing = false;


	/**
	 * Launches from whichever activity is on top of the app's activity stack, and passes the whole
	 * BbsData object, not just an id, as a Serializable extra that bindView reads back.
	 */
	public static void start(BbsData topic) {
		Activity a = AppContext.getActivityStack().getCurrentActivity();
		Intent i = new Intent(a, TopicDetailActivity.class);
		i.putExtra("KEY_TOPIC_ID", topic);
		a.startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//评论话题
		if (resultCode == RESULT_OK && hasMore) {
			// The reload is skipped while hasMore is false, that is when the last result reported
			// more than 12 elements. isRefreshing is cleared so that the delayed scroll after the
			// replies load pages down to the new comment.
			isRefreshing = false;
			//就把页数还原成1 网络请求前
			page = 1;
			loadTopicDetail();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 21 and above the status bar takes the app's top colour. The null check covers a
		// content frame that has no child yet.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(TopicDetailActivity.this, R.color.common_top_color));
			ViewGroup contentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
			View rootView = contentView.getChildAt(0);
			if (rootView != null) {
				ViewCompat.setFitsSystemWindows(rootView, true);
			}
		}
	}

	@Override
	protected void bindView() {
		super.bindView();
		// topic must be set before initView, because the listeners registered there dereference
		// it.
		topic = (BbsData) getIntent().getSerializableExtra("KEY_TOPIC_ID");
		setContentView(R.layout.activity_topic_detail);
		topbar = (TopicTopbar) getViewById(R.id.topbar);
		webView = (TopicDetailWebview) getViewById(R.id.webview);
		refreshLayout = (MaterialRefreshLayout) getViewById(R.id.layout_refresh);
		discussView = (TextView) getViewById(R.id.view_discuss);
	}

	@Override
	protected void initView() {
		super.initView();
		//初始化的时候评论按钮和顶部栏的按钮设置,没操作
		updateActionViews(false);
		//开始加载数据
		refreshLayout.autoRefresh();
		//下拉刷新
		refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
			@Override
			public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
				// Pull-to-refresh restarts from page 1. isRefreshing stays true, so the page is
				// not scrolled to the bottom afterwards.
				isRefreshing = true;
				page = 1;
				loadTopicDetail();
			}
		});

		// The initial count comes from the passed topic. updateLike later replaces it with the
		// values in each detail or like result.
		topbar.bind("话题详情", false, topic.approveCount, new TopicTopbar.TopbarListener() {

			@Override
			public void onBackClick() {
				finish();
			}

			@Override
			public void onLikeClick(final View view, boolean isLiked) {
				//如果点赞则执行动画
				if (!isLiked) {
					PhotoHelper.playLikeAnimation(TopicDetailActivity.this, view);
				}
				SetTopicLikeEvent.Arg arg = new SetTopicLikeEvent.Arg();
				arg.topicId = topic.topicId;
				// Sends 1 to like when the topic is not yet liked and 0 to unlike. The topbar
				// changes only when SetTopicLikeEvent arrives.
				arg.approve = isLiked ? 0 : 1;
				startJob(new SetTopicLikeJob(arg));
				collectLog(ProjectLogService.OperationType.GIVE_A_LIKE_TOPIC.getLabel());
			}

			@Override
			public void onMoreClick() {
				//更多
				TopicOperaDialog.show(TopicDetailActivity.this, topic, new TopicOperaDialog.OnOperaSelectedListener() {

					@Override
					public void onItemSelected(String opera) {
						// Matches the displayed labels offered by TopicOperaDialog, so those
						// strings must stay identical. Any other label does nothing.
						switch (opera) {
							case "删除":
								collectLog(ProjectLogService.OperationType.DELETE_TOPIC.getLabel());
								// Permission is checked locally before the confirmation dialog.
								// The DeleteTopicEvent handler shows the result and closes the
								// screen on success.
								if (topic.canDelete) {
									new AlertDialog.Builder(TopicDetailActivity.this)
											.setTitle("确定删除该话题吗？")
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													DeleteTopicEvent.Arg arg = new DeleteTopicEvent.Arg();
													arg.epId = SessionManager.getInstance().getCurrentEnterpriseId();
													arg.topicId = topic.topicId;
													startJobWithBusyIndicator(new DeleteTopicJob(arg),"");
												}
											}).setNegativeButton("取消", null)
											.show();
								} else {
									ToastHelper.show(TopicDetailActivity.this,"没有删除权限!");
								}
								break;
							case "置顶":
								collectLog(ProjectLogService.OperationType.SETTOP_TOPIC.getLabel());
								setTop(true);
								break;

							case "取消置顶":
								setTop(false);
								break;

							default:
								break;
						}
					}
				});
			}
		});

		discussView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the comment editor. A RESULT_OK that reaches onActivityResult reloads page
				// 1.
				AddCommentActivity.start(TopicDetailActivity.this, Integer.valueOf(topic.topicId));
			}
		});

		webView.setOnRetryClickListener(new TopicDetailWebview.OnRetryClickListener() {
			@Override
			public void onRetryClick() {
				// Retry goes through autoRefresh, which runs the same onRefresh path as
				// pull-to-refresh.
				refreshLayout.autoRefresh();
			}
		});
		//回复列表刷新
		webView.setOnClickMoreListener(new TopicDetailWebview.OnClickMoreListener() {
			@Override
			public void OnClickMore() {
				// Load-more advances page by one. isRefreshing is set to true so the reader is not
				// scrolled to the bottom.
				isRefreshing = true;
				page++;
				loadTopicDetail();
			}
		});


		webView.setOnDeleteCommentListener(new TopicDetailWebview.OnDeleteCommentListener() {
			@Override
			public void onSuccess(int commentId) {
				// Keeps totalElements in step with comments deleted inside the web view, which
				// feeds the page-2 check in loadTopicDetail.
				totalElements--;
			}
		});
	}




    private void loadWebView(TopicDetailWebview.OnLoadFinishListener loadFinishListener) {
        // The page is a bundled asset. Topic data is injected only after the listener reports that
        // it has finished loading.
        webView.loadUrlWithCallback("file:///android_asset/topic/index.html", loadFinishListener);
    }
	/**
	 * 加载话题详情
	 */
	private void loadTopicDetail() {
		// Builds the request from the current page with a fixed page size of 12.
		GetTopicDetailEvent.BbsDetailParam param = new GetTopicDetailEvent.BbsDetailParam();
		param.epId = SessionManager.getInstance().getCurrentEnterpriseId();
		param.topicId = topic.topicId;
		GetTopicDetailEvent.PageParam pageParam = new GetTopicDetailEvent.PageParam();
		pageParam.orders = null;
		pageParam.page = page;
		// Example: with totalElements at 12, a load-more that raises page to 2 is sent as page 1,
		// and page is reset to 1 as well.
		if (totalElements == 12 && page == 2) {
			page = 1;
			pageParam.page = 1;
		}
		pageParam.size = 12;
		param.param = pageParam;
		// isFirstEnter is true only for the first request of this activity instance, and it is
		// cleared once the job starts.
		param.isFirstEnter = isFirstLoad;
		startJob(new GetTopicDetailJob(param));
		isFirstLoad = false;
	}

	public void onEventMainThread(final GetTopicDetailEvent event) {
		// The spinner is stopped whether the job succeeded or failed.
		if (refreshLayout.isRefreshing()) {
			refreshLayout.finishRefresh();
		}
		//事件成功且事件数据不为空
		if (event.isSucc && event.result != null) {
			GetTopicDetailEvent.BbsResultView result = event.result;
			if (result.contents != null) {
				totalElements = result.contents.totalElements;
				// hasMore is true when the total fits in one page of 12. onActivityResult reloads
				// only while this holds.
				hasMore = result.contents.totalElements <= 12;
			}
			// A first page rebuilds the whole web view. Any other page, or a result with no
			// contents, only appends replies, which may be empty.
			if(result.contents != null && result.contents.first ) {
				//组装webview
				webView.setVisibility(View.GONE);
              // The web view stays hidden until the asset page has loaded, then the topic, like
              // state and replies are filled in.
              loadWebView(new TopicDetailWebview.OnLoadFinishListener() {
                  @Override
                  public void onLoadFinish(String url) {
                      webView.setVisibility(View.VISIBLE);
                      topbar.updateLike(event.result.approved, event.result.approveCount);
                      webView.setContent(event.result);
                      webView.loadReplyList(event.result, new ValueCallback<String>() {
                          @Override
                          public void onReceiveValue(String s) {
                              //加载回复完毕后，滚动到底部
                              scrollToBottom(s);
                          }

                          public void scrollToBottom(String s) {
                              // The 100 ms delay lets the replies lay out before paging down. The
                              // scroll is skipped during refresh and load-more so that the reader
                              // keeps their position.
                              webView.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      //防止刷新时候, 滑到末尾了
                                      if (!isRefreshing) {
                                          webView.pageDown(true);
                                      }
                                  }

                              }, 100L);
                          }
                      });
                  }
              });
				// Actions are enabled as soon as the page load starts, not when onLoadFinish runs.
				updateActionViews(true);
			}else{//为假评论是否有回复内容  有可能回复是空的
				webView.loadMoreReplies(event.result,null);
			}

		} else {
			// On failure the view is made visible with its error state, whose retry calls
			// autoRefresh. Actions are disabled.
			webView.setVisibility(View.VISIBLE);
			webView.showErrorView("");
			updateActionViews(false);
		}
	}

	public void onEventMainThread(SetTopicLikeEvent event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			// The topbar takes the like state and count reported by the server.
			topbar.updateLike(event.isLike, event.likeCount);
		} else {
			ToastHelper.show(TopicDetailActivity.this, event.getErrMsg());
		}
	}

	private void setTop(boolean top) {
		SetTopicTopEvent.Arg arg = new SetTopicTopEvent.Arg();
		arg.topicId = topic.topicId;
		// top is true to pin and false to unpin. The SetTopicTopEvent handler applies the result.
		arg.top = top;
		startJobWithBusyIndicator(new SetTopicTopJob(arg),"");
	}


	public void onEventMainThread(SetTopicTopEvent event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			// The top state is kept in topic.top. needRefreshTopicList is set on the shared AppState
			// after the change.
			topic.top = event.top;
			ToastHelper.show(TopicDetailActivity.this, event.top ? "置顶成功" : "取消置顶");
			AppState.getInstance().needRefreshTopicList = true;
		} else {
			ToastHelper.show(TopicDetailActivity.this, event.getErrMsg());
		}
	}

	public void onEventMainThread(DeleteTopicEvent event) {
		dismissBusyIndicator();
		if (event.isSucc) {
			ToastHelper.show(this,"删除成功");
			// The shared flag tells the topic list to reload. This screen then closes.
			AppState.getInstance().needRefreshTopicList = true;
			finish();
		} else {
			ToastHelper.show(this,event.getErrMsg());
		}
	}

	private void updateActionViews(boolean enable) {
		// The more button needs enable and at least one of the delete or pin permissions. Both
		// operands are booleans, so the non-short-circuit & gives the same result as &&.
		topbar.setMoreEnable(enable & (topic.canDelete || topic.canTop));
		discussView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	@Override
	protected boolean shouldRegisterEventBus() {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is destroyed after the base teardown so it releases its resources together
		// with the activity.
		if (webView != null) {
			webView.destroy();
		}
	}
	/**
	 * A static join point that describes collectLog's execution. It is built once by the static
	 * initializer and reused on every call.
	 */
	private static JoinPoint.StaticPart collectLogJoinPoint = null;

	static {
		initJoinPoint();
	}

	private static void initJoinPoint() {
		Factory factory = new Factory("TopicDetailActivity.java", TopicDetailActivity.class);
		collectLogJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "collectLog", "com.selroria.libbbs.ui.activity.TopicDetailActivity",
						"java.lang.String", "function", "", "void"),
				391);
	}
	/**
	 * Each call wraps the static join point with this instance and the function label, then hands
	 * both to BbsLogAspect.onSortChanged.
	 */
	private void collectLog(String function) {
		// 记录操作日志
		JoinPoint collectLogJoinPoint = Factory.makeJP(
				TopicDetailActivity.collectLogJoinPoint, this, this, function);
		BbsLogAspect.getInstance().onSortChanged(collectLogJoinPoint,
				function);
	}
}
