/*
 * Robolectric tests that open department documents and their previews, plus one that annotates a
 * PDF for a collaboration. deptFolder adds the department tab from IBimServiceImpl to the host
 * screen, waits for its folder list, and opens 部门制度; DocPickTest reuses it. In the preview tests a
 * tap on a document opens DocDetailActivity, and that screen then starts the matching preview with
 * no further tap: a PDF page counter, text loaded into a WebView, or an online URL. The annotation
 * test checks the text and signature changes handed back in the result intent.
 */
package com.selroria.bimview4phone.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetProjDocEvent;
import com.selroria.bimview4phone.events.ProLabelEvent;
import com.selroria.bimview4phone.include.IBimServiceImpl;
import com.selroria.bimview4phone.ui.activity.DocDetailActivity;
import com.selroria.bimview4phone.ui.activity.NativePreviewDocActivity;
import com.selroria.bimview4phone.ui.activity.OnlinePreviewDocActivity;
import com.selroria.bimview4phone.ui.activity.PreviewPDFActivity;
import com.selroria.bimview4phone.ui.fragment.ProjLabelFragment;
import com.selroria.bimview4phone.ui.view.AddSignatureDialog;
import com.selroria.drawings.Backend;
import com.selroria.lbcommon.business.previewpdf.GetSignatureEvent;
import com.selroria.libmodulebridge.events.CreateCollaborationEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Documents open from the department tab into their details and show as PDF, text or online preview; a PDF is annotated and signed for a collaboration. */
@RunWith(RobolectricTestRunner.class)
public class DocPreviewTest {

    /**
     * Every test here sends requests as the default account.
     */
    @Before
    public void signIn() throws Exception {
        Backend.signIn();
    }

    @After
    public void close() {
        // Closing all screens keeps one test's activities out of the next test's Screens.next.
        Screens.closeAll();
    }

