/*
 * Stand-in for the native DWG renderer's drawing view (the engine is a native library that is not
 * available here). It keeps the drawing's markers, layers, layouts and tool mode in memory, checks
 * that the file is a DWG (its "AC10.." version header), draws the markers and measurements with
 * plain canvas calls, and answers taps per mode as the engine does. Text markers are kept with the
 * file by saveFile as "#STANDIN-TEXT" lines after the DWG bytes, and read back by load.
 */
package com.selroria.drawings.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selroria.drawings.common.DrawingCallback;
import com.selroria.drawings.common.DrawingDefine;
import com.selroria.drawings.jobparam.DwgRelevanceCoEvent;
import com.selroria.drawings.storage.DrawingAssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps markers by id, with one layer and two layouts created on each load. All positions are
 * drawing coordinates, mapped to the screen through centerX, centerY and zoom.
 */
public class DrawingSurfaceView extends View {
    /**
     * Begins each saved text marker line. load cuts the file at its first occurrence, and its
     * trimmed form must be the first tab field of each line read back.
     */
    private static final String TEXT_MARK = "\n#STANDIN-TEXT\t";
    /**
     * The id of the model layout, which isModelLayoutActive compares against.
     */
    private static final long MODEL_LAYOUT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Insertion order is kept, so onDraw paints later markers on top, and hitTest, which keeps the
     * last match, picks the topmost one.
     */
    private final Map<Long, DrawingDefine.MakerText> markers = new LinkedHashMap<>();
    private final ArrayList<DrawingDefine.Layer> layers = new ArrayList<>();
    private final ArrayList<DrawingDefine.Layout> layouts = new ArrayList<>();
    private final List<DrawingDefine.DwgPoint> measurePoints = new ArrayList<>();
    private DrawingCallback callback;
    private DrawingDefine.Mode mode = DrawingDefine.Mode.NONE;
    /**
     * The selected pushpin. It is drawn 1.3 times larger and returned by getCurMakerPushpinAttr.
     */
    private DrawingDefine.MakerPushpin current;
    /**
     * The file bytes before any saved text lines. It stays null until a load succeeds, and
     * saveFile fails while it is null.
     */
    private byte[] dwgBytes;
    private boolean modified;
    /**
     * Ids come from this counter. It is not reset by load, so ids are not reused across loads.
     */
    private long nextId = 1;
    private float density = 1;
    /**
     * The drawing point (centerX, centerY) sits at the view center, and zoom is in pixels per
     * drawing unit.
     */
    private double centerX, centerY, zoom = 1;

    public DrawingSurfaceView(Context context) {
        super(context);
    }

    public DrawingSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The engine's data directory and the drawing work directory (its temp dir holds saved copies). */
    public void initDrawing(String rootPath, String cachePath, int densityDpi) {
        DrawingAssetManager.initDirs(rootPath, cachePath);
        // 160 dpi is density 1, so 480 dpi gives 3. The marker radius and the hit distance scale
        // with this value.
        density = densityDpi / 160f;
    }

