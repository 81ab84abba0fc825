// Stand-in for com.chad.library (RecyclerView adapter helper): the base adapter, under its shrunk name.
package com.chad.library.a.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.a.a.c.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows in order: header layout, data rows (bound by a(holder, item)), footer layout, load-more row.
 * With no data and a hint set, the hint row stands in for the data (below the header when c(true)).
 */
public abstract class c_2<T> extends RecyclerView.Adapter<e_2> {
    public static final int HEADER_VIEW = 0x111;
    public static final int LOADING_VIEW = 0x222;
    public static final int FOOTER_VIEW = 0x333;
    public static final int EMPTY_VIEW = 0x555;
    private static final int LOAD_DEFAULT = 1, LOAD_LOADING = 2, LOAD_FAIL = 3, LOAD_END = 4;

    /** Retry callback of a hint. */
    public interface b { void a(); }

    /** Asked for the next page when the list nears its end. */
    public interface e { void a(); }

    protected Context k;
    protected List<T> n_2;
    private final int layoutResId;
    private LinearLayout headerLayout, footerLayout;
    private FrameLayout emptyLayout;
    private boolean showHint, headerAndEmpty;
    private d.a_2 clickListener;
    private d.c longClickListener;
    private e loadMoreListener;
    private int loadStatus = LOAD_DEFAULT, preLoadNumber = 1;
    private RecyclerView recyclerView;

    public c_2(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.n_2 = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void a(e_2 holder, T item);

    // ---- data ----
    // An add to an empty list refreshes every row: the hint row that stood for the data goes and
    // the load-more row comes, so the rows are not just the inserted ones.

    public List<T> g() {
        return n_2;
    }

    public T c(int position) {
        return position >= 0 && position < n_2.size() ? n_2.get(position) : null;
    }

    public void a(List<T> data) {
        n_2 = data == null ? new ArrayList<T>() : data;
        loadStatus = LOAD_DEFAULT;
        notifyDataSetChanged();
    }

    public void a(T item) {
        n_2.add(item);
        if (n_2.size() == 1) notifyDataSetChanged();
        else notifyItemInserted(n_2.size() - 1 + h());
    }

    public void a(int position, T item) {
        n_2.add(position, item);
        if (n_2.size() == 1) notifyDataSetChanged();
        else notifyItemInserted(position + h());
    }

    public void a(int position, List<T> items) {
        n_2.addAll(position, items);
        if (n_2.size() == items.size()) notifyDataSetChanged();
        else notifyItemRangeInserted(position + h(), items.size());
    }

    public void b(List<T> items) {
        n_2.addAll(items);
        if (n_2.size() == items.size()) notifyDataSetChanged();
        else notifyItemRangeInserted(n_2.size() - items.size() + h(), items.size());
    }

    public void b(int position, T item) {
        n_2.set(position, item);
        notifyItemChanged(position + h());
    }

    public void b(int position) {
        n_2.remove(position);
        notifyItemRemoved(position + h());
        notifyItemRangeChanged(position + h(), n_2.size() - position);
    }

    // ---- listeners ----

    public void a(d.a_2 listener) {
        clickListener = listener;
    }

    public void a(d.c listener) {
        longClickListener = listener;
    }

    // ---- header / footer ----

    public LinearLayout k() {
        return headerLayout;
    }

    public LinearLayout l() {
        return footerLayout;
    }

    public int h() {
        return headerLayout == null || headerLayout.getChildCount() == 0 ? 0 : 1;
    }

    public int i() {
        return footerLayout == null || footerLayout.getChildCount() == 0 ? 0 : 1;
    }

    public void b(View header) {
        if (headerLayout == null) headerLayout = newRowLayout(header.getContext());
        headerLayout.addView(header);
        // Adding the first header view, removing the last one, and the same steps for the footer
        // all refresh the whole list here. The library notifies only the header or footer row as
        // inserted or removed, so there that row animates and here it does not.
        if (headerLayout.getChildCount() == 1) notifyDataSetChanged();
    }

    /** Puts the view in the header's first place, replacing what was there. */
    public void c(View header) {
        if (h() == 0) {
            b(header);
        } else {
            headerLayout.removeViewAt(0);
            headerLayout.addView(header, 0);
        }
    }

    public void m() {
        if (h() == 0) return;
        headerLayout.removeAllViews();
        notifyDataSetChanged();
    }

    public void e(View header) {
        if (h() == 0) return;
        headerLayout.removeView(header);
        if (headerLayout.getChildCount() == 0) notifyDataSetChanged();
    }

    public void d(View footer) {
        if (footerLayout == null) footerLayout = newRowLayout(footer.getContext());
        footerLayout.addView(footer);
        if (footerLayout.getChildCount() == 1) notifyDataSetChanged();
    }

    public void f(View footer) {
        if (i() == 0) return;
        footerLayout.removeView(footer);
        if (footerLayout.getChildCount() == 0) notifyDataSetChanged();
    }

    private static LinearLayout newRowLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    // ---- hint (shown while there is no data) ----

    /** Shows an image and a text while the list is empty; tapping it calls retry when given. */
    public void a(Context context, int imageRes, String text, final b retry) {
        LinearLayout hint = new LinearLayout(context);
        hint.setOrientation(LinearLayout.VERTICAL);
        hint.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(context);
        image.setImageResource(imageRes);
        hint.addView(image);
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xff999999);
        label.setPadding(0, 24, 0, 0);
        hint.addView(label);
        if (retry != null) hint.setOnClickListener(v -> retry.a());
        g(hint);
    }

