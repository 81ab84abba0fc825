/*
 * Routes a launch of the app to the right screen based on an integer startup type in the launching
 * intent: 1 for a push message carrying a "msg_info" bundle, 2 for a web link carrying a
 * SearchExtra, anything else for a plain launch. For types 1 and 2, a session with no login
 * parameter forwards the extras to WelcomeActivity in a fresh task. Otherwise the app's task is
 * brought forward, and handleStartupType compares the message's receiver or enterprise id with the
 * current account and enterprise. A mismatch ends in a dialog that either switches enterprise
 * through EnterpriseSwitcher, which runs a ChangeEnterpriseJob and waits for its event on a
 * private EventBus, or logs out through AccountLogoutHandler, which runs a logout job and opens
 * LoginActivity when the default bus replies. Every dialog is built on the activity on top of
 * AppContext's activity stack, not on this activity.
 */
package com.selroria.myluban.login;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.selroria.bimview4phone.logaspectj.CollaborationLogGroup;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseEvent;
import com.selroria.lbcommon.business.enterprise.ChangeEnterpriseJob;
import com.selroria.lbcommon.business.login.AccountSetEvent;
import com.selroria.lbcommon.business.login.AccountSetLogoutJob;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libmodulebridge.events.NotifiCoInfoEvent;
import com.selroria.libmodulebridge.module.service.IBimService;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.myluban.R;
import com.selroria.myluban.common.SearchExtra;
import com.selroria.myluban.home.HomeActivity;
import com.selroria.mylubancommon.events.CollaborationEntity;
import com.selroria.mylubancommon.ui.activity.LubanActivity;
import com.selroria.mylubancommon.util.AppPrefs;
import com.path.android.jobqueue.TagConstraint;

import java.util.List;

import de.greenrobot.event.EventBus;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 启动页，根据是点击icon启动、还是消息推送、是还是Web启动，自动跳转
 */
public class StartupActivity extends Activity {
  /**
   * Static part describing the execution of collectLog, set once by the static initializer;
   * collectLog pairs it with this instance to build a full join point.
   */
  private static JoinPoint.StaticPart collectLogJoinPoint;

  /**
   * Read from "startup_type" with 0 as the default, so an intent without the extra takes the
   * plain-launch path, like any value other than 1 or 2.
   */
  private int startupType;
  /**
   * Web-link target from "key_web_param"; type 2 handling and the membership dialog read its
   * extraId and extraName, and AccountLogoutHandler forwards it to LoginActivity.
   */
  private SearchExtra webParam;
  /**
   * Set only on the type 1 and type 2 paths, from whether SessionManager holds a login parameter;
   * a plain launch leaves it false, and finishAndMinimize reads it.
   */
  private boolean isLoggedIn;

  static {
    // Runs once when the class loads, so collectLogJoinPoint is ready before any instance can call
    // collectLog.
    initJoinPoints();
  }

