/*
 * Keeps one Graph record per handle in a static map, keyed by the counter that graph_create
 * increments; the other native methods look that record up by its handle. A load fills the
 * record's components, tree, selection and hidden set, and the touch, tree and selection calls
 * later read and change them, while settings such as camera type, transparency and markers are
 * only stored.
 */
package smartgraph;

import com.selroria.mylubancommon.graph.GraphDefine;
import com.selroria.mylubancommon.graph.GraphSurfaceView;

import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the graph renderer's native library SmartGraph, which cannot be had. Robolectric
 * instruments com.selroria.mylubancommon.graph (robolectric.properties), so System.loadLibrary
 * does nothing there and GraphSurfaceView's native methods land here. It draws no model, only a
 * plain fill: it keeps what the app hands each graph and answers from that.
 *
 * A model file is text, one component a line: floor,class,subclass,name,handle. The loaded
 * components lie on a grid over the view in file order; a tap in point-select mode selects the
 * shown component under it and reports the change as the library does, through the view's JNI*
 * methods. A load's list (NValue: 1 floor, 2 class, 3 class#$subclass, 4 class#$subclass#$name,
 * 5 subclass#$name, 6 handle) selects the listed components; as a white list it hides the rest.
 * The tree is classes with their subclasses. Robolectric's SurfaceView never gets a surface, so
 * one is reported created when the view is attached.
 */
@Implements(GraphSurfaceView.class)
public class SmartGraph extends ShadowSurfaceView {
    private static final Map<Long, Graph> graphs = new ConcurrentHashMap<>();
    private static long lastPtr;

    private static class Graph {
        volatile List<String[]> comps = new ArrayList<>(); // floor, class, subclass, name, handle, key
        final Set<String> hidden = ConcurrentHashMap.newKeySet();
        final Set<Long> selected = new LinkedHashSet<>();
        volatile List<String> tree = new ArrayList<>(); // "class" or "class#$subclass"; key 1000000 + index
        final List<Object> markers = new ArrayList<>();
        Object initArg, view;
        int operType = GraphDefine.GRAPH_OPER_TYPE.eSelSingleType, cameraType, transparency, lastError, downX, downY;
        boolean axis = true;
    }

