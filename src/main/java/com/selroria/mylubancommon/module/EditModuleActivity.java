/*
 * Runs a screen for editing which modules appear on a page. loadModules takes the unpinned,
 * visible-flagged modules of the main list (type 1) or the secondary list (type 2) and places
 * copies in two four-column grids, split by each module's shown flag. It also saves a separate
 * snapshot of the top grid's starting contents in recommendModules. Tapping an item moves it to
 * the other grid and flips its shown flag, and the top grid also has an ItemTouchHelper attached.
 * The finish button renumbers both grids, saves them through ModuleManager, logs the sort and
 * returns RESULT_OK, while back and the top bar's first button go through confirmExit, which
 * compares the top grid with the snapshot.
 */
package com.selroria.mylubancommon.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.a.a.c_2;
import com.selroria.lbcommon.ui.view.TopBar;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.database.Module;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import com.selroria.myluban.useroplog.HomePageLogAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick and order the modules on a page. The top grid holds modules whose shown
 * flag is true and the bottom grid holds the rest. At most 7 may sit in the top grid.
 */
public class EditModuleActivity extends MyLubanBaseActivity {

    private TopBar topBar;
    private TextView finishButton;

    private RecyclerView showRecyclerView;
    private ModuleAdapter showAdapter;
    private RecyclerView moreRecyclerView;
    private ModuleAdapter moreAdapter;

    /**
     * Filled only in loadModules, through a second copyModule call for each module that starts in
     * the top grid, in that grid's starting order. isModified reads it as the baseline.
     */
    private List<Module> recommendModules = new ArrayList<>();
    /**
     * A value of 1 selects the main module list and 2 the secondary list. Any other value leaves
     * both grids empty, because loadModules handles only those two.
     */
    private int moduleType;

    /**
     * Uses request code 1, so the caller receives RESULT_OK only when finish was tapped. Exits
     * through confirmExit set no result. The zero animation ids turn off the opening transition.
     */
    public static void start(Activity context, int moduleType) {
        Intent intent = new Intent(context, EditModuleActivity.class);
        intent.putExtra("EditModuleActivity.moduleType", moduleType);
        context.startActivityForResult(intent, 1);
        context.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                confirmExit();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void bindView() {
        super.bindView();

        setContentView(R.layout.activity_edit_module);

        // Falls back to 1, the main list, when the extra is missing. loadModules reads moduleType,
        // so this line must run before it.
        moduleType = getIntent().getIntExtra("EditModuleActivity.moduleType", 1);

        topBar = getViewById(R.id.topbar_edit_module);
        finishButton = getViewById(R.id.tv_module_finish);

        loadModules();
    }

    @Override
    protected void initView() {
        super.initView();
        topBar.init(R.drawable.topbar_back_selector, -1, -1, "快捷编辑", R.drawable.topbar_bg2);
        topBar.setOnFirstBtnClickListener(new TopBar.OnFirstBtnClickListener() {
            @Override
            public void onClick() {
                confirmExit();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order numbers are 1-based and continuous across both grids. For example, with 3
                // modules on top and 4 below, the top gets 1 to 3 and the bottom 4 to 7, so the
                // saved order keeps every top module ahead.
                for (int i = 0; i < showAdapter.g().size(); ++i) {
                    showAdapter.g().get(i).setOrder(i + 1);
                }
                for (int i = 0; i < moreAdapter.g().size(); ++i) {
                    moreAdapter.g().get(i).setOrder(i + 1 + showAdapter.g().size());
                }
                // Top-grid modules go first in the saved list, matching the order numbers just
                // assigned.
                List<Module> modules = new ArrayList<>();
                modules.addAll(showAdapter.g());
                modules.addAll(moreAdapter.g());
                ModuleManager.getInstance().saveModules(modules, true, moduleType);

                collectLog(ProjectLogService.FunctionModule.MORE_MODULE.getLabel(), ProjectLogService.OperationType.MODULE_SORT.getLabel());

                // Tells the starting activity that modules were saved. confirmExit finishes
                // without setting a result.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void loadModules() {
        showRecyclerView = getViewById(R.id.rv_edit_show_module);
        moreRecyclerView = getViewById(R.id.rv_edit_more_module);

        List<Module> showModules = new ArrayList<>();
        List<Module> moreModules = new ArrayList<>();
        // Both branches run the same split and differ only in which ModuleManager list they read.
        if (moduleType == 1) {
            List<Module> modules = ModuleManager.getInstance().getMainModules();
            for (Module module : modules) {
                // Pinned modules and modules without the visible flag never appear here and are not
                // passed to saveModules.
                if (!module.getPinned() && module.getVisible()) {
                    if (module.getShown()) {
                        showModules.add(ModuleManager.getInstance().copyModule(module));
                        // The snapshot gets its own copyModule result, kept in the same order as
                        // the top grid, so isModified can compare position by position.
                        recommendModules.add(ModuleManager.getInstance().copyModule(module));
                    } else {
                        moreModules.add(ModuleManager.getInstance().copyModule(module));
                    }
                }
            }
        } else if (moduleType == 2) {
            List<Module> modules = ModuleManager.getInstance().getSecondaryModules();
            for (Module module : modules) {
                if (!module.getPinned() && module.getVisible()) {
                    if (module.getShown()) {
                        showModules.add(ModuleManager.getInstance().copyModule(module));
                        recommendModules.add(ModuleManager.getInstance().copyModule(module));
                    } else {
                        moreModules.add(ModuleManager.getInstance().copyModule(module));
                    }
                }
            }
        }

        showRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        showAdapter = new ModuleAdapter(R.layout.module_recycle_item, showModules, true);
        showRecyclerView.setAdapter(showAdapter);
        // Tapping a top item removes it at its position, clears its shown flag and appends it to
        // the bottom grid. No limit applies in this direction.
        showAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                if (position >= 0 && position <= adapter.g().size()) {
                    Module item = (Module) adapter.c(position);
                    showAdapter.b(position);
                    item.setShown(false);
                    moreAdapter.a(item);
                }
            }
        });
        // The callback is built around showAdapter and its ItemTouchHelper is attached only to the
        // top grid, so the bottom grid has no helper.
        com.chad.library.a.a.b.a_2 callback = new com.chad.library.a.a.b.a_2(showAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(showRecyclerView);
        showAdapter.a(helper);
        // The two-argument a override tints the source cell with the pressed colour, b sets it
        // back to white, and the four-argument a does nothing.
        showAdapter.a(new com.chad.library.a.a.d.b() {
            @Override
            public void a(RecyclerView.ViewHolder source, int from) {
                RecyclerView.ViewHolder holder1 = (RecyclerView.ViewHolder) source;
                holder1.itemView.setBackgroundColor(getResources().getColor(R.color.common_list_pressed_color));
            }

            @Override
            public void a(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {

            }

            @Override
            public void b(RecyclerView.ViewHolder source, int from) {
                RecyclerView.ViewHolder holder1 = (RecyclerView.ViewHolder) source;
                holder1.itemView.setBackgroundColor(Color.WHITE);
            }
        });

        moreRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        moreAdapter = new ModuleAdapter(R.layout.module_recycle_item, moreModules, true);
        moreRecyclerView.setAdapter(moreAdapter);
        // Moving a module up is capped. With 7 modules already on top, the tap only shows a toast
        // and the item stays below; otherwise it moves up and its shown flag is set to true.
        moreAdapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                if (position >= 0 && position <= adapter.g().size()) {
                    Module item = (Module) adapter.c(position);
                    if (showAdapter.g().size() >= 7) {
                        Toast.makeText(EditModuleActivity.this, "最多只能添加7个模块", Toast.LENGTH_SHORT).show();
                    } else {
                        moreAdapter.b(position);
                        item.setShown(true);
                        showAdapter.a(item);
                    }
                }
            }
        });
    }