    /** Shows the view (a hint, a loading view) while the list is empty; null shows none. */
    public void g(View view) {
        if (view == null) { n(); return; }
        if (emptyLayout == null) {
            emptyLayout = new FrameLayout(view.getContext());
            emptyLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        emptyLayout.removeAllViews();
        emptyLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showHint = true;
        notifyDataSetChanged();
    }

    public void n() {
        if (!showHint) return;
        showHint = false;
        notifyDataSetChanged();
    }

    /** Whether the header stays above the hint. */
    public void c(boolean headerAndEmpty) {
        this.headerAndEmpty = headerAndEmpty;
    }

    private boolean hintShown() {
        return showHint && n_2.isEmpty();
    }

    // ---- load more ----

    public void a(e listener) {
        loadMoreListener = listener;
        loadStatus = LOAD_DEFAULT;
    }

    public void d(int preLoadNumber) {
        this.preLoadNumber = preLoadNumber;
    }

    /** Loading done, more may follow. */
    public void e() {
        setLoadStatus(LOAD_DEFAULT);
    }

    /** No more pages. */
    public void d() {
        setLoadStatus(LOAD_END);
    }

    /** Loading failed; tapping the row tries again. */
    public void f() {
        setLoadStatus(LOAD_FAIL);
    }

    private void setLoadStatus(int status) {
        if (loadMoreCount() == 0) return;
        loadStatus = status;
        notifyItemChanged(getItemCount() - 1);
    }

    private int loadMoreCount() {
        return loadMoreListener == null || n_2.isEmpty() ? 0 : 1;
    }

    private void requestMore() {
        loadStatus = LOAD_LOADING;
        if (recyclerView != null) {
            recyclerView.post(() -> loadMoreListener.a());
        } else {
            loadMoreListener.a();
        }
    }

    // ---- expandable items (positions count the header row) ----

    /** Expands the item at position; returns how many rows were inserted. */
    public int a(int position, boolean animate, boolean shouldNotify) {
        int index = position - h();
        a_2<?> item = expandableAt(index);
        if (item == null) return 0;
        int count = item.isExpanded() ? 0 : insertSubItems(index, item);
        item.setExpanded(true);
        if (shouldNotify) {
            if (animate) {
                notifyItemChanged(position);
                notifyItemRangeInserted(position + 1, count);
            } else {
                notifyDataSetChanged();
            }
        }
        return count;
    }

    public void a(int position, boolean animate) {
        a(position, animate, true);
    }

    public void e(int position) {
        a(position, true, true);
    }

    /** Collapses the item at position; returns how many rows were removed. */
    public int b(int position, boolean animate, boolean shouldNotify) {
        int index = position - h();
        a_2<?> item = expandableAt(index);
        if (item == null) return 0;
        int count = removeSubItems(item);
        item.setExpanded(false);
        if (shouldNotify) {
            if (animate) {
                notifyItemChanged(position);
                notifyItemRangeRemoved(position + 1, count);
            } else {
                notifyDataSetChanged();
            }
        }
        return count;
    }

    public void b(int position, boolean animate) {
        b(position, animate, true);
    }

    public void f(int position) {
        b(position, true, true);
    }

    /** Data index of the expandable item holding this one, or -1. */
    public int d(T item) {
        for (int i = n_2.indexOf(item) - 1; i >= 0; i--) {
            Object o = n_2.get(i);
            if (o instanceof a_2 && ((a_2<?>) o).getSubItems() != null && ((a_2<?>) o).getSubItems().contains(item)) {
                return i;
            }
        }
        return -1;
    }

    private a_2<?> expandableAt(int index) {
        T item = c(index);
        return item instanceof a_2 ? (a_2<?>) item : null;
    }

    /** Inserts the sub items (and those of already expanded sub items) after index; returns how many. */
    @SuppressWarnings("unchecked")
    private int insertSubItems(int index, a_2<?> item) {
        if (item.getSubItems() == null) return 0;
        int at = index + 1;
        for (Object sub : item.getSubItems()) {
            n_2.add(at, (T) sub);
            int inner = sub instanceof a_2 && ((a_2<?>) sub).isExpanded() ? insertSubItems(at, (a_2<?>) sub) : 0;
            at += 1 + inner;
        }
        return at - index - 1;
    }

    private int removeSubItems(a_2<?> item) {
        int count = 0;
        if (!item.isExpanded() || item.getSubItems() == null) return 0;
        for (Object sub : item.getSubItems()) {
            int i = n_2.indexOf(sub);
            if (i < 0) continue;
            if (sub instanceof a_2) count += removeSubItems((a_2<?>) sub);
            n_2.remove(i);
            count++;
        }
        return count;
    }

    // ---- RecyclerView.Adapter ----

    /** View type of the data row at index; multi-type adapters answer per item. */
    protected int itemTypeAt(int index) {
        return 0;
    }

    /** Layout inflated for a data row of this view type. */
    protected int layoutForType(int viewType) {
        return layoutResId;
    }

    @Override
    public int getItemCount() {
        if (hintShown()) return 1 + (headerAndEmpty ? h() : 0);
        return h() + n_2.size() + i() + loadMoreCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (hintShown()) return headerAndEmpty && h() == 1 && position == 0 ? HEADER_VIEW : EMPTY_VIEW;
        if (position < h()) return HEADER_VIEW;
        int index = position - h();
        if (index < n_2.size()) return itemTypeAt(index);
        return index - n_2.size() < i() ? FOOTER_VIEW : LOADING_VIEW;
    }

    @Override
    public e_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        k = parent.getContext();
        switch (viewType) {
            case HEADER_VIEW:
                return new e_2(headerLayout);
            case FOOTER_VIEW:
                return new e_2(footerLayout);
            case EMPTY_VIEW:
                return new e_2(emptyLayout);
            case LOADING_VIEW:
                return loadMoreHolder();
        }
        final e_2 holder = new e_2(LayoutInflater.from(k).inflate(layoutForType(viewType), parent, false));
        // The click and long-press listeners are put on every data row and read the listener
        // fields only at click time, so a listener set after rows exist still works. The library
        // hooks a row's clicks only when a listener is already set as the row is created.
        holder.itemView.setOnClickListener(v -> {
            int index = holder.getLayoutPosition() - h();
            if (clickListener != null && index >= 0) clickListener.a(this, v, index);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int index = holder.getLayoutPosition() - h();
            if (longClickListener == null || index < 0) return false;
            longClickListener.a(this, v, index);
            // Here every long press on a data row is consumed while a listener is set. In the
            // library the long-click listener returns a boolean that decides whether the press is
            // consumed.
            return true;
        });
        return holder;
    }

