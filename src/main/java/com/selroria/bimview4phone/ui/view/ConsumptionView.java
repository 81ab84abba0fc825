/*
 * A row widget for one consumption item: it inflates its layout, shows a ConsumptionCustomItem's
 * name, unit, quantity and relation, and writes quantity edits back into that same item object as
 * the user types. setEditable switches between two modes. In read-only mode, a tap on the relation
 * row goes to the registered listener or to navigateToRelation. In edit mode, the name and unit
 * rows open a chooser, and the relation row lets the user pick how the item relates to the
 * project. Handlers read consumptionItem and projInfo, so callers set both before the user acts.
 * Relation choices are recorded through collectLog.
 */
package com.selroria.bimview4phone.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.logaspectj.ConsumptionLogGroup;
import com.selroria.bimview4phone.ui.activity.ChooseCompTypeActivity;
import com.selroria.bimview4phone.ui.activity.ChooseElementActivity;
import com.selroria.bimview4phone.ui.activity.CompLocationActivity;
import com.selroria.bimview4phone.ui.activity.CompSearchActivity;
import com.selroria.bimview4phone.ui.activity.ProjNavigationActivity;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.commondata.CompTypeBean;
import com.selroria.mylubancommon.events.Common;
import com.selroria.mylubancommon.helper.ProjectLogService;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：工料机子项view
 */

public class ConsumptionView extends LinearLayout {
    private TextView groupNameText;
    private TextView qdNameText;
    private ImageView deleteIcon;
    private LinearLayout typeLayout;
    private TextView typeText;
    private ImageView typeIcon;
    private LinearLayout unitLayout;
    private TextView unitText;
    private ImageView unitIcon;
    private EditText numEdit;
    private TextView relationText;
    private RelativeLayout relationLayout;

    /**
     * The item being shown; the quantity watcher and the relation dialog change it in place, so
     * getConsumptionCustomItem returns the edited state rather than a copy.
     */
    private ConsumptionEntity.ConsumptionCustomItem consumptionItem;
    /**
     * Project used by relation actions; when it is null, a relation tap in edit mode only shows a
     * toast.
     */
    private CreateCollaborationEvent.ProjInfo projInfo;

    private OnConsumptionItemListener listener;
    private Context context;

    /**
     * Sent to the choosers as the ".addOrEdit" extra so they can tell adding from editing; it
     * stays true unless setIsAdd changes it.
     */
    private boolean isAdd = true;

    public ConsumptionView(Context context) {
        this(context, null);
    }

    public ConsumptionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews ends with setEditable(false), so every new row starts read-only until a caller
     * enables editing.
     */
    public ConsumptionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public void setOnConsumptionItemListener(OnConsumptionItemListener listener) {
        this.listener = listener;
    }