    //判断编辑的框是否有修改
    private boolean isModified() {
        // Returns at the first difference found. If the sizes match and every position matches in
        // id and shown flag, it falls through and returns false.
        boolean isModify = false;
        // Order counts: the same modules in a different order are a change, as is any differing
        // module id or shown flag.
        if (recommendModules.size() != showAdapter.g().size()) {
            // For example, 4 modules at the start and 5 now, after one was added from below,
            // returns true without checking any ids.
            return true;
        } else {
            for (int i = 0; i < recommendModules.size(); ++i) {
                Module module_recommend = recommendModules.get(i);
                Module module_show = showAdapter.g().get(i);
                if (!module_recommend.getModuleId().equals(module_show.getModuleId()) ) {
                    return true;
                } else {
                    if(!module_recommend.getShown().equals(module_show.getShown())){
                        return true;
                    }
                }
            }
        }
        return isModify;
    }

    private void confirmExit() {
        // When nothing changed, the screen closes at once with no animation. When something
        // changed, a dialog appears whose positive button finishes the activity; the negative
        // button and a tap outside only dismiss the dialog.
        if(isModified()){
            new AlertDialog.Builder(this).setTitle("提示").setMessage("是否放弃编辑的内容？")
                    .setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
        }else{
            finish();
            overridePendingTransition(0, 0);
        }

    }

    /**
     * Assigned once by the static initializer when the class loads. collectLog passes it to
     * Factory.makeJP on every call.
     */
    private static JoinPoint.StaticPart collectLogPoint = null;

    private void collectLog(String functionGroup, String function) {
        // The join point records this instance and both strings. The aspect then receives the same
        // strings again as plain arguments.
        JoinPoint joinPoint = Factory.makeJP(collectLogPoint, this, this, functionGroup, function);
        HomePageLogAspect.getInstance().logEditModule(joinPoint, functionGroup, function);
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("EditModuleActivity.java", EditModuleActivity.class);
        // Describes collectLog itself: its declaring class, two String parameters named
        // functionGroup and function, and void return.
        collectLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.mylubancommon.module.EditModuleActivity", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 235);
    }
    static {
        initJoinPoints();
    }

}
