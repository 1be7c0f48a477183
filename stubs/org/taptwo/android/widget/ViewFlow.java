// Stand-in for the ViewFlow widget (org.taptwo.android.widget.ViewFlow): shows one page of its
// adapter at a time, filling the view; setSelection or a horizontal fling switches the page.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ViewFlow extends AdapterView<Adapter> {

    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    private Adapter adapter;
    /**
     * Only one page view is kept and handed back as convertView; the library's ViewFlow also keeps
     * neighbouring pages as a side buffer.
     */
    private View page;
    private int current = -1;
    private ViewSwitchListener listener;
    private final GestureDetector detector;

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Pages change only on a fling, at once; the library's ViewFlow follows the drag
                // and scrolls to the nearest page.
                if (adapter == null || Math.abs(vx) <= Math.abs(vy)) {
                    return false;
                }
                // left fling (negative velocity) = next page, right = previous
                int next = Math.max(0, Math.min(current + (vx < 0 ? 1 : -1), adapter.getCount() - 1));
                if (next != current) {
                    setSelection(next);
                }
                return true;
            }
        });
    }

    public void setAdapter(Adapter adapter, int position) {
        this.adapter = adapter;
        page = null;
        current = -1;
        removeAllViewsInLayout();
        setSelection(position);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setAdapter(adapter, 0);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(int position) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        current = Math.max(0, Math.min(position, adapter.getCount() - 1));
        View view = adapter.getView(current, page, this);
        if (view != page) {
            removeAllViewsInLayout();
            addViewInLayout(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
            page = view;
        }
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onSwitched(view, current);
        }
    }

    @Override
    public View getSelectedView() {
        return page;
    }

    @Override
    public int getSelectedItemPosition() {
        return current;
    }

    // The detector sees every event here (also those a page's list handles); a fling takes them over.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return detector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN already reached the detector through onInterceptTouchEvent
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            detector.onTouchEvent(ev);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (page != null) {
            page.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (page != null) {
            page.layout(0, 0, right - left, bottom - top);
        }
    }
}