    /**
     * Can be called repeatedly; each call replaces the click listeners. The edit branch re-enables
     * the fields, and setting click listeners makes the type and unit rows clickable again after a
     * read-only call.
     */
    public void setEditable(boolean editable) {
        if (editable) {
            deleteIcon.setVisibility(VISIBLE);
            typeIcon.setVisibility(VISIBLE);
            unitIcon.setVisibility(VISIBLE);
            relationLayout.setVisibility(VISIBLE);
            if (consumptionItem != null && consumptionItem.relateType != null) {
                updateRelationText(consumptionItem.relateType);
            }
        } else {
            deleteIcon.setVisibility(INVISIBLE);
            typeIcon.setVisibility(INVISIBLE);
            unitIcon.setVisibility(INVISIBLE);
            typeLayout.setClickable(false);
            unitLayout.setClickable(false);

            typeText.setEnabled(false);
            unitText.setEnabled(false);
            numEdit.setEnabled(false);

            // In read-only mode the relation row is hidden only for a level-2 item related to the
            // project (relateType 0); for example, relateType 0 with level 1 keeps it visible.
            if (consumptionItem != null && consumptionItem.relateType != null
                    && consumptionItem.relateType == 0 && consumptionItem.level == 2) {
                relationLayout.setVisibility(GONE);
            } else {
                relationLayout.setVisibility(VISIBLE);
            }


            // The listener gets the tap first; without one, the row opens the related project,
            // type tree or component viewer itself.
            relationLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRelationClick(ConsumptionView.this);
                    } else {
                        navigateToRelation();
                    }
                }
            });
        }

        if (editable) {
            typeText.setEnabled(true);
            unitText.setEnabled(true);
            numEdit.setEnabled(true);

            // The consumption type comes from the hosting activity's intent (1 if absent), so the
            // context must be an LbBaseActivity or the cast fails.
            typeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChooseElementActivity.startChooser((LbBaseActivity) context, ((LbBaseActivity) context)
                            .getIntent().getIntExtra("AddConsumptionActivity.consumptionType", 1), "名称",
                            consumptionItem.consumptionId);
                }
            });

            unitLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChooseElementActivity.startChooser((LbBaseActivity) context, ((LbBaseActivity) context)
                            .getIntent().getIntExtra("AddConsumptionActivity.consumptionType", 1), "单位",
                            consumptionItem.consumptionId);
                }
            });

            relationLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Projects of type "4" go straight to component search and are logged as a
                    // component relation (extra 2); other types get a dialog of relation kinds.
                    if (projInfo == null) {
                        Toast.makeText(context, "请先选择一个工程", Toast.LENGTH_SHORT).show();
                    } else if (projInfo.projType.equals(String.valueOf(4))) {
                        Intent intent = new Intent(context, CompSearchActivity.class);
                        intent.putExtra("com.luban.ProjNavigationActivity.id", (long) projInfo.ppid);
                        intent.putExtra("com.luban.ProjNavigationActivity.projname", projInfo.projName);
                        intent.putExtra("com.luban.ProjNavigationActivity.type", Integer.parseInt(projInfo.projType));
                        intent.putExtra("com.luban.ProjNavigationActivity.title", "选择构件");
                        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projInfo.modelUuid);
                        intent.putExtra("CompSearchActivity.isRelation", true);
                        intent.putExtra("ChooseCompTypeActivity.consumptionValue", consumptionItem.consumptionId);
                        //用于判断是修改还是添加
                        intent.putExtra(ConsumptionView.class.getSimpleName() + ".addOrEdit", isAdd);
                        context.startActivity(intent);
                        collectLog(projInfo.ppid, ProjectLogService.OperationType.RELATION_CONSUMPTION.getLabel(), 2);
                    } else {
                        // A null relateType uses the full relation list. The dialog items and
                        // this array come from the same resource, so `which` indexes the item the
                        // user tapped.
                        final boolean relatedToProject = consumptionItem.relateType != null && consumptionItem.relateType == 0;
                        final String[] relations = relatedToProject
                                ? context.getResources().getStringArray(R.array.consumption_relation_type2)
                                : context.getResources().getStringArray(R.array.consumption_relation_type);

                        new AlertDialog.Builder(context)
                                .setItems(relatedToProject ?
                                                R.array.consumption_relation_type2 : R.array.consumption_relation_type,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The switch matches on item text, so these literals
                                                // must equal the resource entries exactly; any other
                                                // entry does nothing.
                                                switch (relations[which]) {
                                                    case "与工程相关":
                                                        // Choosing a project relation clears the component
                                                        // key and reference list so an earlier component
                                                        // relation does not linger, and blanks the
                                                        // calculation label.
                                                        consumptionItem.relateType = 0;
                                                        consumptionItem.projQdDimKey = null;
                                                        consumptionItem.consumptionRefModelList = null;
                                                        updateRelationText(consumptionItem.relateType);
                                                        qdNameText.setText("");
                                                        collectLog(projInfo.ppid, ProjectLogService.OperationType.RELATION_CONSUMPTION.getLabel(), 0);
                                                        break;
                                                    case "与构件类型相关":
                                                        // The item itself is not changed here; the chooser
                                                        // gets a fresh ProjInfo with only ppid and projType,
                                                        // plus consumptionId and isAdd to identify the item.
                                                        CreateCollaborationEvent.ProjInfo projInfo2 = new CreateCollaborationEvent.ProjInfo();
                                                        projInfo2.ppid = projInfo.ppid;
                                                        projInfo2.projType = projInfo.projType + "";
                                                        ChooseCompTypeActivity.launch((LbBaseActivity) context, projInfo2, 3, consumptionItem.consumptionId,isAdd);
                                                        collectLog(projInfo.ppid, ProjectLogService.OperationType.RELATION_CONSUMPTION.getLabel(), 1);
                                                        break;
                                                    case "与构件相关":
                                                        // Same extras as the type-4 path above, so both
                                                        // routes open component search identically.
                                                        Intent intent = new Intent(context, CompSearchActivity.class);
                                                        intent.putExtra("com.luban.ProjNavigationActivity.id", (long) projInfo.ppid);
                                                        intent.putExtra("com.luban.ProjNavigationActivity.projname", projInfo.projName);
                                                        intent.putExtra("com.luban.ProjNavigationActivity.type", Integer.parseInt(projInfo.projType));
                                                        intent.putExtra("com.luban.ProjNavigationActivity.title", "选择构件");
                                                        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projInfo.modelUuid);
                                                        intent.putExtra("CompSearchActivity.isRelation", true);
                                                        intent.putExtra("ChooseCompTypeActivity.consumptionValue", consumptionItem.consumptionId);

                                                        //用于判断是修改还是添加
                                                        intent.putExtra(ConsumptionView.class.getSimpleName() + ".addOrEdit", isAdd);
                                                        context.startActivity(intent);
                                                        collectLog(projInfo.ppid, ProjectLogService.OperationType.RELATION_CONSUMPTION.getLabel(), 2);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }).show().setCanceledOnTouchOutside(true);
                    }
                }
            });
        }

        // Only the positive button reaches the listener; with no listener registered, confirming
        // does nothing.
        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("确认删除该组消耗量？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (listener != null) {
                                    listener.onDeleteConfirmed();
                                }
                            }
                        })
                        .setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);

            }
        });
    }

    public void setIsAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    /**
     * Writes into the current item, so setConsumptionCustomItem must have been called first.
     */
    public void setLevel(int level) {
        this.consumptionItem.level = level;
    }

    /**
     * An empty or null name keeps the previous group label.
     */
    public void setGroupName(String name) {
        if (!TextUtils.isEmpty(name)) {
            this.groupNameText.setText(name);
        }
    }

    /**
     * A null item is ignored and the previous one stays. An empty name or unit keeps the old text,
     * while an empty formBak or null quantity clears its field. Setting numEdit fires the watcher,
     * which copies the text back into quantityStr.
     */
    public void setConsumptionCustomItem(ConsumptionEntity.ConsumptionCustomItem customItem) {
        if (customItem != null) {
            this.consumptionItem = customItem;
            if (!TextUtils.isEmpty(customItem.formBak)) {
                this.qdNameText.setText("计算项目：" + customItem.formBak);
            } else {
                this.qdNameText.setText("");
            }
            if (!TextUtils.isEmpty(customItem.consumptionName)) {
                this.typeText.setText(customItem.consumptionName);
            }
            if (!TextUtils.isEmpty(customItem.consumptionUnit)) {
                this.unitText.setText(customItem.consumptionUnit);
            }
            if (customItem.quantityStr != null) {
                this.numEdit.setText(customItem.quantityStr);
            } else {
                this.numEdit.setText("");
            }
            if (customItem.relateType != null) {
                updateRelationText(customItem.relateType);
            }
        }
    }

    public ConsumptionEntity.ConsumptionCustomItem getConsumptionCustomItem() {
        return consumptionItem;
    }

    public void setProjInfo(CreateCollaborationEvent.ProjInfo projInfo) {
        this.projInfo = projInfo;
    }

    public CreateCollaborationEvent.ProjInfo getProjInfo() {
        return projInfo;
    }

    /**
     * If no inflater is returned, nothing is bound and every view field stays null.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_consumption, this);
            groupNameText = (TextView) findViewById(R.id.tv_consumption_name);
            qdNameText = (TextView) findViewById(R.id.tv_consumption_qd_name);
            deleteIcon = (ImageView) findViewById(R.id.iv_consumption_delete);
            typeLayout = (LinearLayout) findViewById(R.id.llyt_consumption_type);
            typeText = (TextView) findViewById(R.id.tv_consumption_type);
            typeIcon = (ImageView) findViewById(R.id.iv_consumption_type);
            unitLayout = (LinearLayout) findViewById(R.id.llyt_consumption_unit);
            unitText = (TextView) findViewById(R.id.tv_consumption_unit);
            unitIcon = (ImageView) findViewById(R.id.iv_consumption_unit);
            numEdit = (EditText) findViewById(R.id.edt_consumption_num);
            relationText = (TextView) findViewById(R.id.tv_consumption_relation);
            relationLayout = (RelativeLayout) findViewById(R.id.rlyt_relation);

            numEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Returning null accepts the typed text and "" rejects it. A "." typed into an empty
            // field becomes "0."; after a lone "0", only "." is accepted, so "05" cannot form.
            numEdit.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.equals("0") || source.equals("1") || source.equals("2") || source.equals("3") ||
                            source.equals("4") || source.equals("5") || source.equals("6") || source.equals("7") ||
                            source.equals("8") || source.equals("9") || source.equals(".") || !source.equals("")
                            || end == 0) {
                        if (source.equals(".") && dest.toString().length() == 0) {
                            return "0.";
                        }
                        if (dest.toString().equals("0") && !source.equals(".")) {
                            return "";
                        }
                        // 整数部分最多8位，小数部分最多3位
                        if (dest.toString().contains(".")) {
                            // secondLen counts the dot too, so 4 means three decimals already
                            // exist. For example, with "12.345", typing after the dot is rejected,
                            // while typing before it is rejected only once the integer part has
                            // eight digits.
                            int index = dest.toString().indexOf(".");
                            int secondLen = dest.toString().substring(index).length();
                            int firstLen = dest.toString().substring(0, index).length();
                            if (dstart <= index) {
                                if (firstLen > 7) {
                                    return "";
                                }
                            } else {
                                if (secondLen == 4) {
                                    return "";
                                }
                            }
                        } else {
                            // Without a dot, eight digits block everything but ".", so "12345678."
                            // is still reachable.
                            if (dest.length() > 7 && !source.toString().equals(".")) {
                                return "";
                            }
                        }
                        return null;
                    } else {
                        return "";
                    }
                }
            }});
            numEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trims text that bypasses the filter, such as setText or paste. For example,
                    // "1.23456" splits into "1" and "23456" and is cut to length 1+4, giving
                    // "1.234", and "123456789" becomes "12345678". The setText call re-enters this
                    // method, which then finds nothing to trim.
                    if (s.toString().contains(".")) {
                        String[] strings = s.toString().split("\\.");
                        if (strings.length == 2 && strings[1].length() > 3) {
                            numEdit.setText(s.subSequence(0, strings[0].length() + 4));
                            numEdit.setSelection(numEdit.getText().toString().length());
                        }
                    } else {
                        if (s.length() > 8) {
                            numEdit.setText(s.subSequence(0, 8));
                            numEdit.setSelection(numEdit.getText().toString().length());
                        }
                    }

                    // Runs on every change, including programmatic ones, so consumptionItem must
                    // already be set.
                    consumptionItem.quantityStr = numEdit.getText().toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            setEditable(false);
        }
    }

    /**
     * Maps relateType to the reverse-lookup label: 0 depends on whether the project type is "4", 1
     * and 2/3 have fixed labels, and any other value leaves the label blank.
     */
    private void updateRelationText(int relateType) {
        String relation = "";
        if (relateType == 0) {
            relation = projInfo != null && String.valueOf(4).equals(projInfo.projType) ?
                    "请选择关联构件" : "反查关联工程";
        } else if (relateType == 1) {
            relation = "反查关联构件类型";
        } else if (relateType == 2 || relateType == 3) {
            relation = "反查关联构件";
        }
        this.relationText.setText(relation);
    }

    /**
     * Integer.parseInt requires projInfo.projType to be numeric, and projInfo must be non-null.
     */
    private void startProjNavigation() {
        Intent intent = new Intent(context, ProjNavigationActivity.class);
        intent.putExtra("com.luban.ProjNavigationActivity.id", (long) projInfo.ppid);
        intent.putExtra("com.luban.ProjNavigationActivity.projname", projInfo.projName);
        intent.putExtra("hey_deptid", projInfo.deptId);
        intent.putExtra("proj_deptname", projInfo.deptName);
        intent.putExtra("com.luban.ProjNavigationActivity.type", Integer.parseInt(projInfo.projType));
        intent.putExtra("com.luban.ProjNavigationActivity.subtype", projInfo.subType);
        intent.putExtra("com.luban.ProjNavigationActivity.title", projInfo.title);
        intent.putExtra("proj_ducid", projInfo.productId);
        intent.putExtra("com.luban.ProjNavigationActivity..modelfileuuid", projInfo.modelUuid);
        context.startActivity(intent);
    }

    private void startChooseCompType() {
        Intent intent = new Intent(context, ChooseCompTypeActivity.class);
        // The cast to Serializable holds because buildCompTypes returns an ArrayList.
        intent.putExtra("CollaborationDetailActivity.comType", (Serializable) buildCompTypes(consumptionItem));
        context.startActivity(intent);
    }

    /**
     * Uses the first reference's floor for both alias and floor, so
     * consumptionItem.consumptionRefModelList must be non-empty. The product id falls back to 12,
     * and the context must be a MyLubanBaseActivity.
     */
    private void startCompLocation() {
        CompLocationActivity.StartupParam startupParam = new CompLocationActivity.StartupParam();
        startupParam.projInfo = projInfo;
        startupParam.aliasName = consumptionItem.consumptionRefModelList.get(0).floor;
        startupParam.floor = consumptionItem.consumptionRefModelList.get(0).floor;
        startupParam.fromCache = false;
        startupParam.compParam = new Common.CompnameParam();
        startupParam.compParam.ppid = projInfo.ppid;
        startupParam.subType = projInfo.subType;
        startupParam.modelFileUuid = projInfo.modelUuid;
        startupParam.rawFilters = getRelationHandles();
        startupParam.ducId = ((MyLubanBaseActivity) context).getIntent().getIntExtra("proj_ducid", 12);

        Intent intent = new Intent(context, CompLocationActivity.class);
        intent.putExtra("startup_param", startupParam);
        intent.putExtra("proj_ducid", ((MyLubanBaseActivity) context).getIntent().getIntExtra("proj_ducid", 12));
        intent.putExtra("is_consumption_enter", true);
        CompLocationActivity.launch((MyLubanBaseActivity) context, projInfo.ppid, intent);
    }

    /**
     * Proceeds when the project has a model uuid, or when relateType is 1, since the type tree
     * needs no model. For example, a null projInfo with relateType 1 still opens the type chooser.
     * relateType values other than 0 to 3 do nothing.
     */
    public void navigateToRelation() {
        if (!(projInfo == null || TextUtils.isEmpty(projInfo.modelUuid)) || consumptionItem.relateType == 1) {
            switch (consumptionItem.relateType) {
                case 0:
                    startProjNavigation();
                    break;
                case 1:
                    startChooseCompType();
                    break;
                case 2:
                case 3:
                    startCompLocation();
                    break;
            }
        } else {
            Toast.makeText(context, "参数异常!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flattens the reference list into floor, class and subclass entries with ids counting from 1.
     * A new entry is added only when a value differs from the previous model's, so the input
     * should be grouped by floor then class. For example, (F1,Wall,A),(F1,Wall,B),(F2,Wall,A)
     * yields F1#1, Wall#2→1, A#3→2, B#4→2, F2#5, Wall#6→5, A#7→6.
     */
    public List<CompTypeBean> buildCompTypes(ConsumptionEntity.ConsumptionCustomItem item) {
        List<CompTypeBean> list = new ArrayList<>();
        long id = 1;
        String floor = "";
        String compClass = "";
        String subClass = "";
        for (int i = 0; i < item.consumptionRefModelList.size(); i++) {
            ConsumptionEntity.ConsumptionRefModel model = item.consumptionRefModelList.get(i);
            // A floor change resets compClass so the same class name under a new floor gets its
            // own entry.
            if (!model.floor.equals(floor)) {
                list.add(new CompTypeBean(id, 0, model.floor, 4));
                id++;
                floor = model.floor;
                compClass = "";
            }
            if (model.compclass != null && !model.compclass.equals(compClass)) {
                list.add(new CompTypeBean(id, findTypeId(list, floor), model.compclass, 4));
                id++;
                compClass = model.compclass;
                subClass = "";
            }
            if (model.subclass != null && !model.subclass.equals(subClass)) {
                list.add(new CompTypeBean(id, findTypeId(list, compClass), model.subclass, 4));
                id++;
                subClass = model.subclass;
            }
        }
        return list;
    }

    /**
     * Scans from the end so the most recent entry with that name wins, which matters when a class
     * name repeats under several floors. Returns 0 when no entry matches.
     */
    private long findTypeId(List<CompTypeBean> list, String floor) {
        for (int i = list.size() - 1; i > -1; i--) {
            if (list.get(i).name.equals(floor)) {
                return list.get(i).id;
            }
        }
        return 0;
    }

    /**
     * Returns handles in list order, or an empty list when no references exist.
     */
    public List<String> getRelationHandles() {
        List<String> handles = new ArrayList<>();
        if (consumptionItem.consumptionRefModelList != null) {
            for (ConsumptionEntity.ConsumptionRefModel model : consumptionItem.consumptionRefModelList) {
                handles.add(model.handle);
            }
        }
        return handles;
    }

    public interface OnConsumptionItemListener {
        /**
         * Called only from read-only mode; in edit mode the view handles relation taps itself.
         */
        void onRelationClick(ConsumptionView consumptionView);

        void onDeleteConfirmed();
    }

    /**
     * Describes collectLog's signature once for all instances; it is built in the static
     * initializer below before any collectLog call.
     */
    private static JoinPoint.StaticPart joinPoints;

    /**
     * Passes the project id, the operation label and the relation kind (0 project, 1 component
     * type, 2 component, as the callers use it) to ConsumptionLogGroup, together with a JoinPoint
     * holding the same arguments.
     */
    private void collectLog(long ppid, String function, int extra) {
        JoinPoint joinPoint = Factory.makeJP(joinPoints, this, this, new Object[]{Conversions.longObject(ppid), function, Conversions.intObject(extra)});
        ConsumptionLogGroup.getInstance().logConsumptionWithRelation(joinPoint, ppid, function, extra);
    }

    private static void createJoinPoints() {
        Factory factory = new Factory("ConsumptionView.java", ConsumptionView.class);
        joinPoints = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectLog", "com.selroria.bimview4phone.ui.view.ConsumptionView",
                "long:java.lang.String:int", "ppid:function:extra", "", "void"), 520);
    }

    static {
        createJoinPoints();
    }
}