    /** Reads the DWG file; false when it is missing or not a DWG. */
    public synchronized boolean load(String filePath, DrawingCallback callback) {
        // The callback is stored before reading, so it is set even when the load fails.
        this.callback = callback;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            return false;
        }
        // The file must have at least 6 bytes and begin with the 4-character header; anything else
        // is refused.
        if (bytes.length < 6 || !new String(bytes, 0, 4, StandardCharsets.ISO_8859_1).equals("AC10")) {
            return false;
        }
        // ISO-8859-1 maps each byte to one char and back, so cutting the string at the marker and
        // encoding it again gives the original bytes unchanged.
        String raw = new String(bytes, StandardCharsets.ISO_8859_1);
        int at = raw.indexOf(TEXT_MARK);
        dwgBytes = at < 0 ? bytes : raw.substring(0, at).getBytes(StandardCharsets.ISO_8859_1);
        markers.clear();
        if (at >= 0) {
            // The tail is decoded again as UTF-8, because saveFile writes the text lines in UTF-8.
            String extra = new String(raw.substring(at).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            for (String line : extra.split("\n")) {
                // The limit of 5 keeps tabs inside the text in the last field. Lines with fewer
                // fields are skipped, including the empty piece before the leading newline. A
                // coordinate that is not a number throws NumberFormatException out of load.
                String[] f = line.split("\t", 5);
                if (f.length == 5 && f[0].equals(TEXT_MARK.trim())) {
                    DrawingDefine.MakerText text = new DrawingDefine.MakerText();
                    text.dwgPoint = point(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]));
                    text.text = f[4];
                    // add gives each marker read back a new id, so marker ids change across a save
                    // and reload.
                    add(text);
                }
            }
        }
        // Every load resets to one visible layer and two layouts, with the model layout active.
        layers.clear();
        DrawingDefine.Layer layer = new DrawingDefine.Layer();
        layer.id = 1;
        layer.name = "0";
        layer.color = Color.WHITE;
        layer.visible = true;
        layers.add(layer);
        layouts.clear();
        layouts.add(layout(MODEL_LAYOUT, "Model", 0, true));
        layouts.add(layout(2, "Layout1", 1, false));
        // Markers just read back from the file do not count as a change.
        modified = false;
        return true;
    }

    /** Rendering is synchronous here, so there is nothing to wait for. */
    public void waitUpdateCompleted() {
    }

    public void onLoad() {
        invalidate();
    }

    public void onDestroy() {
        markers.clear();
        current = null;
    }

    public ArrayList<String> getMissFontNameList() {
        return new ArrayList<>();
    }

    /**
     * Writes the stored DWG bytes, then one line per text marker. Pushpins are not written.
     * Newlines in the text become spaces so each marker stays on one line, while tabs are kept
     * because load reads the text as the last field.
     */
    public synchronized boolean saveFile(String path) {
        if (dwgBytes == null) return false;
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(dwgBytes);
            for (DrawingDefine.MakerText m : markers.values()) {
                if (m instanceof DrawingDefine.MakerPushpin) continue;
                out.write((TEXT_MARK + m.dwgPoint.x + "\t" + m.dwgPoint.y + "\t" + m.dwgPoint.z + "\t"
                        + m.text.replace('\n', ' ')).getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean screenshot(String path) {
        // Draws the view into an offscreen bitmap of at least 1 by 1 pixels and writes it as PNG,
        // where the quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public DrawingDefine.Mode getMode() {
        return mode;
    }

    /**
     * Every mode change drops the picked measuring points, so a measurement starts over.
     */
    public void setMode(DrawingDefine.Mode mode) {
        this.mode = mode;
        measurePoints.clear();
        invalidate();
    }

    public void exitMeasureMode() {
        setMode(DrawingDefine.Mode.NONE);
    }

    public boolean isModify() {
        return modified;
    }

    public void clearModifyRecord() {
        modified = false;
    }

    public ArrayList<DrawingDefine.Layer> getLayers() {
        // The list is new, but it holds the same Layer objects, so changing a returned layer
        // changes this view's layer.
        return new ArrayList<>(layers);
    }

    public void setLayerVisible(long id, boolean visible, boolean refresh) {
        for (DrawingDefine.Layer layer : layers) {
            if (layer.id == id) layer.visible = visible;
        }
        if (refresh) refresh();
    }

    public void refresh() {
        invalidate();
    }

    public ArrayList<DrawingDefine.Layout> getLayouts() {
        return new ArrayList<>(layouts);
    }

    public void setLayoutActive(long id) {
        for (DrawingDefine.Layout layout : layouts) {
            // When the id matches, exactly one layout is active afterwards. An unknown id leaves
            // none active, and isModelLayoutActive then returns false.
            layout.isAcitive = layout.id == id;
        }
        invalidate();
    }

    public boolean isModelLayoutActive() {
        for (DrawingDefine.Layout layout : layouts) {
            if (layout.isAcitive) return layout.id == MODEL_LAYOUT;
        }
        return false;
    }

    /**
     * Centers the view on (x, y) at zoom 2. For example, x 100 and y 50 put that drawing point at
     * the view center.
     */
    public void panAndZoom(double x, double y, double z) {
        centerX = x;
        centerY = y;
        zoom = 2;
        invalidate();
    }

    public String formatMarkerText(int number) {
        return String.valueOf(number);
    }

    /**
     * Pushpins are numbered from 1 in list order, and entries without a color get a fixed default
     * RGB. Existing markers are kept, so calling this again adds a second set.
     */
    public void insertCoMarkerList(List<DwgRelevanceCoEvent.DwgCoInfo> list, String selectedCoId) {
        for (int i = 0; i < list.size(); i++) {
            DwgRelevanceCoEvent.DwgCoInfo info = list.get(i);
            DrawingDefine.MakerPushpin pin = pushpin(info.coid, i + 1, 0, true,
                    info.makerColorRgb != null ? info.makerColorRgb : new int[]{92, 88, 249});
            pin.dwgPoint = point(info.xaxis, info.yaxis, info.zaxis);
            // Only a pin whose id equals the selected id becomes current, with type 2. If several
            // match, the last one wins.
            select(pin, info.coid != null && info.coid.equals(selectedCoId));
        }
        invalidate();
    }

    public void insertProcessMarkerList(List<DwgRelevanceCoEvent.DwgProcessInfo> list, String selectedProcessId) {
        for (int i = 0; i < list.size(); i++) {
            DwgRelevanceCoEvent.DwgProcessInfo info = list.get(i);
            // Process pins use shape type 1 and cannot be moved, unlike co pins, which use shape 0
            // and can be moved.
            DrawingDefine.MakerPushpin pin = pushpin(info.formId, i + 1, 1, false, new int[]{92, 88, 249});
            pin.dwgPoint = point(info.xaxis, info.yaxis, info.zaxis);
            select(pin, info.formId != null && info.formId.equals(selectedProcessId));
        }
        invalidate();
    }

    /** Adds a pushpin at the point; selected makes it the current pushpin, modify marks the drawing changed. */
    public void insertTempMarker(double x, double y, double z, boolean selected, boolean modify, boolean refresh, DrawingDefine.MakerPushpin pin) {
        // add then gives the pin a new id, overwriting any id it had.
        pin.dwgPoint = point(x, y, z);
        add(pin);
        if (selected) current = pin;
        if (modify) modified = true;
        if (refresh) invalidate();
    }

    public DrawingDefine.MakerPushpin getCurMakerPushpinAttr() {
        return current;
    }

    public ArrayList<DrawingDefine.MakerPushpin> getAllMakerPushpinAttr() {
        ArrayList<DrawingDefine.MakerPushpin> pins = new ArrayList<>();
        for (DrawingDefine.MakerText m : markers.values()) {
            if (m instanceof DrawingDefine.MakerPushpin) pins.add((DrawingDefine.MakerPushpin) m);
        }
        return pins;
    }

    /** Replaces the look of pushpin id; it keeps its place. */
    public void setMakerPushpin(long id, DrawingDefine.MakerPushpin pin) {
        DrawingDefine.MakerText old = markers.get(id);
        if (old == null) return;
        pin.id = id;
        // A replacement with no point keeps the old position, and the current selection moves to
        // the replacement.
        if (pin.dwgPoint == null) pin.dwgPoint = old.dwgPoint;
        markers.put(id, pin);
        if (current == old) current = pin;
        invalidate();
    }

    public void deleteCurSelectMarker(boolean refresh) {
        if (current != null) {
            // Unlike delete, this leaves the modified flag as it was.
            markers.remove(current.id);
            current = null;
        }
        if (refresh) invalidate();
    }

    public void setMarkerText(long id, DrawingDefine.MakerText text) {
        DrawingDefine.MakerText marker = markers.get(id);
        if (marker != null) {
            marker.text = text.text;
            modified = true;
            invalidate();
        }
    }

    public void delete(long id, boolean refresh) {
        if (markers.remove(id) != null) modified = true;
        if (refresh) invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift acts, so a drag ends in a single pick at the lift point. Nothing happens
        // until load has set a callback.
        if (event.getActionMasked() != MotionEvent.ACTION_UP || callback == null) return true;
        DrawingDefine.DwgPoint pt = toDwg(event.getX(), event.getY());
        Point screen = new Point((int) event.getX(), (int) event.getY());
        switch (mode) {
            case CO_PUSHPIN_MARKER:
            case PROCESS_PUSHPIN_MARKER:
                callback.onPointPicked(pt);
                break;
            case LENGTH:
            case AREA:
                // Each tap adds one point and reports the whole measurement again.
                measurePoints.add(pt);
                callback.onMeasureUpdated(measure());
                break;
            case MARKER:
                DrawingDefine.MakerText text = new DrawingDefine.MakerText();
                text.dwgPoint = pt;
                // A new text marker gets default text and red color, marks the drawing changed and
                // is passed to the callback.
                text.text = "文字";
                text.textRgb = new int[]{255, 0, 0};
                add(text);
                modified = true;
                callback.onTextMarkerSelected(text);
                break;
            default:
                // In other modes a tap selects. A pushpin becomes current. A text marker is
                // reported without changing current. Empty space clears the selection and reports
                // both kinds as not touched.
                DrawingDefine.MakerText hit = hitTest(event.getX(), event.getY());
                if (hit instanceof DrawingDefine.MakerPushpin) {
                    current = (DrawingDefine.MakerPushpin) hit;
                    callback.onPushpinTouched(hit.unique, true, screen);
                } else if (hit != null) {
                    callback.onMarkerTouched(hit, true, screen);
                } else {
                    current = null;
                    callback.onPushpinTouched(null, false, screen);
                    callback.onMarkerTouched(null, false, screen);
                }
        }
        invalidate();
        return true;
    }

    /** Length and angle (mode 1), or area and perimeter (mode 2), of the points picked so far. */
    private DrawingDefine.MeasureInfo measure() {
        int n = measurePoints.size();
        double length = 0, area = 0;
        // The path length adds the segments between consecutive points. Length mode reports it
        // with the angle of the last segment.
        for (int i = 1; i < n; i++) length += distance(measurePoints.get(i - 1), measurePoints.get(i));
        if (mode == DrawingDefine.Mode.LENGTH) {
            if (n < 2) return new DrawingDefine.MeasureInfo(1, 0, 0, null);
            DrawingDefine.DwgPoint a = measurePoints.get(n - 2), b = measurePoints.get(n - 1);
            // The angle is in degrees from the x axis. Points (0,0) then (3,4) give length 5 and
            // about 53.13 degrees.
            return new DrawingDefine.MeasureInfo(1, length, Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x)), null);
        }
        if (n < 3) return new DrawingDefine.MeasureInfo(2, 0, 0, null);
        for (int i = 0; i < n; i++) {
            DrawingDefine.DwgPoint a = measurePoints.get(i), b = measurePoints.get((i + 1) % n);
            // Shoelace sum over the closed polygon. The square (0,0), (2,0), (2,2), (0,2) sums to
            // 8, giving area 4. The perimeter is the path 6 plus the closing side 2, so 8.
            area += a.x * b.y - b.x * a.y;
        }
        return new DrawingDefine.MeasureInfo(2, Math.abs(area) / 2, length + distance(measurePoints.get(n - 1), measurePoints.get(0)), null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // The marker radius and text size are 12 dp, which is 24 pixels at density 2.
        float r = 12 * density;
        paint.setTextSize(r);
        paint.setTextAlign(Paint.Align.CENTER);
        for (DrawingDefine.MakerText m : markers.values()) {
            float[] s = toScreen(m.dwgPoint);
            if (m instanceof DrawingDefine.MakerPushpin) {
                int[] rgb = ((DrawingDefine.MakerPushpin) m).makerRgb;
                paint.setColor(rgb == null ? Color.BLUE : Color.rgb(rgb[0], rgb[1], rgb[2]));
                canvas.drawCircle(s[0], s[1], m == current ? r * 1.3f : r, paint);
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(m.textRgb == null ? Color.RED : Color.rgb(m.textRgb[0], m.textRgb[1], m.textRgb[2]));
            }
            // The text is centered on the point and moved down by a third of the radius so it sits
            // near the middle of a pin.
            canvas.drawText(m.text == null ? "" : m.text, s[0], s[1] + r / 3, paint);
        }
        paint.setColor(Color.MAGENTA);
        // Measure lines join the picked points in order. The area polygon is drawn without its
        // closing side.
        for (int i = 1; i < measurePoints.size(); i++) {
            float[] a = toScreen(measurePoints.get(i - 1)), b = toScreen(measurePoints.get(i));
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
    }

    private DrawingDefine.MakerText hitTest(float x, float y) {
        DrawingDefine.MakerText hit = null;
        for (DrawingDefine.MakerText m : markers.values()) {
            float[] s = toScreen(m.dwgPoint);
            // A tap within 16 dp of a marker's center counts as a hit. The loop keeps the last
            // hit, which is the marker drawn on top.
            if (Math.hypot(s[0] - x, s[1] - y) <= 16 * density) hit = m;
        }
        return hit;
    }

    private float[] toScreen(DrawingDefine.DwgPoint p) {
        // Screen y grows downward while drawing y grows upward, so y is flipped around the view
        // center.
        return new float[]{(float) ((p.x - centerX) * zoom + getWidth() / 2f), (float) (getHeight() / 2f - (p.y - centerY) * zoom)};
    }

    private DrawingDefine.DwgPoint toDwg(float x, float y) {
        // This reverses toScreen. Tapped points always get z 0.
        return point(centerX + (x - getWidth() / 2f) / zoom, centerY + (getHeight() / 2f - y) / zoom, 0);
    }

    private void add(DrawingDefine.MakerText marker) {
        // Ids start at 1 and go up by one for each marker.
        marker.id = nextId++;
        markers.put(marker.id, marker);
    }

    private void select(DrawingDefine.MakerPushpin pin, boolean selected) {
        if (selected) {
            pin.type = 2;
            current = pin;
        }
    }

    private DrawingDefine.MakerPushpin pushpin(String unique, int number, int shapeType, boolean movable, int[] rgb) {
        DrawingDefine.MakerPushpin pin = new DrawingDefine.MakerPushpin();
        pin.unique = unique;
        pin.text = formatMarkerText(number);
        pin.type = 1;
        pin.shapeType = shapeType;
        pin.enableMoved = movable;
        pin.textRgb = new int[]{255, 255, 255};
        pin.makerRgb = rgb;
        add(pin);
        return pin;
    }

    private static DrawingDefine.DwgPoint point(double x, double y, double z) {
        DrawingDefine.DwgPoint p = new DrawingDefine.DwgPoint();
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }

    private static DrawingDefine.Layout layout(long id, String name, int order, boolean active) {
        DrawingDefine.Layout layout = new DrawingDefine.Layout();
        layout.id = id;
        layout.name = name;
        layout.order = order;
        layout.isAcitive = active;
        return layout;
    }

    private static double distance(DrawingDefine.DwgPoint a, DrawingDefine.DwgPoint b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }
}
