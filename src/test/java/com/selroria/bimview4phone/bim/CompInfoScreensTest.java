/*
 * Drives the component attribute screen with a signed-in session that SignedIn starts before each
 * test and stops after it. Each test places the picked components in CompDataCache and opens
 * CompInformationActivity for project 5001. It waits for the attribute rows, edits and saves
 * through the screen, then reads the values back with a job to check what was stored. The first
 * test edits one component's custom attribute while the content is shrunk. The second test picks
 * two components whose section differs and sets one chosen value on both.
 */
package com.selroria.bimview4phone.bim;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.cache.CompDataCache;
import com.selroria.bimview4phone.jobs.GetCompInfoJob;
import com.selroria.bimview4phone.jobs.SearchMultiCompInfoJob;
import com.selroria.bimview4phone.ui.activity.CompAttrChoiceActivity;
import com.selroria.bimview4phone.ui.activity.CompInformationActivity;
import com.selroria.bimview4phone.ui.fragment.CompInfoFragment;
import com.selroria.libco.SignedIn;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;
import com.selroria.mylubancommon.events.CompInfoEntity;
import com.selroria.mylubancommon.events.CompInfoEvent;
import com.selroria.mylubancommon.events.MultiCompInfoEvent;
import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.helper.FeaturePermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The attributes of components picked in the model: shared values, choosing one of several and saving it on all. */
@RunWith(RobolectricTestRunner.class)
public class CompInfoScreensTest {

    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /**
     * Builds a picked component on 1F whose guid is the given handle. Every component made here
     * shares the name KZ1 and the column catalog, so only the handle tells them apart.
     */
    private static GraphDefine.CompInfo comp(String handle) {
        GraphDefine.CompInfo c = new GraphDefine.CompInfo();
        c.floor = "1F";
        c.guid = handle;
        c.compName = "KZ1";
        c.bigCatalog = "柱";
        c.smallCatalog = "框架柱";
        return c;
    }

