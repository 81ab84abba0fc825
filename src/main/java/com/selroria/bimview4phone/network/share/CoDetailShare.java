/*
 * Shows a bottom share picker for a collaboration and, once a platform is picked, fetches a share
 * URL in a background job and hands it to WeChat, QQ or SMS. init builds the picker and a private
 * EventBus and must run before share, which records the coid and shows the picker. onItemClick
 * queues GetCoShareUrlJob on that bus, and onEventMainThread receives its result and starts the
 * chosen share. releaseShare unregisters from the bus, and the share SDK reports back through the
 * PlatformActionListener methods, which show a toast on the main thread.
 */
package com.selroria.bimview4phone.network.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.selroria.bimview4phone.R;
import com.selroria.bimview4phone.events.GetCoShareUrlEvent;
import com.selroria.bimview4phone.jobs.GetCoShareUrlJob;
import com.selroria.bimview4phone.ui.view.SharePlatformPopWindow;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.ShareUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class CoDetailShare implements AdapterView.OnItemClickListener, PlatformActionListener {

    private LbBaseActivity activity;
    private SharePlatformPopWindow sharePlatformPopWin;
    private EventBus eventBus;
    private String coid;

    /**
     * A bus of its own means events posted by this instance's jobs reach only this instance, and
     * registering lets onEventMainThread be called. The icon and name arrays share one order, and
     * a row's position later selects the platform: 0 WeChat, 1 QQ, 2 SMS.
     */
    public void init(LbBaseActivity activity) {
        this.activity = activity;
        eventBus = EventBus.builder().build();
        eventBus.register(this);
        int[] icons = {
                R.drawable.logo_wechat,
                R.drawable.logo_qq,
                R.drawable.logo_shortmessage
        };
        String[] names = {
                "微信好友",
                "QQ好友",
                "短信",
        };
        sharePlatformPopWin = new SharePlatformPopWindow(activity, icons, names);
        sharePlatformPopWin.setOnItemClickListener(this);
    }

    public void share(String coid, View root, final OnSharePopWinDismissListener listener) {
        this.coid = coid;

        // Dims the activity to 0.3 alpha while the picker shows. The dismiss listener below sets
        // it back to 1.0.
        if (sharePlatformPopWin != null && !sharePlatformPopWin.isShowing()) {
            sharePlatformPopWin.showAtLocation(root, Gravity.BOTTOM, 0, 0);
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.3f;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            activity.getWindow().setAttributes(lp);
        }

        // Set on every call, replacing any earlier listener even when the picker was already
        // showing; it restores full alpha however the picker is closed.
        sharePlatformPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onSharePopWinDismiss();
                }
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1.0f;
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    public void releaseShare() {
        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Dismissing first fires the dismiss listener and restores alpha; the row position goes into
     * the job argument, and onEventMainThread switches on event.position to pick the platform.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        sharePlatformPopWin.dismiss();

        GetCoShareUrlEvent.Arg arg = new GetCoShareUrlEvent.Arg(coid, position);
        GetCoShareUrlJob job = new GetCoShareUrlJob(arg);
        job.setEventBus(eventBus);
        AppContext.getJobManager().addJob(job);
        activity.showBusyIndicator("加载中...");
    }

    /**
     * Called on the main thread for this bus's GetCoShareUrlEvent, following the EventBus
     * onEventMainThread naming. WeChat and QQ get the title [maker]name and a description with a
     * null desc treated as empty, while SMS gets one text with the URL embedded.
     */
    public void onEventMainThread(GetCoShareUrlEvent event) {
        activity.dismissBusyIndicator();
        if (event.isSucc) {
            GetCoShareUrlEvent.CoShareInfo shareInfo = event.result;
            switch (event.position) {
                case 0:
                    String desp = "描述: " + (shareInfo.desc == null ? "" : shareInfo.desc);
                    ShareUtils.shareToWechat(String.format("[%s]%s", shareInfo.maker, shareInfo.name), shareInfo.url, desp, copyIconToSD(), this);
                    break;
                case 1:
                    desp = "描述: " + (shareInfo.desc == null ? "" : shareInfo.desc);
                    ShareUtils.shareToQq(String.format("[%s]%s", shareInfo.maker, shareInfo.name), shareInfo.url, desp, copyIconToSD(), this);
                    break;
                case 2:
                    String content = String.format("[%s]%s，具体请点击 %s 查看详情", shareInfo.maker, shareInfo.name, shareInfo.url);
                    ShareUtils.shareBySms(content, null);
                    break;
            }
        } else if (!event.isExceptionHandled) {
            if (event.errCode == 1005) {
                new AlertDialog.Builder(activity).setTitle("提示")
                        .setMessage(event.errMsg == null || event.errMsg.isEmpty() ? "当前协作不存在或已删除" : event.errMsg)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent();
                                i.setAction("CollaborationFragment.broadcast_action");
                                i.putExtra("CollaborationFragment.broadcast_coid", coid);
                                activity.sendBroadcast(i);
                                activity.finish();
                            }
                        }).setCancelable(false).show();
            } else {
                Toast.makeText(activity, event.errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Posted to the main handler so the toast runs on the UI thread whichever thread the SDK
        // calls from.
        AppContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                String info = activity.getString(R.string.share_ok);
                Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onError(Platform platform, int i, final Throwable throwable) {
        AppContext.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                String content;
                // Matches exceptions by simple class name, so no SDK exception class is
                // referenced; both WeChat cases show the same message, anything else the generic
                // failure.
                if ("WechatClientNotExistException".equals(throwable.getClass().getSimpleName())) {
                    content = activity.getString(R.string.wechat_client_inavailable);
                } else if ("WechatTimelineNotSupportedException".equals(throwable.getClass().getSimpleName())) {
                    content = activity.getString(R.string.wechat_client_inavailable);
                } else {
                    content = activity.getString(R.string.share_failed);
                }
                Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCancel(Platform platform, int i) {
    }

    /**
     * Chooses the enterprise icon for ENTERPRISE products, deletes any earlier copy and recopies
     * it from assets on each share. IOExceptions are swallowed, so the path is returned even when
     * the copy failed and the file may be absent or partial.
     */
    private String copyIconToSD() {
        String iconName = "share_qq_logo.png";

        if (AppPackageUtils.getProductType() == ProductType.ENTERPRISE) {
            iconName = "share_qq_logo_entp.png";
        }

        File file = new File(StorageHelper.getImageCachePath(), iconName);

        if (file.exists()) {
            file.delete();
        }

        AssetManager am = activity.getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {
            in = am.open(iconName);
            out = new FileOutputStream(file);
            copyFile(in, out);
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, because the
     * caller's finally block does that.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Called from the picker's dismiss listener, before the window alpha is restored.
     */
    public interface OnSharePopWinDismissListener {
        void onSharePopWinDismiss();
    }
}
