// Stand-in for the Highlight guide library (zhy.com.highlight), which no registry serves:
// a guide overlay over an activity that darkens the screen, lights up target views and shows
// a tip layout by each, all at once or one step at a time (enableNext / next).
package zhy.com.highlight;

import android.app.Activity;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.shape.RectLightShape;
import zhy.com.highlight.util.ViewUtils;
import zhy.com.highlight.view.HightLightView;

public class HighLight {

    private static class Step {
        View target;
        int targetId;
        int layoutId;
        HighLightInterface.OnPosCallback pos;
        RectLightShape shape;
        HighLightInterface.OnNextCallback onNext;
    }

    private final Activity activity;
    private final List<Step> steps = new ArrayList<>();
    private boolean autoRemove = true;
    private boolean intercept = true;
    private boolean stepByStep;
    private int current;
    private HightLightView view;

    public HighLight(Activity activity) {
        this.activity = activity;
    }

    /** Whether a tap on the overlay moves on (or closes it). */
    public HighLight autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    /** Whether the overlay keeps touches from the views under it. */
    public HighLight intercept(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    /** Shows the highlights one at a time; next() moves to the following one. */
    public HighLight enableNext() {
        stepByStep = true;
        return this;
    }

    public HighLight setOnLayoutCallback(final HighLightInterface.OnLayoutCallback callback) {
        final View content = content();
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                callback.onLayouted();
            }
        });
        return this;
    }

    public HighLight addHighLight(View target, int tipLayoutId, HighLightInterface.OnPosCallback pos, RectLightShape shape) {
        Step step = new Step();
        step.target = target;
        step.layoutId = tipLayoutId;
        step.pos = pos;
        step.shape = shape;
        steps.add(step);
        if (isShowing() && !stepByStep) {
            render();
        }
        return this;
    }

    public HighLight addHighLight(int targetId, int tipLayoutId, HighLightInterface.OnPosCallback pos, RectLightShape shape) {
        addHighLight((View) null, tipLayoutId, pos, shape);
        steps.get(steps.size() - 1).targetId = targetId;
        return this;
    }

    /** Sets the callback of the highlight added last. */
    public HighLight setOnNextCallback(HighLightInterface.OnNextCallback callback) {
        steps.get(steps.size() - 1).onNext = callback;
        return this;
    }

    public HighLight show() {
        if (view == null) {
            view = new HightLightView(activity);
            if (autoRemove) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        next();
                    }
                });
            }
            view.setClickable(intercept || autoRemove);
            content().addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            current = 0;
        }
        render();
        return this;
    }

    public boolean isShowing() {
        return view != null && view.getParent() != null;
    }

    /** True in step-by-step mode while a further highlight is waiting. */
    public boolean isNext() {
        return stepByStep && current < steps.size() - 1;
    }

    /** Shows the next highlight, or closes the overlay after the last one. */
    public HighLight next() {
        if (isShowing() && isNext()) {
            current++;
            render();
        } else {
            remove();
        }
        return this;
    }

    public void remove() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    public HightLightView getHightLightView() {
        return view;
    }

    private ViewGroup content() {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    private void render() {
        ViewGroup content = content();
        view.removeAllViews();
        view.clearHoles();
        int from = stepByStep ? current : 0;
        int to = stepByStep ? Math.min(current + 1, steps.size()) : steps.size();
        for (int i = from; i < to; i++) {
            Step step = steps.get(i);
            View target = step.target != null ? step.target : content.findViewById(step.targetId);
            View tip = LayoutInflater.from(activity).inflate(step.layoutId, view, false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tip.getLayoutParams();
            if (target != null) {
                RectF rect = new RectF(ViewUtils.getLocationInView(content, target));
                view.addHole(rect, step.shape);
                step.pos.place(rect, lp, content.getWidth(), content.getHeight());
            }
            view.addView(tip, lp);
            if (stepByStep && step.onNext != null) {
                step.onNext.onNext(view, target, tip);
            }
        }
    }
}
