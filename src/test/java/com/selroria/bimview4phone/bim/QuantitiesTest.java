/*
 * Robolectric tests for three quantity features, each checked against a test server session. The
 * first drives the finished-quantities screen: it waits for two rows, expands the first, then
 * opens the per-part detail for the class that appeared. The second and third tests run jobs
 * directly through `SignedIn.run` and assert on the result objects without any screen. Those jobs
 * cover installation quantities (plain, then narrowed by a class filter), calculation items, bill
 * keys, and a user-config write followed by a read. Every test relies on `SignedIn.start` having
 * run before it and `SignedIn.stop` after it.
 */
package com.selroria.bimview4phone.bim;

import static com.selroria.libco.SignedIn.open;
import static com.selroria.libco.SignedIn.run;
import static com.selroria.libco.SignedIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.ConsumptionEntity;
import com.selroria.bimview4phone.events.QualityEntity;
import com.selroria.bimview4phone.events.UserConfigEvent;
import com.selroria.bimview4phone.jobs.GetQdDimJob;
import com.selroria.bimview4phone.jobs.GetQualityJob;
import com.selroria.bimview4phone.jobs.GetRevitQdKeyJob;
import com.selroria.bimview4phone.jobs.GetUserConfigJob;
import com.selroria.bimview4phone.jobs.SetUserConfigJob;
import com.selroria.bimview4phone.ui.activity.CompClassQualityActivity;
import com.selroria.bimview4phone.ui.activity.FinishedQualityActivity;
import com.selroria.bimview4phone.ui.adapter.QualityAdapter;
import com.selroria.libco.SignedIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finished quantities by class and by part, calculation items and bill keys, the user config. */
@RunWith(RobolectricTestRunner.class)
public class QuantitiesTest {

    /**
     * Runs before every test, so each test begins inside a started `SignedIn` session.
     */
    @Before
    public void setUp() throws Exception {
        SignedIn.start();
    }

    /**
     * Paired with `setUp`, so each test ends with one `stop` for its one `start`, even when an
     * assertion fails.
     */
    @After
    public void tearDown() throws Exception {
        SignedIn.stop();
    }