    /** The department tab with the folder 部门制度 open; its list. */
    static RecyclerView deptFolder() {
        // The tab fragment is made by IBimServiceImpl and added under android.R.id.custom in the
        // host screen.
        ProjLabelFragment tab = (ProjLabelFragment) IBimServiceImpl.getInstance().newProjLabelFragment();
        // commitNow attaches the fragment at once, and doing it inside the await waits for the
        // folder list the tab loads on attaching.
        Backend.await(ProLabelEvent.LabelListRes.class, () -> Screens.host().getSupportFragmentManager().beginTransaction().add(android.R.id.custom, tab).commitNow());
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.proj_label_list);
        // Tapping 部门制度 loads its documents, and the awaited ProjDocRes means the returned list
        // already shows them.
        Backend.await(GetProjDocEvent.ProjDocRes.class, () -> Screens.tap(list, Screens.indexOf(list, "部门制度")));
        return list;
    }

    @Test
    public void aDepartmentPdfDownloadsFromItsDetailsIntoThePdfPreview() throws Exception {
        RecyclerView list = deptFolder();
        Screens.tap(list, Screens.indexOf(list, "安全管理制度"));
        // The details screen opens first and shows the document's name.
        DocDetailActivity detail = Screens.next(DocDetailActivity.class);
        assertEquals("安全管理制度", ((TextView) detail.findViewById(R.id.tv_doc_name)).getText().toString());

        // No tap on the details screen is made, so PreviewPDFActivity is taken as started by the
        // details screen itself.
        PreviewPDFActivity pdf = Screens.next(PreviewPDFActivity.class);
        RelativeLayout page = (RelativeLayout) pdf.findViewById(R.id.rlyt_preview_pdf);
        // The page count is shown once the stand-in renderer has opened the downloaded file.
        Backend.waitUntil("page shown", () -> page.getChildAt(page.getChildCount() - 1) instanceof TextView
                && "1/1".equals(((TextView) page.getChildAt(page.getChildCount() - 1)).getText().toString()));
    }

    @Test
    public void aPdfForACollaborationIsAnnotatedWithTextAndTheUsersSignature() throws Exception {
        // A signature is uploaded first, and its id is what the signature change must carry.
        String signature = DocJobsTest.uploadSignature();
        PreviewPDFActivity.DocInfoShort doc = new PreviewPDFActivity.DocInfoShort();
        doc.name = "基础平面图.pdf";
        doc.uuid = "pdf-file-5001-plan";
        doc.sourceType = 1;
        // Opens the PDF for editing as a local document; the result read at the end comes from
        // this launch.
        PreviewPDFActivity.launchForEdit(9, Screens.host(), PreviewPDFActivity.ENTER_TYPE_LOCAL, doc, null, null);
        PreviewPDFActivity pdf = Screens.next(PreviewPDFActivity.class);
        // The editing tools sit in a popup window, which appears only once the document is ready.
        Backend.waitUntil("editing", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);

        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_insert_text).performClick();
        // The insert-text button opens a dialog whose edit field takes the note, and its positive
        // button places it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_insert_text)).setText("同意，按图施工");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sign button fetches the user's signatures, awaited here before the signature dialog
        // is used.
        Backend.await(GetSignatureEvent.class, () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.btn_sign).performClick());
        // The signature dialog is found by its fragment tag addSignatureDialog, and confirming it
        // places the signature.
        AddSignatureDialog sign = (AddSignatureDialog) pdf.getSupportFragmentManager().findFragmentByTag("addSignatureDialog");
        sign.getConfirmButton().performClick();
        assertEquals("签名添加成功", ShadowToast.getTextOfLatestToast());
        // Waits until the placed signature image has loaded and been laid out on the page.
        Backend.waitUntil("signature shown", () -> placedImage(pdf.findViewById(R.id.rlyt_preview_pdf)));
        // ib_right2 finishes the screen with the edited document in the result intent.
        pdf.findViewById(R.id.ib_right2).performClick();

        CreateCollaborationEvent.CoCreateDocInfo edited = (CreateCollaborationEvent.CoCreateDocInfo) shadowOf(pdf).getResultIntent()
                .getSerializableExtra("PreviewPDFActivity.docInfoShort");
        String found = "";
        // Builds one type:value; entry per change: type 2 takes its contents and any other type
        // its signatureUuid, e.g. 2:同意，按图施工;1:<signature id>;.
        for (CreateCollaborationEvent.CoDocModifyInfo m : edited.modifys) found += m.type + ":" + (m.type == 2 ? m.contents : m.signatureUuid) + ";";
        // The built string is the failure message, so a failing run shows every change that was
        // returned.
        assertTrue(found, found.contains("2:同意，按图施工;") && found.contains("1:" + signature + ";"));
        assertTrue(pdf.isFinishing());
    }

    /** Whether a placed image (a signature, once its picture has loaded) is laid out on the page. */
    static boolean placedImage(View view) {
        // An ImageView counts only with an Integer tag and a width above zero, which excludes
        // images not yet laid out.
        if (view instanceof ImageView && view.getTag() instanceof Integer && view.getWidth() > 0) return true;
        // The loop condition also tests for ViewGroup, so a view that is not a group has no
        // children to visit; the search is depth-first and stops at the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (placedImage(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void aTextDocumentShowsAsTextAndOnlineFromItsDetails() throws Exception {
        RecyclerView list = deptFolder();
        Screens.tap(list, Screens.indexOf(list, "施工日志"));
        DocDetailActivity detail = Screens.next(DocDetailActivity.class);

        // As with the PDF, the details screen starts the text preview by itself.
        NativePreviewDocActivity text = Screens.next(NativePreviewDocActivity.class);
        WebView page = (WebView) text.findViewById(R.id.wv_preview_doc);
        // String.valueOf makes a missing load read "null", so the wait keeps polling instead of
        // failing with a NullPointerException.
        Backend.waitUntil("text shown", () -> String.valueOf(shadowOf(page).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(page).getLastLoadDataWithBaseURL().data).contains("基础验收合格"));

        // The online hint on the details screen opens the web preview, whose URL must end in the
        // document's preview path.
        detail.findViewById(R.id.tv_hint_online).performClick();
        OnlinePreviewDocActivity online = Screens.next(OnlinePreviewDocActivity.class);
        WebView web = (WebView) online.findViewById(R.id.wv_preview_doc);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/preview/txt-d101-log"));
    }
}
