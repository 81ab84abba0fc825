/*
 * Shows a project's detail screen: a swipeable pager of project pictures with dot indicators and a
 * title, plus a module area whose entries open other screens. On start, initView reads the project
 * extras and fills fileUuids and pageTitles from the locally cached picture index. It builds pages
 * through resetPages and setupPager, then starts a job whose result event rebuilds the pages when
 * the server list differs from the cache. fileUuids, pageTitles, pageViews and dotViews are shared
 * by every page method and kept index-aligned, while currentPage tracks the focused dot. Module
 * taps arrive as BIMJumpEvent and are routed by module id, and several routes log through join
 * points built in the static initializer.
 */
package com.selroria.bimview4phone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.logaspectj.ConsumptionLogGroup;
import com.selroria.bimview4phone.logaspectj.MonitorTracker;
import com.selroria.bimview4phone.logaspectj.ToolbarLog;
import com.selroria.bimview4phone.helper.ProjPicIndex;
import com.selroria.bimview4phone.events.GetProRateInfoEvent;
import com.selroria.bimview4phone.include.IBimServiceImpl;
import com.selroria.bimview4phone.jobs.GetProjRateInfoJob;
import com.selroria.bimview4phone.ui.adapter.ProjRateInfoAdapter;
import com.selroria.bimview4phone.ui.view.NavigationPopupMenu;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.ui.previewphoto.PhotoViewPager;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.widget.MarqueeTextView;
import com.selroria.mobileui.widget.TranspCircle;
import com.selroria.mylubancommon.commondata.ProjInfo;
import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ModuleDao;
import com.selroria.mylubancommon.database.Module;
import com.selroria.mylubancommon.events.BIMJumpEvent;
import com.selroria.mylubancommon.helper.FeaturePermission;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.module.ModuleManager;
import com.selroria.mylubancommon.module.ModuleRecyclerView;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import uk.co.senab.photoview.PhotoView;

/**
 * 类描述：工程详情页面：实体模型、沙盘模型
 */
public class ProjNavigationActivity extends MyLubanBaseActivity
{
   //日志切面的连接点
   private static JoinPoint.StaticPart collectLogJoinPoint;
   private static JoinPoint.StaticPart collectLogStringJoinPoint;
   private static JoinPoint.StaticPart collectLog2JoinPoint;
   private static JoinPoint.StaticPart collectAddLogJoinPoint;

   private String projTitle, projName; //工程标题、工程名称
   /**
    * Project id read from the intent, -1 when the extra is missing; it is narrowed to int wherever
    * a ppid is passed on to other screens or the rate job.
    */
   private long projId;
   private int projType;
   private String subType, deptId, modelFileUuid, deptName;
   /**
    * Boxed so it can be copied into the ProjInfo objects below; it is 12 when the intent has no
    * proj_ducid, and only 112 shows the calendar button.
    */
   private Integer productId;

   private TopBar topBar;

   private ModuleRecyclerView functionRecyclerView;//工程功能区

   private PhotoViewPager photoPager; //工程导航界面
   private TranspCircle progressView; //透明loading

   private ImageView calendarButton; //验收跟踪按钮
   /**
    * Holds one inflated page per non-empty uuid; after resetPages, index i here matches fileUuids,
    * pageTitles and dotViews at i.
    */
   private List<View> pageViews;
   private ArrayList<View> dotViews;
   private LinearLayout dotContainer;
   private List<String> fileUuids; //文件uuid
   private List<String> pageTitles; //标题
   private ProjRateInfoAdapter rateAdapter;
   /**
    * Index of the dot currently drawn as focused; selectPage turns that dot back to normal before
    * focusing the new one, so it must stay a valid index into dotViews.
    */
   private int currentPage = 0;

   private ImageLoadingListener imageLoadingListener;
   private List<ImageLoadingListener> imageLoadingListeners = new ArrayList<>();
   private DisplayImageOptions displayOptions; //图片显示option
   private LayoutInflater layoutInflater;

   private MarqueeTextView titleView;
   private RelativeLayout navigationLayout;

   private NavigationPopupMenu popupMenu;//软菜单

   /**
    * Cached picture index string for this project; it is parsed into the first page list and later
    * compared with the server result so an unchanged list does not rebuild the pager.
    */
   private String cacheKey; //本地缓存key