    private e_2 loadMoreHolder() {
        // The load-more row is a bare TextView with three fixed texts. The library inflates a
        // load-more layout that can be replaced, with a progress bar and separate views for
        // loading, failed and end.
        TextView row = new TextView(k);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, 30, 0, 30);
        row.setTextColor(0xff999999);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOnClickListener(v -> {
            if (loadStatus != LOAD_FAIL) return;
            requestMore();
            ((TextView) v).setText(loadText());
        });
        return new e_2(row);
    }

    private String loadText() {
        switch (loadStatus) {
            case LOAD_FAIL:
                return "加载失败，点击重试";
            case LOAD_END:
                return "没有更多数据了";
            default:
                return "正在加载...";
        }
    }

    @Override
    public void onBindViewHolder(e_2 holder, int position) {
        if (loadMoreCount() == 1 && loadStatus == LOAD_DEFAULT && position >= getItemCount() - preLoadNumber) {
            requestMore();
        }
        switch (holder.getItemViewType()) {
            case HEADER_VIEW:
            case FOOTER_VIEW:
            case EMPTY_VIEW:
                break;
            case LOADING_VIEW:
                ((TextView) holder.itemView).setText(loadText());
                break;
            default:
                a(holder, c(position - h()));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onViewAttachedToWindow(e_2 holder) {
        super.onViewAttachedToWindow(holder);
        a(holder);
    }

    /** Header, footer, hint and load-more rows span the whole width of a staggered grid. */
    public void a(e_2 holder) {
        int type = holder.getItemViewType();
        boolean special = type == HEADER_VIEW || type == FOOTER_VIEW || type == EMPTY_VIEW || type == LOADING_VIEW;
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (special && params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
        }
    }
}
