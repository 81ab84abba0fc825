/*
 * Lets the user draw on a photo and save the result. initView loads the photo downscaled, puts a
 * DoodleView into the canvas frame, and wires the colour swatches, undo, cancel and done.
 * DoodleView keeps each finger stroke as a path with its own paint in photo coordinates, and draws
 * them on screen through a fit-to-view matrix. save renders the strokes onto a copy of the photo
 * at its loaded size without that matrix, so what is written lines up with the photo rather than
 * with the screen.
 */
package com.selroria.mylubancommon.imgedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.selroria.lubanmobile.util.DensityUtil;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mobileui.activity.LbBaseActivity;
import com.selroria.mylubancommon.R;
import com.selroria.mylubancommon.imgedit.view.IMGColorGroup;
import com.selroria.mylubancommon.imgedit.view.IMGColorRadio;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo edit screen: the photo of the "IMAGE_URI" extra (a file Uri) is drawn on by finger in the
 * chosen colour; done writes the drawn photo as JPEG to the "IMAGE_SAVE_PATH" extra and ends with
 * RESULT_OK, cancel ends with RESULT_CANCELED.
 */
public class IMGEditActivity extends LbBaseActivity {

    private static final String TAG = "IMGEditActivity";
    /** Longest side the photo is loaded at. */
    private static final int MAX_SIDE = 2048;

    private DoodleView doodleView;
    private IMGColorGroup colorGroup;

    @Override
    protected void bindView() {
        setContentView(R.layout.activity_img_edit);
        colorGroup = getViewById(R.id.cg_img_edit_colors);
    }

    @Override
    protected void initView() {
        Uri uri = getIntent().getParcelableExtra("IMAGE_URI");
        Bitmap bitmap = uri == null ? null : loadBitmap(uri.getPath());
        // Covers a missing extra as well as a file that cannot be decoded. The screen ends before
        // any view or listener is set up.
        if (bitmap == null) {
            showToast("图片加载失败");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        doodleView = new DoodleView(this, bitmap);
        ((FrameLayout) getViewById(R.id.fl_img_edit_canvas)).addView(doodleView);
        RadioGroup.OnCheckedChangeListener colorListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                doodleView.penColor = colorGroup.getCheckColor();
                // The ring marks the chosen swatch.
                for (int i = 0; i < colorGroup.getChildCount(); i++) {
                    IMGColorRadio radio = (IMGColorRadio) colorGroup.getChildAt(i);
                    radio.setStrokeColor(radio.getId() == checkedId ? 0xFF5C58F9 : Color.TRANSPARENT);
                }
            }
        };
        colorGroup.setOnCheckedChangeListener(colorListener);
        // Called once by hand so that the swatch checked in the layout sets the pen colour and its
        // ring before the user taps anything.
        colorListener.onCheckedChanged(colorGroup, colorGroup.getCheckedRadioButtonId());
        getViewById(R.id.tv_img_edit_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doodleView.undo();
            }
        });
        getViewById(R.id.tv_img_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        getViewById(R.id.tv_img_edit_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample size doubles until the longer side fits. A 5000 x 3000 photo gives 5000/1 and
        // then 5000/2 = 2500, both over 2048, and then 5000/4 = 1250, so sample is 4 and the photo
        // loads at about 1250 x 750. When the bounds pass cannot read the file, outWidth and
        // outHeight are -1, the loop does not run, and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private void save() {
        String savePath = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        File file = new File(savePath);
        // Creates any missing parent folders so the stream can open a file in a folder that does
        // not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality is 90 of 100, and the output has the photo's loaded size, not the
            // screen size.
            doodleView.render().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Logger.error(TAG, "save edited image failed!", e);
            showToast("图片保存失败");
            return;
        }
        // Reached only when compress and close finish without throwing; on a failure the screen
        // stays open and shows a toast.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows the photo fitted to the view and records finger strokes in photo coordinates.
     */
    private static class DoodleView extends View {

        private final Bitmap bitmap;
        /**
         * paths and paints are parallel lists, where entry i of each forms one stroke, so every
         * add and remove touches both.
         */
        private final List<Path> paths = new ArrayList<>();
        private final List<Paint> paints = new ArrayList<>();
        /**
         * matrix maps photo pixels to view pixels, and inverse maps touch points back to photo
         * pixels.
         */
        private final Matrix matrix = new Matrix();
        private final Matrix inverse = new Matrix();
        private final float strokeDp;
        int penColor;

        DoodleView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            strokeDp = DensityUtil.dp2px(context, 4);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // CENTER keeps the aspect ratio and centres the photo. A 1000 x 500 photo in a 500 x
            // 500 view scales by 0.5 and sits 125 px from the top, so a later stroke's screen
            // width maps to twice that in photo pixels.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h),
                    Matrix.ScaleToFit.CENTER);
            matrix.invert(inverse);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = {event.getX(), event.getY()};
            inverse.mapPoints(point);
            // Points are mapped before the switch, so every stroke point is in photo coordinates
            // whatever the action.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Path path = new Path();
                    path.moveTo(point[0], point[1]);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setColor(penColor);
                    // The stroke is kept in photo pixels so it looks the same width on screen.
                    paint.setStrokeWidth(inverse.mapRadius(strokeDp));
                    paths.add(path);
                    paints.add(paint);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move extends the newest stroke, the one that the last ACTION_DOWN started.
                    paths.get(paths.size() - 1).lineTo(point[0], point[1]);
                    break;
                default:
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving the moves that follow
            // ACTION_DOWN.
            return true;
        }

        void undo() {
            if (!paths.isEmpty()) {
                paths.remove(paths.size() - 1);
                paints.remove(paints.size() - 1);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // save and restore keep the matrix from staying on the canvas after this view draws.
            canvas.save();
            canvas.concat(matrix);
            drawContent(canvas);
            canvas.restore();
        }

        private void drawContent(Canvas canvas) {
            canvas.drawBitmap(bitmap, 0, 0, null);
            for (int i = 0; i < paths.size(); i++) {
                canvas.drawPath(paths.get(i), paints.get(i));
            }
        }

        Bitmap render() {
            // Uses the size of the loaded photo and draws without the matrix, so strokes land
            // where they were drawn on the photo.
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            drawContent(new Canvas(result));
            return result;
        }
    }
}