   /**
    * Runs once when the class loads, so every join point descriptor exists before any collectLog,
    * collectLog2 or collectAddLog call.
    */
   static
   {
      initJoinPoints();
   }

   /**
    * Each descriptor records the method name, declaring class, parameter types and names, and
    * return type; the collect methods later pair one with the runtime arguments.
    */
   private static void initJoinPoints()
   {
      Factory factory = new Factory("ProjNavigationActivity.java", ProjNavigationActivity.class);
      collectLogJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.ProjNavigationActivity", "long:int",
                  "ppid:type", "", "void"), 676);
      collectLogStringJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.activity.ProjNavigationActivity",
                  "long:java.lang.String", "ppid:function", "", "void"), 679);
      collectLog2JoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("2", "collectLog2", "com.selroria.bimview4phone.ui.activity.ProjNavigationActivity",
                  "long:java.lang.String", "ppid:function", "", "void"), 682);
      collectAddLogJoinPoint = factory.makeSJP("method-execution",
            factory.makeMethodSig("2", "collectAddLog", "com.selroria.bimview4phone.ui.activity.ProjNavigationActivity",
                  "java.lang.String", "function", "", "void"), 685);
   }

   /**
    * The onEventMainThread handlers in this class only receive events while the activity is
    * registered with EventBus; onDestroy unregisters it.
    */
   @Override
   protected boolean shouldRegisterEventBus()
   {
      return true;
   }

   @Override
   protected void bindView()
   {
      functionRecyclerView = (ModuleRecyclerView) getViewById(R.id.rv_function);
      progressView = (TranspCircle) getViewById(R.id.transpCircleView);
      topBar = (TopBar) getViewById(R.id.topbar_navigation);
      // The lists are created here, before initView fills them from the cache, so the later clear
      // and add calls never meet a null list.
      dotViews = new ArrayList<View>();
      pageViews = new ArrayList<View>();
      pageTitles = new ArrayList<>();
      fileUuids = new ArrayList<>();

      dotContainer = getViewById(R.id.vp_mark);
      photoPager = (PhotoViewPager) getViewById(R.id.navigation_vp_photo);
      titleView = getViewById(R.id.mtv_title);
      navigationLayout = getViewById(R.id.pro_navigation);
      calendarButton = getViewById(R.id.iv_calendar);

      displayOptions = ImageLoaderHelper.createDiskOptions(R.drawable.default_myluban_gray, R.drawable.default_myluban_gray);
      layoutInflater = getLayoutInflater();
   }

   @Override
   protected void initView()
   {
      //创建软菜单
      popupMenu = new NavigationPopupMenu(this);

      //开始，获取传参
      Intent in = getIntent();
      // Strings fall back to null when absent, and id and type fall back to -1; the same keys are
      // written back when opening the graph, search and other screens.
      projName = in.getStringExtra("com.luban.ProjNavigationActivity.projname");
      projId = in.getLongExtra("com.luban.ProjNavigationActivity.id", -1);
      projType = in.getIntExtra("com.luban.ProjNavigationActivity.type", -1);
      subType = in.getStringExtra("com.luban.ProjNavigationActivity.subtype");
      projTitle = in.getStringExtra("com.luban.ProjNavigationActivity.title");
      deptId = in.getStringExtra("hey_deptid");
      modelFileUuid = in.getStringExtra("com.luban.ProjNavigationActivity..modelfileuuid");
      deptName = in.getStringExtra("proj_deptname");
      productId = in.getIntExtra("proj_ducid", 12);

      topBar.init(R.drawable.topbar_back_selector, -1, R.drawable.btn_proj_info_selector, projTitle, R.drawable.topbar_bg1);
      topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener()
      {
         @Override
         public void onClick()
         {
            finish();
         }
      });

      // The third button routes to the department info screen by path, passing the deptId read
      // above, which may be null if the extra was missing.
      topBar.setOnThirdBtnClickListener(new TopBar.OnThirdBtnClickListener()
      {
         @Override
         public void onClick()
         {
            /**
             *跳转到部门信息界面
             */
            ARouter.getInstance().build("/Main/DeptInfoActivity").withString("deptId", deptId).navigation();
         }
      });

      // Only a product id of 112 shows the calendar button; any other value, including the default
      // 12, hides it.
      calendarButton.setVisibility(productId == 112 ? View.VISIBLE : View.GONE);

      calendarButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The flag passed along is true only when projType is 2.
            FinishedQualityActivity.start(ProjNavigationActivity.this, projId, projType == 2);
         }
      });

      functionRecyclerView.setupAdapter();

      // queryPicIndex returns the stored index for this project id as a string, and parsePicList
      // turns it into file entries; loadFileList builds no pages when that list is null or empty.
      cacheKey = ProjPicIndex.queryPicIndex(String.valueOf(projId)); //加载缓存key
      List<GetProRateInfoEvent.BVProjFileInfo> cache = ProjPicIndex.parsePicList(cacheKey); //解析缓存，获取本地缓存文件列表

      //加载图片
      loadFileList(cache);
   }

   /**
    * Posted when a module is tapped and delivered on the main thread, so handleModuleClick can
    * start activities directly.
    */
   public void onEventMainThread(BIMJumpEvent event)
   {
      handleModuleClick(event.module);
   }


   @Override
   public void onResume()
   {
      super.onResume();
      // The null check covers a resume that arrives before bindView has assigned the view.
      if (functionRecyclerView != null)
      {
         functionRecyclerView.refreshModules();
      }
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus)
   {
      super.onWindowFocusChanged(hasFocus);

      // The title's maximum width is a fixed sample title of the form model name plus timestamp,
      // measured and rounded up with Math.ceil, plus the left and right padding.
      int ww = (int) Math.ceil(titleView.getPaint().measureText("实体模型 2016-05-16 14:33")) + titleView.getPaddingLeft()
            + titleView.getPaddingRight();
      titleView.setMaxWidth(ww);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.activity_proj_navigation);
   }

   public void loadProjRates()
   {
      // The job is started through startJob, and its result comes back as the ProjectTotalFileInfo
      // event handled below; projId is narrowed to int for the request.
      GetProRateInfoEvent.GetProRateInfoArg arg = new GetProRateInfoEvent.GetProRateInfoArg();
      arg.ppid = (int) projId;
      startJob(new GetProjRateInfoJob(arg));
   }

   /**
    * 描述：请求工程图片返回
    */
   public void onEventMainThread(GetProRateInfoEvent.ProjectTotalFileInfo result)
   {
      if (result.isSucc)
      {
         // The server result is serialized in the same format as the cached index; when the two
         // strings are equal, the pages already built from the cache are kept and nothing below
         // runs.
         String fileCache = ProjPicIndex.buildPicJson(result); //本地缓存模型文件
         if (!fileCache.equals(cacheKey))
         {
            //保存文件缓存到本地
            if (result.projPic_small != null || result.projPic_big != null || result.state_thumb != null || result.state_progress != null)
            {
               ProjPicIndex.savePicIndex(String.valueOf(projId), result);
            }

            // The lists are rebuilt in a fixed order: big picture, sandbox thumbnail, then
            // progress file. For example, with only projPic_big and state_progress present, index
            // 0 is the entity model title with its update time and index 1 is the progress file
            // name without extension, with their uuids at the same indices.
            fileUuids.clear();
            pageTitles.clear();

            if (result.projPic_big != null)
            {
               pageTitles.add("实体模型 " + result.projPic_big.updateTime);
               fileUuids.add(result.projPic_big.fileUuid);
            }
            if (result.state_thumb != null)
            {
               pageTitles.add("沙盘模型 " + result.state_thumb.updateTime);
               fileUuids.add(result.state_thumb.fileUuid);
            }
            if (result.state_progress != null)
            {
               String name = FileUtil.getFileNameWithoutExtension(result.state_progress.fileName);
               pageTitles.add(name);
               fileUuids.add(result.state_progress.fileUuid);
            }

            // The field itself is passed, so the field list is cleared and refilled; empty uuids
            // are dropped before any view is built.
            resetPages(pageViews);

            rateAdapter = new ProjRateInfoAdapter(pageViews);
            photoPager.setAdapter(rateAdapter);
            // A limit of 2 keeps up to two pages on each side of the current one, which covers all
            // three pages this handler can build.
            photoPager.setOffscreenPageLimit(2);
            photoPager.setCurrentItem(0);

            //加载图片
            View view = null;
            PhotoView pv;

            // Only the first page's image is requested here; the other pages load their images
            // when selectPage runs for them.
            if (pageViews.size() >= 1)
            {
               view = pageViews.get(0);
               pv = (PhotoView) view.findViewById(R.id.pv_proj_navigation_content);
               loadImage(fileUuids.get(0), pv, displayOptions);

               //标题
               titleView.setVisibility(View.VISIBLE);
               // Index 0 of pageTitles still matches page 0 because resetPages removes titles
               // together with empty uuids.
               titleView.setText(pageTitles.get(0));

               //圆点
               dotViews.get(0).setBackgroundResource(R.drawable.dot_focused);
            }

            //分页监听器
            photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {

               @Override
               public void onPageSelected(int position)
               {
                  // Selecting a page moves the focused dot, updates the title and requests that
                  // page's image.
                  selectPage(position);
               }

               @Override
               public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
               {

               }

               @Override
               public void onPageScrollStateChanged(int state)
               {
               }
            });
         }
      }
      else
      {
         // A failure already handled elsewhere shows nothing here; only an unhandled error code
         // 1005 shows a toast, using the server message when it is non-empty and the built-in text
         // otherwise.
         if (!result.isExceptionHandled)
         {
            if (result.errCode == 1005)
            {
               Toast.makeText(this, (result.errMsg != null && !result.errMsg.isEmpty()) ? result.errMsg : "无当前工程权限或工程不存在！\n详情请咨询企业管理员", Toast.LENGTH_SHORT).show();
            }
         }
         // Whatever the cause, the pager is rebuilt from the single entry "error", so one page is
         // created and loadImage is called for it; pageTitles is left as it was.
         fileUuids.clear();
         fileUuids.add("error");

         resetPages(pageViews);

         rateAdapter = new ProjRateInfoAdapter(pageViews);
         photoPager.setAdapter(rateAdapter);
         photoPager.setOffscreenPageLimit(2);
         photoPager.setCurrentItem(0);

         View view;
         PhotoView pv;
         if (pageViews.size() >= 1)
         {
            view = pageViews.get(0);
            pv = (PhotoView) view.findViewById(R.id.pv_proj_navigation_content);
            loadImage(fileUuids.get(0), pv, displayOptions);
         }
      }
   }

   /**
    * 重置pages
    */
   private void resetPages(List<View> pageViews)
   {
      //初始化页面
      pageViews.clear();
      // currentPage is reset together with the dots, so selectPage never tries to unfocus an index
      // that no longer exists.
      dotViews.clear();
      dotContainer.removeAllViews();
      currentPage = 0;

      // Empty uuids are dropped together with their titles, so uuids and titles stay aligned
      // with the pages built below.
      for (int i = fileUuids.size() - 1; i >= 0; i--)
      {
         // Walking backwards keeps the lower indices valid while removing. Example: uuids
         // ["a","","b"] and titles ["A","B","C"]; at i=1 both entries go, leaving ["a","b"] and
         // ["A","C"], so two pages and two dots are built.
         if (fileUuids.get(i).isEmpty())
         {
            fileUuids.remove(i);
            // pageTitles can be shorter than fileUuids, for example after the failure path adds a
            // uuid with no title, so the title removal is guarded.
            if (i < pageTitles.size())
            {
               pageTitles.remove(i);
            }
         }
      }

      // Each remaining uuid gets one dot and one inflated page view, in the same order, which
      // keeps the four lists aligned.
      for (int i = 0; i < fileUuids.size(); i++)
      {
         String fileUuid = fileUuids.get(i);
         if (!fileUuid.isEmpty() && !fileUuid.equals(""))
         {
            //小圆点
            View dotView = ProjPicIndex.createDotView(ProjNavigationActivity.this);
            dotContainer.addView(dotView);
            dotViews.add(dotView);

            //图片
            View view = layoutInflater.inflate(R.layout.proj_navigation_content, null);
            PhotoView pv = (PhotoView) view.findViewById(R.id.pv_proj_navigation_content);
            // Pinch zoom on each page is allowed up to 20 times the base scale.
            pv.setMaximumScale(20);
            pageViews.add(view);
         }
      }

      // With zero or one page the dot row is hidden, since there is nothing to swipe to.
      if (pageViews.size() <= 1)
      {
         dotContainer.setVisibility(View.GONE);
      }
      else
      {
         dotContainer.setVisibility(View.VISIBLE);
      }
   }

   /**
    * 加载缓存列表
    */
   private void loadFileList(List<GetProRateInfoEvent.BVProjFileInfo> projFileInfoList)
   {
      // Entries are appended to the current lists; each cached title is the file name, a space and
      // the update time.
      if (projFileInfoList != null && !projFileInfoList.isEmpty())
      {
         for (GetProRateInfoEvent.BVProjFileInfo fileInfo : projFileInfoList)
         {
            fileUuids.add(fileInfo.fileUuid);
            pageTitles.add(fileInfo.fileName + " " + fileInfo.updateTime);
         }
      }

      // The cached pages are shown first, and then the server request starts; its result event may
      // replace them.
      resetPages(pageViews);

      setupPager();

      loadProjRates();
   }

   private void setupPager()
   {
      // Both lists are checked because titles can exist while no dot was built, for example when
      // every cached uuid was empty.
      if (!pageTitles.isEmpty() && !dotViews.isEmpty())
      {
         titleView.setText(pageTitles.get(0));
         //圆点
         dotViews.get(0).setBackgroundResource(R.drawable.dot_focused);
      }

      rateAdapter = new ProjRateInfoAdapter(pageViews);
      photoPager.setAdapter(rateAdapter);
      photoPager.setOffscreenPageLimit(2);
      photoPager.setCurrentItem(0);

      if (fileUuids != null && !fileUuids.isEmpty())
      {
         PhotoView pv;
         String uuid = fileUuids.get(0);

         // The first image loads, and the title is made visible, only when page 0 exists and its
         // uuid is non-empty.
         if (!uuid.isEmpty() && pageViews.size() >= 1)
         {
            pv = (PhotoView) pageViews.get(0).findViewById(R.id.pv_proj_navigation_content);
            loadImage(uuid, pv, displayOptions);
            titleView.setVisibility(View.VISIBLE);
         }

         //分页监听器
         photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
         {

            @Override
            public void onPageSelected(int position)
            {
               selectPage(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
         });
      }
   }

   private void selectPage(int position)
   {
      // The previous dot is cleared before the new one is focused. Moving from page 0 to page 1
      // turns dot 0 normal and dot 1 focused, and currentPage becomes 1.
      dotViews.get(currentPage).setBackgroundResource(R.drawable.dot_normal);
      dotViews.get(position).setBackgroundResource(R.drawable.dot_focused);
      currentPage = position;

      //标题
      titleView.setText(position < pageTitles.size() ? pageTitles.get(position) : "");
      // The text is empty when the position has no title. The view is hidden only when a title
      // exists and is itself empty, so a position past the end of pageTitles stays visible with
      // empty text.
      titleView.setVisibility(position < pageTitles.size() && pageTitles.get(position).isEmpty() ? View.INVISIBLE : View.VISIBLE);

      View pageView = pageViews.get(position);
      PhotoView pv = (PhotoView) pageView.findViewById(R.id.pv_proj_navigation_content);

      //图片
      String uuid = fileUuids.get(position);
      // Each selection requests the image again, so returning to a page loads it once more through
      // a new listener.
      if (!uuid.isEmpty())
      {
         loadImage(uuid, pv, displayOptions);
      }
   }

   /**
    * Registers a listener with the shared ImageLoaderHelper and then displays the uuid into
    * imageView with the given options. Both failure and completion start the ripple on
    * progressView, and only completion switches the captured view to FIT_CENTER.
    */
   private void loadImage(String fileUuid, final ImageView imageView, DisplayImageOptions options)
   {
      // Each call replaces the field with a new listener, registers it and keeps it in
      // imageLoadingListeners. onDestroy removes every listener kept there.
      imageLoadingListener = new ImageLoadingListener()
      {
         @Override
         public void onLoadingStarted(String imageUri, View view)
         {
         }

         @Override
         public void onLoadingFailed(String imageUri, View view, FailReason failReason)
         {
            //图片加载失败
            progressView.startRipple();
         }

         @Override
         public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
         {
            //图片加载好了，显示加载的图
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            progressView.startRipple();
         }

         @Override
         public void onLoadingCancelled(String imageUri, View view)
         {

         }

      };

      // The listener is added before displayImage, so it is in place when loading starts.
      ImageLoaderHelper.getInstance().addListener(imageLoadingListener);
      imageLoadingListeners.add(imageLoadingListener);
      //开始加载图片
      ImageLoaderHelper.getInstance().displayImage(fileUuid, imageView, options);
   }

   @Override
   protected void onDestroy()
   {
      // All image listeners and page listeners are detached here, and the EventBus
      // registration is removed.
      super.onDestroy();

      for (ImageLoadingListener listener : imageLoadingListeners)
      {
         ImageLoaderHelper.getInstance().removeListener(listener);
      }
      imageLoadingListeners.clear();

      // Removes every page listener added by setupPager and by the result handler.
      photoPager.clearOnPageChangeListeners();

      //注销EventBus
      EventBus.getDefault().unregister(this);
   }

   /**
    * 处理模块点击跳转
    *
    * @param module
    */
   private void handleModuleClick(Module module)
   {
      // Modules are matched by their stored module id. An id matching none of these branches
      // opens nothing, but its sync flag below is still cleared.
      if (module.getModuleId().equals("8000f187a5d4f41f098c85c81d0d83d7")) //实体模型
      {
         openGraphPage();
      }
      else if (module.getModuleId().equals("7e6c8d00bb53871e96d70c6a84cc1968")) //构件搜索
      {
         openSearchPage();
      }
      else if (module.getModuleId().equals("ebac1bed506058fb4df48ac1815d10f7")) //在线协作
      {
         openCooperationPage();
      }
      else if (module.getModuleId().equals("74a5b57d666a292e461b8f04fcff3bfb")) //图档资料
      {
         openDocPage();
      }
      else if (module.getModuleId().equals("d54f5bed47213caeff7271624e0b6282")) // 现场监控
      {
         openMonitorPage();
      }
      else if (module.getModuleId().equals("42f70d88d04c7d0e18beefe7cd525daa")) // 现场消耗量
      {
         openConsumptionPage();
      }
      else if (module.getModuleId().equals("6f3564588d9507c485a2e52a2f0f9e2c")) // BIM云服务
      {
         openBimService();
      }
      else if (module.getModuleId().equals("3bf3c0a8d631d93aee55e4e47e2b2109")) // 施工节点
      {
         openNodePage();
      }
      else if (module.getModuleId().equals("70e545f963db2c42cd55dacaba2e9eea")) // 安全巡检
      {
         openPatrolPage();
      }


      // 清除该二级模块的同步标记
      if (module.getSyncFlag())
      {
         // Only a module that still carries the sync flag reaches the database and the in-memory
         // list; a module without the flag changes nothing.
         try
         {
            ModuleDao moduleDao = DaoManager.getInstance().getModuleDao();
            // The row must have type 2, the same module id, and the current enterprise id.
            // uniqueOrThrow throws when no row matches, and the catch below only logs it.
            Module oldModule = moduleDao
                  .queryBuilder()
                  .where(ModuleDao.Properties.type.eq(2),
                        ModuleDao.Properties.moduleId.eq(module.getModuleId()),
                        ModuleDao.Properties.enterpriseId.eq(SessionManager.getInstance().currentEnterpriseId)).uniqueOrThrow();
            if (oldModule != null)
            {
               oldModule.setSyncFlag(false);
               moduleDao.update(oldModule);
            }
         }
         catch (Exception e)
         {
            // Failures are logged under the tag zt and go no further, so a database error never
            // stops the tap handling.
            Logger.log("zt", e.toString());
         }

         // The in-memory list is updated separately so the flag is cleared even when the database
         // update threw. Only the first entry with type 2 and the same module id is changed.
         for (Module secondaryModule : ModuleManager.getInstance().getSecondaryModules())
         {
            if (secondaryModule.getModuleId().equals(module.getModuleId()) && secondaryModule.getType().intValue() == 2)
            {
               secondaryModule.setSyncFlag(false);
               break;
            }
         }
      }
   }

   /**
    * 跳转实体模型
    */
   private void openGraphPage()
   {
      Activity activity = AppContext.getActivityStack().getCurrentActivity();

      // Logged with type 2 before opening. The extras mirror the keys read in initView, plus a
      // flag marking entry from this screen. The current activity from the app's stack is the
      // Intent context and is cast to MyLubanBaseActivity for startGraph.
      collectLog(projId, 2);
      Intent intent = new Intent(activity, SGDGraphActivity.class);
      intent.putExtra("com.luban.ProjNavigationActivity.projname", projName);
      intent.putExtra("com.luban.ProjNavigationActivity.id", projId);
      intent.putExtra("com.luban.ProjNavigationActivity.type", projType);
      intent.putExtra("com.luban.ProjNavigationActivity.subtype", subType);
      intent.putExtra("hey_deptid", deptId);
      intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelFileUuid);
      intent.putExtra("proj_deptname", deptName);
      intent.putExtra("proj_ducid", productId);
      intent.putExtra("is_proj_navigation_enter", true);
      SGDGraphActivity.startGraph((MyLubanBaseActivity) activity, projId, intent);
   }

   /**
    * 跳转构件搜索
    */
   private void openSearchPage()
   {
      Activity activity = AppContext.getActivityStack().getCurrentActivity();
      // Logged with type 1; unlike the graph route, this intent also carries the title and is
      // started from this activity.
      collectLog(projId, 1);
      Intent intent = new Intent(activity, CompSearchActivity.class);
      intent.putExtra("com.luban.ProjNavigationActivity.projname", projName);
      intent.putExtra("com.luban.ProjNavigationActivity.id", projId);
      intent.putExtra("com.luban.ProjNavigationActivity.type", projType);
      intent.putExtra("com.luban.ProjNavigationActivity.subtype", subType);
      intent.putExtra("com.luban.ProjNavigationActivity.title", projTitle);
      intent.putExtra("hey_deptid", deptId);
      intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelFileUuid);
      intent.putExtra("proj_deptname", deptName);
      intent.putExtra("proj_ducid", productId);

      startActivity(intent);
   }

   /**
    * 跳转在线协作
    */
   private void openCooperationPage()
   {
      Activity activity = AppContext.getActivityStack().getCurrentActivity();
      // Logged with type 3; the project fields travel as one ProjInfo extra under the key
      // AllCooperationActivity defines, with projType turned into a string.
      collectLog(projId, 3);
      Intent intent = new Intent(activity, AllCooperationActivity.class);
      CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo(deptId, (int) projId, "" + projType, projName, deptName, subType, modelFileUuid);
      intent.putExtra(AllCooperationActivity.projInfoKey, projInfo);
      startActivity(intent);
   }

   /**
    * 跳转图档资料
    * 跳转到ProjDocActivity，以Type=1的类型跳转
    */
   private void openDocPage()
   {
      Activity activity = AppContext.getActivityStack().getCurrentActivity();
      Intent intent = new Intent(activity, ProjDocActivity.class);
      intent.putExtra("com.luban.ProjNavigationActivity.title", projTitle);
      intent.putExtra("com.luban.ProjNavigationActivity.id", projId);

      // Both type extras are 1, and the ProjInfo built below carries the same project fields under
      // the proj key.
      intent.putExtra("type_key_on_new_intent", 1);
      intent.putExtra("type_key", 1);
      CreateCollaborationEvent.ProjInfo proj = new CreateCollaborationEvent.ProjInfo();
      proj.ppid = (int) projId;
      proj.deptId = deptId;
      proj.deptName = deptName;
      proj.projType = "" + projType;
      proj.projName = projName;

      intent.putExtra("com.luban.ProjNavigationActivity.subtype", subType);
      intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", modelFileUuid);
      intent.putExtra("proj_ducid", productId);

      intent.putExtra("proj", proj);

      startActivity(intent);
   }

   /**
    * 现场监控
    */
   private void openMonitorPage()
   {
      Activity activity = AppContext.getActivityStack().getCurrentActivity();

      // Unlike the other logged routes, logging here happens after the monitor screen is started,
      // through collectAddLog with the monitor click label.
      ProjInfo mProInfo = new ProjInfo();
      mProInfo.ppid = (int) projId;
      mProInfo.deptId = deptId;
      mProInfo.deptName = deptName;
      mProInfo.projType = "" + projType;
      mProInfo.projName = projName;
      mProInfo.subType = subType;
      mProInfo.productId = productId;
      mProInfo.modelUuid = modelFileUuid;
      CameraMonitorActivity.start(activity, mProInfo);
      collectAddLog(ProjectLogService.OperationType.CLICK_MONITOR.getLabel());
   }

   /**
    * 打开现场消耗量
    */
   private void openConsumptionPage()
   {
      //首项打开权限判断
      if (!FeaturePermission.getInstance().checkPermission(this, "查看消耗量"))
      {
         return;
      }
      // Only project types 1, 3 and 4 go on; any other type gets a toast and is not logged. The
      // permission check runs first, so a user without it sees neither.
      if (projType != 1 && projType != 3 && projType != 4)
      {
         showToast("目前仅支持土建、钢筋、Revit专业进行消耗量录入操作");
      }
      else
      {
         collectLog2(projId, ProjectLogService.OperationType.CONSUMPTION.getLabel());
         Activity activity = AppContext.getActivityStack().getCurrentActivity();
         CreateCollaborationEvent.ProjInfo projInfo = new CreateCollaborationEvent.ProjInfo();
         projInfo.ppid = (int) projId;
         projInfo.projName = projName;
         projInfo.deptId = deptId;
         projInfo.deptName = deptName;
         projInfo.projType = "" + projType;
         projInfo.subType = subType;
         projInfo.title = projTitle;
         projInfo.modelUuid = modelFileUuid;
         projInfo.productId = productId;
         ConsumptionDataActivity.start(activity, projInfo);
      }
   }


   /**
    * 打开BIM云服务
    */
   private void openBimService()
   {
      // No log is collected for this module; the project data is handed to the BIM service
      // singleton, which opens it.
      ProjInfo mProInfo = new ProjInfo();
      mProInfo.ppid = (int) projId;
      mProInfo.deptId = deptId;
      mProInfo.deptName = deptName;
      mProInfo.projType = "" + projType;
      mProInfo.projName = projName;
      mProInfo.subType = subType;
      mProInfo.productId = productId;
      mProInfo.modelUuid = modelFileUuid;
      IBimServiceImpl.getInstance().openDrawingProject(mProInfo);
   }

   /**
    * 打开进度
    */
   private void openNodePage()
   {
      Activity activity = AppContext.getActivityStack().getCurrentActivity();
      // Only the title, id and product id are passed to the node screen.
      Intent intent = new Intent(activity, ProjNodeActivity.class);
      intent.putExtra("com.luban.ProjNavigationActivity.title", projTitle);
      intent.putExtra("com.luban.ProjNavigationActivity.id", projId);
      intent.putExtra("proj_ducid", productId);
      startActivity(intent);
   }

   /**
    * 安全巡检
    */
   private void openPatrolPage()
   {
      Activity activity = AppContext.getActivityStack().getCurrentActivity();
      // Only id, department, type and name are set; subType and modelFileUuid are not passed to
      // the patrol screen.
      CreateCollaborationEvent.ProjInfo proj = new CreateCollaborationEvent.ProjInfo();
      proj.ppid = (int) projId;
      proj.deptId = deptId;
      proj.deptName = deptName;
      proj.projType = "" + projType;
      proj.projName = projName;
      PatrolRecordActivity.start(activity, proj, 0L);
   }

   /**
    * 工程功能区日志收集
    *
    * @param ppid
    * @param type
    */
   private void collectLog(long ppid, int type)
   {
      // Builds a runtime join point from the static descriptor, with this as both this and target
      // and the arguments boxed, then hands it to the toolbar log singleton along with the raw
      // values.
      JoinPoint joinPoint = Factory.makeJP(collectLogJoinPoint, this, this, Conversions.longObject(ppid), Conversions.intObject(type));
      ToolbarLog.getInstance().logToolbarLook(joinPoint, ppid, type);
   }

   private void collectLog2(long ppid, String function)
   {
      // Same pattern as collectLog, but the second argument is an operation label, which is
      // recorded by the consumption log group.
      JoinPoint joinPoint = Factory.makeJP(collectLog2JoinPoint, this, this, Conversions.longObject(ppid), function);
      ConsumptionLogGroup.getInstance().logConsumptionOperation(joinPoint, ppid, function);
   }

   private void collectAddLog(String function)
   {
      // Only the function label is recorded here; no project id is passed.
      JoinPoint joinPoint = Factory.makeJP(collectAddLogJoinPoint, this, this, function);
      MonitorTracker.getInstance().logCollectAdd(joinPoint, function);
   }
}