    @Override
    protected void onAttachedToWindow() {
        realView.setBackgroundColor(0xFF455A64); // the model area, plain, so the white bubble labels read on it
        for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(getFakeSurfaceHolder());
        }
    }

    @Implementation
    protected static synchronized long graph_create() {
        graphs.put(++lastPtr, new Graph());
        return lastPtr;
    }

    @Implementation
    protected static void graph_set_initArg(long ptr, Object arg) {
        graphs.get(ptr).initArg = arg;
        graphs.get(ptr).axis = ((GraphDefine.GraphInitArg) arg).showAxis;
    }

    @Implementation
    protected static boolean graph_bind(long ptr, Object context, Object surface) {
        return graphs.containsKey(ptr);
    }

    @Implementation
    protected static void graph_release(long ptr) {
        graphs.remove(ptr);
    }

    /** The file's components, or null when it is missing or not a model file. */
    private static List<String[]> read(String path) {
        List<String[]> comps = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split(",");
                if (f.length != 5) return null;
                comps.add(new String[] {f[0], f[1], f[2], f[3], f[4], String.valueOf(comps.size() + 1)});
            }
        } catch (Exception e) {
            return null;
        }
        return comps;
    }

    @Implementation
    protected static GraphDefine.GetFloorResult graph_GetFoorNameList(long ptr, String path) {
        GraphDefine.GetFloorResult res = new GraphDefine.GetFloorResult();
        List<String[]> comps = read(path);
        res.success = comps != null;
        graphs.get(ptr).lastError = res.success ? GraphDefine.GraphErrorCode.GEC_OK : GraphDefine.GraphErrorCode.GEC_NOT_LBG_FILE;
        res.floorList = new ArrayList<>();
        for (String[] c : res.success ? comps : new ArrayList<String[]>()) {
            if (!res.floorList.contains(c[0])) res.floorList.add(c[0]);
        }
        return res;
    }

    @Implementation
    protected static GraphDefine.LoadResult graph_LoadLbgV2(long ptr, Object arg, Object notify) {
        Graph g = graphs.get(ptr);
        GraphDefine.LoadInfoV2 info = (GraphDefine.LoadInfoV2) arg;
        GraphDefine.LoadResult res = new GraphDefine.LoadResult();
        List<String[]> all = read(info.projFilePath);
        g.lastError = all == null ? GraphDefine.GraphErrorCode.GEC_NOT_LBG_FILE : GraphDefine.GraphErrorCode.GEC_OK;
        if (all == null) return res;
        List<String[]> comps = new ArrayList<>();
        List<String> tree = new ArrayList<>();
        for (String[] c : all) {
            if (info.loadMode == GraphDefine.LOAD_MODE.LM_NODE_MODE || c[0].equals(info.singleFloorName)) comps.add(c);
        }
        synchronized (g) {
            g.view = notify;
            g.comps = comps;
            g.hidden.clear();
            g.selected.clear();
            for (String[] c : comps) {
                if (!tree.contains(c[1])) tree.add(c[1]);
                if (!tree.contains(c[1] + "#$" + c[2])) tree.add(c[1] + "#$" + c[2]);
                boolean listed = false;
                for (GraphDefine.NValue v : info.list == null ? new ArrayList<GraphDefine.NValue>() : info.list) {
                    listed |= listValue(c, v.type).equals(v.rawVal);
                }
                if (listed) g.selected.add(Long.parseLong(c[5]));
                if (!listed && info.listType == GraphDefine.LIST_TYPE.LT_WHITE_LIST && info.list != null && !info.list.isEmpty()) g.hidden.add(c[5]);
            }
            g.tree = tree;
        }
        call(notify, "JNINoticePercent", new Class<?>[] {int.class}, 100);
        res.loadSuccess = true;
        res.isEmptyProj = comps.isEmpty();
        return res;
    }

    private static String listValue(String[] c, int type) {
        switch (type) {
            case GraphDefine.Node_Type.NT_FLOOR: return c[0];
            case GraphDefine.Node_Type.NT_BIG_CATALOG: return c[1];
            case GraphDefine.Node_Type.NT_SMALL_CATALOG: return c[1] + "#$" + c[2];
            case GraphDefine.Node_Type.NT_COMPONENT: return c[1] + "#$" + c[2] + "#$" + c[3];
            case GraphDefine.Node_Type.NT_COMPONENT_2: return c[2] + "#$" + c[3];
            default: return c[4];
        }
    }

    /** Calls one of the view's JNI* callbacks, as the library does. */
    private static void call(Object view, String name, Class<?>[] types, Object... args) {
        try {
            Method m = GraphSurfaceView.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(view, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void graph_touchDown(long ptr, int count, int[] x, int[] y, long[] id, int type) {
        graphs.get(ptr).downX = x[0];
        graphs.get(ptr).downY = y[0];
    }

    /** A tap (up near its down) in point-select mode selects what lies under it, or nothing. */
    @Implementation
    protected static void graph_touchUp(long ptr, int count, int[] x, int[] y, long[] id) {
        Graph g = graphs.get(ptr);
        if (g.view == null || g.operType != GraphDefine.GRAPH_OPER_TYPE.eSelSingleType
                || Math.abs(x[0] - g.downX) > 10 || Math.abs(y[0] - g.downY) > 10) return;
        long key = graph_HitTest(ptr, x[0], y[0]);
        call(g.view, "JNIGraphSelectedChangedBegin", new Class<?>[0]);
        for (long old : graph_GetCurSelGraph(ptr)) {
            if (old != key) call(g.view, "JNIGraphSelectedChanged", new Class<?>[] {long.class, boolean.class}, old, false);
        }
        synchronized (g) {
            g.selected.clear();
            if (key != 0) g.selected.add(key);
        }
        if (key != 0) call(g.view, "JNIGraphSelectedChanged", new Class<?>[] {long.class, boolean.class}, key, true);
        call(g.view, "JNIGraphSelectedChangedEnd", new Class<?>[0]);
    }

    /** The shown component at the point: the view is split into a grid of near-square cells, one a component. */
    @Implementation
    protected static long graph_HitTest(long ptr, int x, int y) {
        Graph g = graphs.get(ptr);
        List<String[]> comps = g.comps;
        GraphSurfaceView view = (GraphSurfaceView) g.view;
        if (view == null || comps.isEmpty() || view.getWidth() == 0 || view.getHeight() == 0) return 0;
        int cols = (int) Math.ceil(Math.sqrt(comps.size()));
        int rows = (comps.size() + cols - 1) / cols;
        int i = y * rows / view.getHeight() * cols + x * cols / view.getWidth();
        return x < 0 || y < 0 || i >= comps.size() || g.hidden.contains(comps.get(i)[5]) ? 0 : Long.parseLong(comps.get(i)[5]);
    }

    @Implementation
    protected static void graph_SetCameraViewType(long ptr, int type) {
        graphs.get(ptr).cameraType = type;
    }

    @Implementation
    protected static GraphDefine.TreeItemRes graph_WT_GetTreeItems(long ptr, int type, long node, boolean visible) {
        Graph g = graphs.get(ptr);
        GraphDefine.TreeItemRes res = new GraphDefine.TreeItemRes();
        res.eType = type;
        res.items = new ArrayList<>();
        String parent = node == 0 ? null : g.tree.get((int) (node - 1000000));
        for (int i = 0; i < g.tree.size(); i++) {
            String path = g.tree.get(i);
            boolean leaf = path.contains("#$");
            if (parent == null ? leaf : !path.startsWith(parent + "#$")) continue;
            GraphDefine.TreeItem item = new GraphDefine.TreeItem();
            item.strText = leaf ? path.substring(path.indexOf("#$") + 2) : path;
            item.key = 1000000 + i;
            item.isLeaf = leaf;
            item.visalbe = true;
            for (String[] c : g.comps) {
                if (under(c, path) && g.hidden.contains(c[5])) item.visalbe = false;
            }
            res.items.add(item);
        }
        return res;
    }

    private static boolean under(String[] c, String path) {
        return path.equals(c[1]) || path.equals(c[1] + "#$" + c[2]);
    }

    @Implementation
    protected static void graph_SetTreeNodeGraphVisalbe(long ptr, long node, boolean visible, boolean includeSelf) {
        Graph g = graphs.get(ptr);
        for (String[] c : g.comps) {
            boolean hit = node >= 1000000 ? under(c, g.tree.get((int) (node - 1000000))) : c[5].equals(String.valueOf(node));
            if (hit && visible) g.hidden.remove(c[5]);
            if (hit && !visible) g.hidden.add(c[5]);
        }
    }

    @Implementation
    protected static void graph_SetTreeNodeGraphVisalbe2(long ptr, int type, boolean visible) {
        Graph g = graphs.get(ptr);
        for (String[] c : g.comps) {
            if (visible) g.hidden.remove(c[5]);
            else g.hidden.add(c[5]);
        }
    }

    @Implementation
    protected static GraphDefine.CompInfo graph_GetCompInfo(long ptr, long node) {
        for (String[] c : graphs.get(ptr).comps) {
            if (c[5].equals(String.valueOf(node))) {
                GraphDefine.CompInfo info = new GraphDefine.CompInfo();
                info.floor = c[0];
                info.floorAlias = c[0];
                info.bigCatalog = c[1];
                info.bigCatalogAlias = c[1];
                info.smallCatalog = c[2];
                info.compName = c[3];
                info.guid = c[4];
                return info;
            }
        }
        return null;
    }

    @Implementation
    protected static boolean graph_TreeHasInvisableNode(long ptr, int type) {
        return !graphs.get(ptr).hidden.isEmpty();
    }

    @Implementation
    protected static void graph_SetOperType(long ptr, int operType) {
        graphs.get(ptr).operType = operType;
    }

    @Implementation
    protected static int graph_GetOperType(long ptr) {
        return graphs.get(ptr).operType;
    }

    @Implementation
    protected static long[] graph_GetCurSelGraph(long ptr) {
        Graph g = graphs.get(ptr);
        synchronized (g) {
            long[] keys = new long[g.selected.size()];
            int i = 0;
            for (long key : g.selected) keys[i++] = key;
            return keys;
        }
    }

    @Implementation
    protected static ArrayList<GraphDefine.CompInfo> grpah_GetCurSelGraphCompInfo(long ptr) {
        ArrayList<GraphDefine.CompInfo> infos = new ArrayList<>();
        for (long key : graph_GetCurSelGraph(ptr)) infos.add(graph_GetCompInfo(ptr, key));
        return infos;
    }

    @Implementation
    protected static void graph_ClearSelGraph(long ptr) {
        long[] keys = graph_GetCurSelGraph(ptr);
        graph_UnSelGraph(ptr, keys, keys.length);
    }

    @Implementation
    protected static void graph_UnSelGraph(long ptr, long[] keys, int size) {
        Graph g = graphs.get(ptr);
        synchronized (g) {
            for (int i = 0; i < size; i++) g.selected.remove(keys[i]);
        }
    }

    @Implementation
    protected static void graph_SetNodeModelTransparency(long ptr, int value) {
        graphs.get(ptr).transparency = value;
    }

    @Implementation
    protected static void graph_EnableAxisVisable(long ptr, boolean enable) {
        graphs.get(ptr).axis = enable;
    }

    @Implementation
    protected static boolean graph_IsAxisVisableEnable(long ptr) {
        return graphs.get(ptr).axis;
    }

    @Implementation
    protected static int graph_GetBIMViewerLastError(long ptr) {
        return graphs.get(ptr).lastError;
    }

    @Implementation
    protected static boolean graph_InsertCameraMaker(long ptr, Object attr, boolean select, boolean save) {
        graphs.get(ptr).markers.add(attr);
        return true;
    }
}
