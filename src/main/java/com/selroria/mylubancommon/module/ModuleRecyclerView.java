/*
 * Shows a four-column grid of the modules whose shown flag is set, taken from the main or
 * secondary list chosen by the moduleType XML attribute, followed by one extra entry with id "-1".
 * Tapping the "-1" entry opens AllModuleActivity and logs the action. Tapping any other module
 * opens it according to its type and clears its sync flag. setupAdapter must run first, because
 * refreshModules rebuilds the list only when an adapter already exists.
 */
package com.selroria.mylubancommon.module;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.chad.library.a.a.c_2;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.database.Module;
import com.selroria.mylubancommon.events.BIMJumpEvent;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.myluban.useroplog.HomePageLogAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ModuleRecyclerView extends RecyclerView {

    private ModuleAdapter adapter;
    /**
     * Read from the moduleType attribute, defaulting to 1. Values other than 1 and 2 give an empty
     * grid with no extra entry, since buildModuleList handles only those two.
     */
    private int moduleType;
    /**
     * Kept so the click handler can cast it to Activity when starting AllModuleActivity. The view
     * must therefore be inflated with an Activity context, or that cast fails.
     */
    private Context context;

    public ModuleRecyclerView(Context context) {
        this(context, null);
    }

    public ModuleRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModuleRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ModuleRecyclerView);
        moduleType = typedArray.getInt(R.styleable.ModuleRecyclerView_moduleType, 1);
        typedArray.recycle();
    }

    /**
     * Until this runs, adapter is null and refreshModules does nothing.
     */
    public void setupAdapter() {
        setLayoutManager(new GridLayoutManager(context, 4));
        adapter = new ModuleAdapter(R.layout.module_recycle_item, buildModuleList());
        setAdapter(adapter);
        adapter.a(new com.chad.library.a.a.d.a_2() {
            @Override
            public void a(c_2 adapter, View view, int position) {
                // Inside this handler, adapter is the callback parameter. The field is reached
                // through ModuleRecyclerView.this below.
                Module item = (Module) adapter.c(position);
                if (item.getModuleId().equals("-1")) {
                    AllModuleActivity.start((Activity) context, moduleType);
                    collectLog(ProjectLogService.FunctionModule.MORE_MODULE.getLabel(), ProjectLogService.OperationType.MORE.getLabel());
                } else {
                    // Type 1 opens through ModuleManager and type 2 is posted as a
                    // BIMJumpEvent. Any other type opens nothing but still clears the sync flag
                    // below.
                    if (item.getType() == 1) {
                        ModuleManager.getInstance().openModule(item);
                    } else if (item.getType() == 2) {
                        EventBus.getDefault().post(new BIMJumpEvent(item));
                    }
                    if (item.getSyncFlag()) {
                        item.setSyncFlag(false);
                        // Only the tapped cell is rebound. This hides its new badge, because
                        // ModuleAdapter shows that badge only while the sync flag is set and the
                        // adapter is not editable.
                        ModuleRecyclerView.this.adapter.notifyItemChanged(position);
                    }
                }
            }
        });
    }

    public void refreshModules() {
        if (adapter != null) {
            // Each call builds a new list from ModuleManager, including a fresh extra entry whose
            // isNew value is computed again.
            adapter.a(buildModuleList());
        }
    }

    private List<Module> buildModuleList() {
        // The shown modules keep the order of ModuleManager's list, and the extra entry is always
        // added last.
        List<Module> sections = new ArrayList<>();
        if (moduleType == 1) {
            // Becomes true when any unpinned, visible-flagged module left out of the grid has its
            // sync flag set; one such module among ten is enough. It is passed to the "more" entry
            // so that entry can carry the mark.
            boolean isNew = false;
            List<Module> modules = ModuleManager.getInstance().getMainModules();
            for (Module section : modules) {
                // Same filter as the edit screen: only unpinned, visible-flagged modules with
                // shown set are shown.
                if (!section.getPinned() && section.getVisible()) {
                    if (section.getShown()) {
                        sections.add(ModuleManager.getInstance().copyModule(section));
                    } else {
                        if (!isNew && section.getSyncFlag()) {
                            isNew = true;
                        }
                    }
                }
            }
            //点击更多
            sections.add(new Module(null, SessionManager.getInstance().currentEnterpriseId, "-1", 1, "更多", "", isNew, true, true, false, 0, false));
        } else if (moduleType == 2) {
            // Same as the main branch, but reads the secondary list and gives the extra entry type
            // 2.
            boolean isNew = false;
            List<Module> modules = ModuleManager.getInstance().getSecondaryModules();
            for (Module section : modules) {
                if (!section.getPinned() && section.getVisible()) {
                    if (section.getShown()) {
                        sections.add(ModuleManager.getInstance().copyModule(section));
                    } else {
                        if (!isNew && section.getSyncFlag()) {
                            isNew = true;
                        }
                    }
                }
            }
            //点击更多
            sections.add(new Module(null, SessionManager.getInstance().currentEnterpriseId, "-1", 2, "更多", "", isNew, true, true, false, 0, false));
        }
        return sections;
    }

    private void collectLog(String functionGroup, String function) {
        JoinPoint joinPoint = Factory.makeJP(collectLogPoint, this, this, functionGroup, function);
        // Same logging path as the edit screen, but sent to logModuleList.
        HomePageLogAspect.getInstance().logModuleList(joinPoint, functionGroup, function);
    }
    /**
     * Declared after collectLog but assigned by the static block when the class loads, so it is
     * set before any click can log.
     */
    private static JoinPoint.StaticPart collectLogPoint = null;
    private static void initJoinPoints() {
        Factory factory = new Factory("ModuleRecyclerView.java", ModuleRecyclerView.class);
        // Describes collectLog of this class, with its two String parameters and void return, for
        // use in each join point.
        collectLogPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.mylubancommon.module.ModuleRecyclerView", "java.lang.String:java.lang.String", "functionGroup:function", "", "void"), 125);
    }
    static {
        initJoinPoints();
    }
}
