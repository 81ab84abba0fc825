package com.selroria.mylubancommon.graph;

import android.content.res.AssetManager;

import com.selroria.lubanmobile.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The graph engine's native library and the files it reads from disk: fonts, sky box and
 * background pictures and marker icons are copied out of the app's assets under the root path.
 */
public class GraphResourceHelper {
    private static String rootPath;

    /**
     * Loads the native graph engine; GraphSurfaceView calls it once, before any graph is created.
     */
    public static void init() {
        System.loadLibrary("SmartGraph");
    }

    public static void setRootPath(String path) {
        rootPath = path;
    }

    public static String getFontDir(AssetManager assets) {
        return copyAssets(assets, "graph/font");
    }

    public static String getResourceDir(AssetManager assets) {
        return copyAssets(assets, "graph/res");
    }

    public static String getBgPicture(AssetManager assets) {
        return getResourceDir(assets) + File.separator + "background.png";
    }

    public static GraphDefine.SkyBoxInfo getSkyBoxInfo(AssetManager assets) {
        String dir = copyAssets(assets, "graph/skybox") + File.separator;
        GraphDefine.SkyBoxInfo info = new GraphDefine.SkyBoxInfo();
        info.strOptXFileName = dir + "posx.jpg";
        info.strNegXFileName = dir + "negx.jpg";
        info.strOptYFileName = dir + "posy.jpg";
        info.strNegYFileName = dir + "negy.jpg";
        info.strOptZFileName = dir + "posz.jpg";
        info.strNegZFileName = dir + "negz.jpg";
        return info;
    }

    /**
     * The message shown when the engine reports an error code, e.g. after a failed load.
     */
    public static String getErrorDesc(int errorCode) {
        return "模型加载失败（错误码：" + errorCode + "）";
    }

    /**
     * Copies assets/<folder> to <rootPath>/<folder> unless a file is already there, and returns
     * the directory. A file whose copy fails is deleted, so a later call copies it again.
     */
    private static String copyAssets(AssetManager assets, String folder) {
        File dir = new File(rootPath, folder);
        dir.mkdirs();
        File partial = null;
        try {
            String[] names = assets.list(folder);
            for (String name : names == null ? new String[0] : names) {
                File target = new File(dir, name);
                if (target.exists()) {
                    continue;
                }
                InputStream in = assets.open(folder + "/" + name);
                OutputStream out = new FileOutputStream(target);
                partial = target;
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                out.close();
                partial = null;
                in.close();
            }
        } catch (IOException e) {
            Logger.error("GraphResourceHelper", e.toString());
            if (partial != null) {
                partial.delete();
            }
        }
        return dir.getAbsolutePath();
    }
}