    /**
     * Reads a row's label text; throws `ClassCastException` if the id is not a `TextView`, and
     * `NullPointerException` if the row has no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void finishedQuantitiesOpenToTheirParts() throws Exception {
        // Opens the screen for project 5001 with the `isAZ` extra false; the extra keys are the
        // screen-prefixed strings it reads.
        FinishedQualityActivity page = open(FinishedQualityActivity.class, new Intent()
                .putExtra("FinishedQualityActivity.ppid", 5001L).putExtra("FinishedQualityActivity.isAZ", false));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_finished_quality);
        QualityAdapter adapter = (QualityAdapter) list.getAdapter();
        // Waits until two rows are actually laid out, not merely loaded, since `getChildAt(0)`
        // below needs a bound view.
        until(() -> adapter.g().size() == 2 && list.getChildCount() == 2);
        // nothing of the seed was finished in the last seven days
        assertEquals("混凝土", text(list.getChildAt(0), R.id.tv_quality_name));
        assertEquals("2", text(list.getChildAt(0), R.id.tv_quality_total));
        assertEquals("0", text(list.getChildAt(0), R.id.tv_quality_finished));
        // The header block is expected to be visible once data has arrived.
        assertEquals(View.VISIBLE, page.findViewById(R.id.llyt_top).getVisibility());

        // Tapping the first row grows the adapter from 2 to 3 entries, so exactly one child entry
        // is inserted directly after it, at index 1.
        list.getChildAt(0).performClick();
        until(() -> adapter.g().size() == 3);
        assertEquals("C30柱", ((QualityEntity.QuantityLevel2) adapter.g().get(1)).name);

        // The detail screen is opened directly with a hand-built query for the class name just
        // seen, rather than by tapping through.
        QualityEntity.QuerySccCompleteInfoParam parts = new QualityEntity.QuerySccCompleteInfoParam();
        parts.ppId = 5001;
        parts.scc = "C30柱";
        parts.startDateMillis = -1L;
        parts.endDateMillis = -1L;
        CompClassQualityActivity detail = open(CompClassQualityActivity.class, new Intent().putExtra("CompClassQualityActivity.QuerySccCompleteInfoParam", parts));
        RecyclerView partList = (RecyclerView) detail.findViewById(R.id.rv_comp_class_quality);
        // One part row is expected for class `C30柱` in project 5001; its label and date are read
        // from that row.
        until(() -> partList.getChildCount() == 1);
        assertEquals("1F-A轴", text(partList.getChildAt(0), R.id.tv_quality_part));
        assertEquals("2023-11-09", text(partList.getChildAt(0), R.id.tv_quality_part_date));
    }

    @Test
    public void installationPartsCountWhatWasFinishedAndChecked() throws Exception {
        // `isAZ` true routes the job to the installation parameters in `azParam`.
        QualityEntity.GetQualityParam param = new QualityEntity.GetQualityParam();
        param.isAZ = true;
        param.azParam = new QualityEntity.QueryAzCcCompleteInfoParam();
        param.azParam.ppId = 5001;
        param.azParam.startDateMillis = -1L;
        param.azParam.endDateMillis = -1L;
        QualityEntity.GetQualityResult res = run(new GetQualityJob(param), QualityEntity.GetQualityResult.class);
        // Results form a three-level tree: level-1 areas, then two `getSubItems` steps down to a
        // level-3 entry.
        QualityEntity.QuantityLevel1 first = (QualityEntity.QuantityLevel1) res.quantityList.get(0);
        assertEquals("一区", first.name);
        // Both the finished count and the checked count are 1 for this area.
        assertEquals(1, (int) first.fsCount);
        assertEquals(1, (int) first.ctFsCount);
        QualityEntity.QuantityLevel3 scc = first.getSubItems().get(0).getSubItems().get(0);
        assertEquals("一区混凝土C30柱", scc.key);
        assertEquals(2, (int) scc.total);
        // narrowed to the steel classes only
        param.azParam.azCcBasicList = new ArrayList<>();
        QualityEntity.QueryCcBasicParam steel = new QualityEntity.QueryCcBasicParam();
        steel.fl = "梁";
        steel.zy = "钢筋";
        steel.cc = "HRB400";
        param.azParam.azCcBasicList.add(steel);
        res = run(new GetQualityJob(param), QualityEntity.GetQualityResult.class);
        // With the filter, results come back in `azList`, and only one area, `二区`, matches the
        // `梁`/`钢筋`/`HRB400` class; its checked count is 0.
        assertEquals(1, res.azList.size());
        assertEquals("二区", res.azList.get(0).name);
        assertEquals(0, (int) res.azList.get(0).ctFsCount);
    }

    @Test
    public void calculationItemsBillKeysAndConfig() throws Exception {
        // The calculation-item query is keyed by project, component class and sub-class.
        ConsumptionEntity.GetQdDimArg dimArg = new ConsumptionEntity.GetQdDimArg();
        dimArg.ppId = 5001;
        dimArg.compClass = "柱";
        dimArg.subCompClass = "框架柱";
        ConsumptionEntity.GetQdDimResult dims = run(new GetQdDimJob(dimArg), ConsumptionEntity.GetQdDimResult.class);
        assertEquals(2, dims.qdDimList.size());
        assertEquals("模板面积", dims.qdDimList.get(1).formBak);

        ConsumptionEntity.GetRevitQdKeyParam keyParam = new ConsumptionEntity.GetRevitQdKeyParam();
        keyParam.arg = new ConsumptionEntity.GetRevitQdKeyArg();
        keyParam.arg.ppId = 5001;
        keyParam.arg.floor = "1F";
        keyParam.arg.handle = "h-1001";
        ConsumptionEntity.GetRevitQdKeyResult keys = run(new GetRevitQdKeyJob(keyParam), ConsumptionEntity.GetRevitQdKeyResult.class);
        assertEquals("qd-010502001", keys.revitQdKeys.get(0));
        // Compares by identity: the result hands back the very parameter object it was given, not
        // a copy.
        assertTrue(keys.param == keyParam);

        Map<String, String> config = new HashMap<>();
        config.put("blockStatus", "true");
        // Writes a single key; the `isSendMs` flag on the reply must be true.
        assertTrue(run(new SetUserConfigJob(config), UserConfigEvent.SetConfigRes.class).isSendMs);
        // Reads the config back with a null argument; the stored key returns its value, and the
        // unset key `other` is absent.
        UserConfigEvent.UserConfigRes read = run(new GetUserConfigJob(null), UserConfigEvent.UserConfigRes.class);
        assertEquals("true", read.configMap.get("blockStatus"));
        assertFalse(read.configMap.containsKey("other"));
    }
}