    /** The shown attribute rows as "key=value". */
    static List<String> rows(RecyclerView list) {
        // Children without a key view are skipped. Only the children currently attached to the
        // RecyclerView are read, not every row of its adapter.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView key = (TextView) list.getChildAt(i).findViewById(R.id.tv_child_key);
            TextView value = (TextView) list.getChildAt(i).findViewById(R.id.edt_child_value);
            if (key != null) rows.add(key.getText() + "=" + value.getText());
        }
        return rows;
    }

    @Test
    public void aComponentsCustomAttributeIsEditedAndReadBack() throws Exception {
        // Places the picked components before the screen opens; here there is only h-1003.
        CompDataCache.getInstance().setData(null, new CompInfoFragment.CompInfoListHolder(Arrays.asList(comp("h-1003"))));
        CompInformationActivity page = open(CompInformationActivity.class, new Intent()
                .putExtra("com.luban.entertype", 1).putExtra("com.luban.select.fragment", 0).putExtra("com.luban.subtype", "土建预算")
                .putExtra("projinfo", new CreateCollaborationEvent.ProjInfo("dept-101-01", 5001, "1", "一号楼土建.SG", "星筑示范一号楼项目部", "土建预算", "model-5001-lbg")));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_comp_info);
        // Waits until two attribute rows are laid out before editing starts.
        until(() -> rows(list).size() == 2);
        // editing opens the custom (※) group; typed while the keyboard is up (the content shrinks), then saved
        page.findViewById(R.id.cbtn_comp_info).findViewById(R.id.ibtn_self).performClick();
        // The ibtn_self button starts editing here, and pressing it again below saves. The wait
        // ends when the custom row shows its stored value 一班.
        until(() -> rows(list).contains("※浇筑班组=一班"));
        View content = page.findViewById(android.R.id.content);
        // Keeps the original bottom, then halves it, for example from 800 to 400; the saved value
        // restores the full height before saving.
        int bottom = content.getBottom();
        content.layout(content.getLeft(), content.getTop(), content.getRight(), bottom / 2);
        // Finds the custom row by its key text, focuses its own EditText as a tap would, and types
        // 二班 there.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView key = (TextView) list.getChildAt(i).findViewById(R.id.tv_child_key);
            if (key == null || !key.getText().toString().equals("※浇筑班组")) continue;
            EditText value = (EditText) list.getChildAt(i).findViewById(R.id.edt_child_value);
            value.requestFocus();
            value.setText("二班");
        }
        content.layout(content.getLeft(), content.getTop(), content.getRight(), bottom);
        page.findViewById(R.id.cbtn_comp_info).findViewById(R.id.ibtn_self).performClick();
        // The save is not done when the click returns; the success toast marks its end.
        until(() -> "修改属性成功".equals(ShadowToast.getTextOfLatestToast()));

        CompInfoEvent.CompInfoParamV2 read = new CompInfoEvent.CompInfoParamV2();
        read.projId = 5001L;
        read.floor = "1F";
        read.handle = "h-1003";
        // Reads the component back with a new job. Group 1 is the custom group, and its first item
        // holds the saved value.
        CompInfoEntity custom = run(new GetCompInfoJob(read, null), CompInfoEvent.CompInfoResult.class).result.get(1);
        assertEquals("※施工信息", custom.mGroupName);
        assertEquals("二班", custom.mItemList.get(0).iv);
    }

    @Test
    public void severalComponentsShowSharedValuesAndTakeOneChosenValue() throws Exception {
        // Loads a one-entry permission set into FeaturePermission so it is in place when the
        // screen opens.
        FeaturePermission.getInstance().loadPermissions(new HashSet<>(Arrays.asList("27002001")));
        CompDataCache.getInstance().setData(null, new CompInfoFragment.CompInfoListHolder(Arrays.asList(comp("h-1001"), comp("h-1002"))));
        CompInformationActivity page = open(CompInformationActivity.class, new Intent()
                .putExtra("com.luban.entertype", 1).putExtra("com.luban.select.fragment", 0).putExtra("com.luban.subtype", "土建预算")
                .putExtra("projinfo", new CreateCollaborationEvent.ProjInfo("dept-101-01", 5001, "1", "一号楼土建.SG", "星筑示范一号楼项目部", "土建预算", "model-5001-lbg")));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_comp_info);
        until(() -> rows(list).size() == 3);
        // Values shared by both components appear once; the section differs between them, so it
        // shows as *多种*.
        assertEquals(Arrays.asList("※构件名称=KZ1", "※截面=*多种*", "※砼标号=C30"), rows(list));

        // editing: the section's list offers each component's value and a blank
        page.findViewById(R.id.cbtn_comp_info).findViewById(R.id.ibtn_self).performClick();
        // The third row's value-list button is made visible only in editing, so the test waits for
        // it.
        until(() -> list.getChildAt(2) != null && list.getChildAt(2).findViewById(R.id.ibtn_child_value_list).getVisibility() == View.VISIBLE);
        list.getChildAt(2).findViewById(R.id.ibtn_child_value_list).performClick();
        // The screen starts the choice screen for a result; the test takes that intent and opens
        // the choice screen itself.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        CompAttrChoiceActivity choice = open(CompAttrChoiceActivity.class, asked.intent);
        ListView values = (ListView) choice.findViewById(R.id.lv_comp_attr);
        // Three entries with the blank last at index 2; picking position 1 then returns 500*500 in
        // the result extra.
        assertEquals(3, values.getAdapter().getCount());
        assertEquals("<空白>", ((TextView) values.getAdapter().getView(2, null, values).findViewById(R.id.tv_comp_attr_choice)).getText().toString());
        values.performItemClick(null, 1, 1);
        assertEquals("500*500", shadowOf(choice).getResultIntent().getStringExtra("CompAttrChoiceActivity.compAttrItem"));
        // Hands the choice's result code and intent back to the attribute screen, as Android does
        // on return, which updates the section row.
        shadowOf(page).receiveResult(asked.intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        until(() -> rows(list).contains("※截面=500*500"));

        // saved on both: they now share one section
        page.findViewById(R.id.cbtn_comp_info).findViewById(R.id.ibtn_self).performClick();
        until(() -> "修改属性成功".equals(ShadowToast.getTextOfLatestToast()));
        // Reads both handles back in one multi-component request for project 5001; the loop builds
        // h-1001 and h-1002 on 1F.
        MultiCompInfoEvent.MultiCompAttrParam again = new MultiCompInfoEvent.MultiCompAttrParam();
        again.ppid = 5001L;
        again.handles = new MultiCompInfoEvent.ComponentHandle[2];
        for (int i = 0; i < 2; i++) {
            again.handles[i] = new MultiCompInfoEvent.ComponentHandle();
            again.handles[i].floor = "1F";
            again.handles[i].handle = "h-100" + (i + 1);
        }
        // Item 1 of the first group is the section; 500*500 there shows that the chosen value was
        // saved on both components.
        assertEquals("500*500", run(new SearchMultiCompInfoJob(again), MultiCompInfoEvent.class).result.get(0).mItemList.get(1).iv);
    }
}