  private static void initJoinPoints() {
    Factory jointPointFactory = new Factory("StartupActivity.java", StartupActivity.class);
    collectLogJoinPoint = jointPointFactory.makeSJP("method-execution", jointPointFactory.makeMethodSig("2", "collectLog", "com.selroria.myluban.login.StartupActivity", "", "", "", "void"), 567);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Portrait is requested before any routing, so a dialog raised during routing does not go
    // through an orientation change first.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    Intent intent = getIntent();
    startupType = intent.getIntExtra("startup_type", 0);
    webParam = (SearchExtra) intent.getSerializableExtra("key_web_param");

    if (startupType == 1) {
      isLoggedIn = SessionManager.getInstance().getLoginParam() != null;
      Bundle bundle = intent.getBundleExtra("msg_info");
      // The push path reads "pushtype" from the "msg_info" bundle at once, so a type 1 intent must
      // carry that bundle.
      int pushtype = bundle.getInt("pushtype");
      if (isLoggedIn) {
        // Only pushtype 1 is recorded through collectLog; other push types open the same way
        // without a log entry.
        if (pushtype == 1) {
          collectLog();
        }
        // The app's existing task is raised before handleStartupType runs, because its dialogs
        // attach to the top activity of AppContext's stack, which must be visible.
        bringAppTaskToFront();
        handleStartupType(1, intent);
      } else {
        // With no login parameter, WelcomeActivity becomes the root of a fresh task, clearing the
        // old one; it receives the push bundle and push_startup_flag set to true.
        Intent welcomeIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        welcomeIntent.putExtra("msg_info", intent.getBundleExtra("msg_info"));
        welcomeIntent.putExtra("push_startup_flag", true);
        startActivity(welcomeIntent);
      }
      // Finishes at once even if handleStartupType left a dialog open; that dialog belongs to
      // another activity, but its callbacks still call this instance's getResources, finish and
      // helper methods.
      finish();
    } else if (startupType == 2) {
      if (SessionManager.getInstance().getLoginParam() == null) {
        isLoggedIn = false;
      } else {
        isLoggedIn = true;
      }
      if (isLoggedIn) {
        bringAppTaskToFront();
        handleStartupType(2, intent);
      } else {
        // Same fresh-task hand-off as the push case, but it passes startup_type and key_web_param
        // onward instead of a message bundle.
        Intent welcomeIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        welcomeIntent.putExtra("startup_type", startupType);
        welcomeIntent.putExtra("key_web_param", webParam);
        startActivity(welcomeIntent);
      }
      finish();
    } else if (!isTaskRoot()) { // Android launched another instance of the root activity into an existing task so just quietly finish and go away, dropping the user back into the activity at the top of the stack (ie: the last state of this task)
      String action = intent.getAction();
      // A repeated launcher tap (MAIN action plus LAUNCHER category) into a task that already has
      // a root only finishes, leaving the task's current screen in place; any other intent opens
      // WelcomeActivity on top.
      if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
        finish();
        return;
      } else
        startActivity(new Intent(this, WelcomeActivity.class));
    } else
      startActivity(new Intent(this, WelcomeActivity.class));
    // Reached both by a non-root launch with another intent and by a task-root launch; the early
    // return above skips it for the launcher-tap case.
    finish();
  }

  /**
   * 用于将app任务栈带到最前
   */
  private void bringAppTaskToFront() {
    ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    // Asks for up to 100 tasks and moves the first whose top activity belongs to this package,
    // with no move flags; if none matches, nothing is raised.
    List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(100);
    for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
      if (runningTaskInfo.topActivity.getPackageName().equals(getPackageName())) {
        am.moveTaskToFront(runningTaskInfo.id, 0);
        break;
      }
    }
  }

  /*
  * 根据不同的启动类型进行操作
  * */
  private void handleStartupType(int startupType, Intent intent) {
    // Checks run in this order: receiver name against the last user's name, then enterprise id
    // against the current one, then plain opening. Names are compared without case, so a receiver
    // of "ADMIN" matches a last user of "admin" and skips the account dialog.
    if (startupType == 1) {
      Bundle bundle = intent.getBundleExtra("msg_info");//消息内容
      if (bundle != null && bundle.getString("receiver_name") != null && !bundle.getString("receiver_name").equalsIgnoreCase(AppPrefs.getLastUserInfo().getUserName())) {
        showChangeAccountDialog(bundle, true);
      } else {
        // The enterprise id arrives as a string and is parsed on each use. For example, "42"
        // against a current id of 7 counts as a mismatch and leads to the membership scan below.
        if (bundle != null && bundle.get("enterprise_id") != null && SessionManager.getInstance().getCurrentEnterpriseId() != Integer.parseInt(bundle.getString("enterprise_id"))) {
          boolean isContainEnterprise = false;
          // Scans the whole company list without stopping early. The receiver test repeats the
          // outer condition, which already holds in this branch, so in practice only the id
          // decides the flag.
          for (LoginEvent.CompanyInfo item : SessionManager.getInstance().getCompanyList()) {
            if (item.enterpriseId == Integer.parseInt(bundle.getString("enterprise_id")) && (bundle.getString("receiver_name") == null || bundle.getString("receiver_name").equalsIgnoreCase(AppPrefs.getLastUserInfo().getUserName()))) {
              isContainEnterprise = true;
            }
          }
          // If the account belongs to the target enterprise, the user is offered a switch. If not,
          // the account dialog is shown with isNotSameAccount false, and its text names the
          // message's "en_name".
          if (isContainEnterprise) {//切换企业
            EnterpriseSwitcher enterpriseSwitcher = new EnterpriseSwitcher(Integer.parseInt(bundle.getString("enterprise_id")), startupType, bundle, null, false);
            enterpriseSwitcher.showSwitchEnterpriseDialog();
          } else {
            showChangeAccountDialog(bundle, false);
          }
        } else {//不切换企业
          // The target is the message's enterprise id when present, otherwise the current one.
          // Either way it equals the current enterprise here, so only the editing check stands
          // between the user and HomeActivity.
          int targetEnterpriseId = bundle != null && bundle.getString("enterprise_id") != null ? Integer.parseInt(bundle.getString("enterprise_id")) : SessionManager.getInstance().getCurrentEnterpriseId();
          new EnterpriseSwitcher(targetEnterpriseId, startupType, bundle, null, false).checkEditingAndSwitch();
        }
      }
    } else if (startupType == 2) {
      // Type 2 starts with a membership test: SessionManager has no company for webParam.extraId.
      // While an edit is open, choosing to switch account needs a second confirmation before
      // logging out.
      if (SessionManager.getInstance().getCompanyById(webParam.extraId) == null) {
        LubanActivity currentActivity = (LubanActivity) AppContext.getActivityStack().getCurrentActivity();
        if (currentActivity.isEdit || isBimEditing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity());
          AlertDialog alertDialog = builder.setTitle(getResources().getString(R.string.prompt_title)).setMessage(String.format("当前账号不是“%s”的成员！", webParam.extraName)).setPositiveButton("切换账号", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity()).setTitle(getResources().getString(R.string.prompt_title)).setMessage("当前正在进行编辑，是否放弃已编辑的数据？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Every path that discards edits runs this pair of refreshes on the
                  // current activity before acting.
                  refreshPreviewPdf();
                  refreshCollaborationDetail();
                  // Logs out with no message bundle. startupType here is this activity's field,
                  // which is 2 on this path, so the handler forwards webParam rather than
                  // msg_info.
                  new AccountLogoutHandler(null, false, startupType).logoutAccount();
                }
              }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
            }
          }).setNegativeButton("取消查看", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Choosing "取消查看" leaves the session as is, finishes this activity and, for a
              // logged-in user, sends the task to the background.
              finishAndMinimize(StartupActivity.this);
            }
          }).create();
          // Neither an outside touch nor back dismisses this dialog, so the user must pick one of
          // its two buttons.
          alertDialog.setCanceledOnTouchOutside(false);
          alertDialog.setCancelable(false);
          alertDialog.show();
        } else {
          showEnterpriseMismatchDialog();
        }
      } else {
        // A known but inactive enterprise gets a switch dialog; the current enterprise goes
        // straight to HomeActivity once editing is checked. The four-argument constructor leaves
        // isForced false.
        if (SessionManager.getInstance().getCurrentEnterpriseId() != webParam.extraId) {
          EnterpriseSwitcher enterpriseSwitcher = new EnterpriseSwitcher(webParam.extraId, startupType, null, webParam);
          enterpriseSwitcher.showSwitchEnterpriseDialog();
        } else {
          EnterpriseSwitcher enterpriseSwitcher = new EnterpriseSwitcher(webParam.extraId, startupType, null, webParam);
          enterpriseSwitcher.checkEditingAndSwitch();
        }
      }
    }
  }

  /**
   * Holds one switch request: the target enterprise and the launch payload that HomeActivity
   * should receive. Only showSwitchEnterpriseDialog registers the instance on its own bus, so
   * checkEditingAndSwitch never receives ChangeEnterpriseEvent.
   */
  public class EnterpriseSwitcher {

    private int enterpriseId;
    private Bundle msgInfo;
    private SearchExtra webParam;
    private int startupType;
    /**
     * A bus private to this instance; switchEnterprise hands it to the job, so
     * ChangeEnterpriseEvent delivery stays within this switcher.
     */
    private EventBus eventBus;
    private boolean isForced;

    public EnterpriseSwitcher(int enterpriseId, int startupType, Bundle msgInfo, SearchExtra webParam) {
      this.enterpriseId = enterpriseId;
      this.startupType = startupType;
      this.msgInfo = msgInfo;
      this.webParam = webParam;
      this.eventBus = EventBus.builder().build();
    }

    public EnterpriseSwitcher(int enterpriseId, int startupType, Bundle msgInfo, SearchExtra webParam, boolean isForced) {
      this.enterpriseId = enterpriseId;
      this.startupType = startupType;
      this.msgInfo = msgInfo;
      this.webParam = webParam;
      this.isForced = isForced;
      this.eventBus = EventBus.builder().build();
    }

    public void showSwitchEnterpriseDialog() {
      eventBus.register(this);
      // The name stays empty for startup types other than 1 and 2; type 1 reads "en_name" from the
      // message, and type 2 reads extraName from the web parameter.
      String enterpriseName = "";
      if (startupType == 1) {
        enterpriseName = msgInfo.getString("en_name");
      } else if (startupType == 2) {
        enterpriseName = webParam.extraName;
      }
      LubanActivity currentActivity = (LubanActivity) AppContext.getActivityStack().getCurrentActivity();
      // While an edit is open, switching takes two confirmations. The first dialog cannot be
      // cancelled with back; cancelling the second by touch or button leaves the enterprise
      // unchanged.
      if (currentActivity.isEdit || isBimEditing()) {
        new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity())
            .setCancelable(false)
            .setTitle(getResources().getString(R.string.prompt_title))
            .setMessage(String.format("当前登录的企业不是\"%s\"，是否切换？", enterpriseName))
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // EnterpriseSwitcher declares no finish method, so this call finishes the
                // enclosing StartupActivity.
                finish();
              }
            })
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity())
                    .setTitle(getResources().getString(R.string.prompt_title))
                    .setMessage("当前正在进行编辑，是否放弃已编辑的数据？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        refreshPreviewPdf();
                        refreshCollaborationDetail();
                        switchEnterprise();
                      }
                    }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
              }
            }).show();
      } else {
        new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity())
            .setCancelable(false)
            .setTitle(getResources().getString(R.string.prompt_title))
            .setMessage(String.format("当前登录的企业不是\"%s\"，是否切换？", enterpriseName))
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            })
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switchEnterprise();
              }
            }).show();
      }
    }

    private void switchEnterprise() {
      // The job is queued with this instance's bus before the busy indicator appears. Cancelling
      // the indicator unregisters the switcher and cancels every job with the job's tag, unless
      // the job is already cancelled.
      final ChangeEnterpriseJob job = new ChangeEnterpriseJob(enterpriseId);
      job.setEventBus(eventBus);
      AppContext.getJobManager().addJobInBackground(job);
      ((LbBaseActivity) AppContext.getActivityStack().getCurrentActivity()).showBusyIndicator("正在切换", new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          if (!job.isCancelled()) {
            eventBus.unregister(EnterpriseSwitcher.this);
            AppContext.getJobManager().cancelJobsInBackground(null, TagConstraint.ALL, job.getTag());
          }
        }
      });
    }

    /**
     * Delivered on the main thread from the private bus. On success the switcher unregisters and
     * rebuilds the task around HomeActivity; on failure it stays registered and only shows errMsg
     * in a toast.
     */
    public void onEventMainThread(ChangeEnterpriseEvent event) {
      ((LbBaseActivity) AppContext.getActivityStack().getCurrentActivity()).dismissBusyIndicator();
      if (event.isSucc) {
        eventBus.unregister(this);
        openHome(true);
      } else {
        Toast.makeText(AppContext.getActivityStack().getCurrentActivity(), event.errMsg, Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Called directly by the outer class for requests that need no enterprise change; an open edit
     * must be discarded before HomeActivity opens.
     */
    private void checkEditingAndSwitch() {
      LubanActivity currentActivity = (LubanActivity) AppContext.getActivityStack().getCurrentActivity();
      if (currentActivity.isEdit || isBimEditing()) {
        confirmDiscardEdits();
      } else
        openHome(false);
    }

    /**
     * With forceRefresh true, HomeActivity becomes the root of a new, cleared task and the current
     * top activity is finished through the stack. With false, CLEAR_TOP returns to an existing
     * HomeActivity and drops the activities above it.
     */
    private void openHome(boolean forceRefresh) {
      Intent intent = new Intent(AppContext.getActivityStack().getCurrentActivity(), HomeActivity.class);
      intent.putExtra("startup_type", startupType);
      if (forceRefresh) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //影响onNewIntent是否回调
        intent.putExtra("msg_info", msgInfo);
        intent.putExtra("key_web_param", webParam);
        AppContext.getActivityStack().getCurrentActivity().startActivity(intent);
        AppContext.getActivityStack().finishCurrentActivity();
      } else {
        // setFlags replaces every flag on the intent, unlike the addFlags calls in the other
        // branch.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//影响onNewIntent是否回调
        intent.putExtra("msg_info", msgInfo);
        intent.putExtra("key_web_param", webParam);
        AppContext.getActivityStack().getCurrentActivity().startActivity(intent);
      }
    }

    /**
     * Confirming refreshes the BIM views and opens home without a task reset; cancelling leaves
     * the current screen and its edits in place.
     */
    private void confirmDiscardEdits() {
      new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity()).setTitle(getResources().getString(R.string.prompt_title)).setMessage("当前正在进行编辑，是否放弃已编辑的数据？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          refreshPreviewPdf();
          refreshCollaborationDetail();
          openHome(false);
        }
      }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
    }
  }

  private void refreshPreviewPdf() {
    // Passes the top activity, not this one, to the BIM service; if ServiceLocator supplies no
    // service, nothing is refreshed.
    Activity activity = AppContext.getActivityStack().getCurrentActivity();
    IBimService bimService = ServiceLocator.getBimService();
    if (bimService != null)
      bimService.refreshPreviewPdf(activity);
  }

  private void refreshCollaborationDetail() {
    IBimService bimService = ServiceLocator.getBimService();
    if (bimService != null) {
      bimService.refreshCollaborationDetail(AppContext.getActivityStack().getCurrentActivity());
    }
  }

  /**
   * Without a BIM service this reports false, so only LubanActivity.isEdit decides whether an edit
   * is open.
   */
  private boolean isBimEditing() {
    IBimService bimService = ServiceLocator.getBimService();
    if (bimService != null) {
      return bimService.isEditingActivityOpen();
    }
    return false;
  }

  /**
   * Logs out and then opens LoginActivity carrying the launch payload; unlike EnterpriseSwitcher,
   * it waits for its reply on the default EventBus.
   */
  public class AccountLogoutHandler {

    private Bundle msgInfo;
    private boolean forceRelogin;
    private int startupType;

    public AccountLogoutHandler(Bundle msgInfo, boolean forceRelogin, int startupType) {
      this.msgInfo = msgInfo;
      this.forceRelogin = forceRelogin;
      this.startupType = startupType;
    }

    public void logoutAccount() {
      // Registration comes before the job is queued, so a quick LogoutRes still finds this
      // handler.
      EventBus.getDefault().register(this);
      AccountSetEvent.LogoutArg arg = new AccountSetEvent.LogoutArg();
      final AccountSetLogoutJob job = new AccountSetLogoutJob(arg);
      AppContext.getJobManager().addJobInBackground(job);//退出登录
      ((LbBaseActivity) AppContext.getActivityStack().getCurrentActivity()).showBusyIndicator("正在切换", new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          if (!job.isCancelled()) {
            EventBus.getDefault().unregister(AccountLogoutHandler.this);
            AppContext.getJobManager().cancelJobsInBackground(null, TagConstraint.ALL, job.getTag());
          }
        }
      });
    }

    /**
     * After the busy indicator closes and the handler unregisters, type 1 marks NO_target_id false
     * in the message bundle before passing it on. Type 2 forwards the enclosing activity's
     * webParam, since the handler has no web field.
     */
    public void onEventMainThread(AccountSetEvent.LogoutRes res) {
      ((LbBaseActivity) AppContext.getActivityStack().getCurrentActivity()).dismissBusyIndicator();
      EventBus.getDefault().unregister(this);
      Intent intent = new Intent(AppContext.getActivityStack().getCurrentActivity(), LoginActivity.class);
      if (startupType == 1) {
        msgInfo.putBoolean("NO_target_id", false);
        intent.putExtra("msg_info", msgInfo);
      } else if (startupType == 2) {
        intent.putExtra("key_web_param", webParam);
      }
      // The flag is inverted on the way out: forceRelogin true sends 0 and false sends 1. A
      // receiver mismatch therefore reaches LoginActivity with isForceRelogin 0.
      intent.putExtra("isForceRelogin", forceRelogin ? 0 : 1);
      AppContext.getActivityStack().getCurrentActivity().startActivity(intent);
      AppContext.getActivityStack().finishCurrentActivity();
    }
  }

  /**
   * isNotSameAccount picks the message: true when the push is for another user, false when the
   * account is not in the message's enterprise. Both variants cannot be cancelled, and "取消查看" only
   * closes the dialog.
   */
  private void showChangeAccountDialog(Bundle bundle, final boolean isNotSameAccount) {
    LubanActivity currentActivity = (LubanActivity) AppContext.getActivityStack().getCurrentActivity();
    if (currentActivity.isEdit || isBimEditing()) {
      AlertDialog alertDialog = new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity()).create();
      alertDialog.setCancelable(false);
      alertDialog.setTitle(getResources().getString(R.string.prompt_title));
      alertDialog.setMessage(isNotSameAccount ? "当前消息不属于当前用户，请切换账号查看" : String.format("当前账号不是“%s”的成员！请切换账号或重新设置服务器地址", bundle.getString("en_name")));

      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "切换账号", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

          new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity()).setTitle(getResources().getString(R.string.prompt_title)).setMessage("当前正在进行编辑，是否放弃已编辑的数据？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              refreshPreviewPdf();
              refreshCollaborationDetail();
              // The message bundle and isNotSameAccount pass through as msgInfo and forceRelogin,
              // so LoginActivity gets the push and the inverted relogin flag.
              new AccountLogoutHandler(bundle, isNotSameAccount, startupType).logoutAccount();
            }
          }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
        }
      });

      alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消查看", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });

      alertDialog.show();
    } else {
      AlertDialog alertDialog = new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity()).create();
      alertDialog.setCancelable(false);
      alertDialog.setTitle(getResources().getString(R.string.prompt_title));
      alertDialog.setMessage(isNotSameAccount ? "当前消息不属于当前用户，请切换账号查看" : String.format("当前账号不是“%s”的成员！请切换账号或重新设置服务器地址", bundle.getString("en_name")));

      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "切换账号", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          new AccountLogoutHandler(bundle, isNotSameAccount, startupType).logoutAccount();
        }
      });

      alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消查看", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });

      alertDialog.show();
    }
  }

  /**
   * The non-editing form of the type 2 membership dialog: switching account logs out at once, and
   * cancelling behaves like the editing variant's cancel.
   */
  protected void showEnterpriseMismatchDialog() {
    AlertDialog alertDialog = new AlertDialog.Builder(AppContext.getActivityStack().getCurrentActivity())
        .setTitle(getResources().getString(R.string.prompt_title))
        .setMessage(String.format("当前账号不是“%s”的成员！", webParam.extraName))
        .setPositiveButton("切换账号", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            new AccountLogoutHandler(null, false, startupType).logoutAccount();
          }
        }).setNegativeButton("取消查看", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            finishAndMinimize(StartupActivity.this);
          }
        }).create();
    alertDialog.setCanceledOnTouchOutside(false);
    alertDialog.setCancelable(false);
    alertDialog.show();
  }

  /**
   * 结束activity并且将掉程序退到后台
   *
   * @param activity 目标activity
   */
  private void finishAndMinimize(Activity activity) {
    // Only a logged-in user's task is sent to the background, through the activity now shown,
    // as this one has already finished. Otherwise the activity just finishes.
    if (isLoggedIn)
      AppContext.getActivityStack().getCurrentActivity().moveTaskToBack(true);
    // Callers pass StartupActivity.this, so this finishes the startup activity whether or not the
    // task was sent back.
    activity.finish();
  }

  /**
   * Copies the collaboration fields from a successful NotifiCoInfoRes into a BVCollaborationInfo
   * and asks the BIM service to open its detail screen. It unregisters after either outcome, so
   * each registration handles a single reply.
   */
  public void onEventMainThread(NotifiCoInfoEvent.NotifiCoInfoRes result) {
    if (result.isSucc) {
      CollaborationEntity.BVCollaborationInfo bvCollaborationInfo = new CollaborationEntity.BVCollaborationInfo();
      bvCollaborationInfo.coid = result.coid;
      bvCollaborationInfo.isCollaborator = result.coInfo.isCollaborator;
      bvCollaborationInfo.url = result.coInfo.url;
      bvCollaborationInfo.isSign = result.coInfo.isSign;
      bvCollaborationInfo.status = result.coInfo.status;
      bvCollaborationInfo.name = result.coInfo.name;
      IBimService bimService = ServiceLocator.getBimService();
      if (bimService != null) {
        bimService.openCollaborationDetailForResult(bvCollaborationInfo);
      }
    } else {
      Toast.makeText(AppContext.getActivityStack().getCurrentActivity(), "获取推送消息失败", Toast.LENGTH_LONG).show();
    }
    EventBus.getDefault().unregister(this);
  }

  /**
   * 推送打点
   */
  private void collectLog() {
    // Builds the full join point from the static part, with this instance as both caller and
    // target, and hands it to the push logger.
    JoinPoint jointPoint = Factory.makeJP(collectLogJoinPoint, this, this);
    CollaborationLogGroup.getInstance().logPush(jointPoint);
  }
}
