/*
 * A FrameLayout that hosts a ListView child and draws a draggable fast-scroll thumb along its
 * right edge. When the ListView is added, this view becomes its scroll listener and reads section
 * labels if the unwrapped adapter implements the nested SectionIndexer. onScroll places the thumb
 * in proportion to the list position and schedules ThumbFadeTask on the handler. draw narrows and
 * fades the thumb while fading, and shows the current section label in a track box while dragging.
 * A touch on the thumb starts a drag: the finger's height is mapped to a fraction and
 * scrollToFraction moves the list to it.
 */
package com.cydeza.meicloud.widget.listview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.constant.AppConfig;

/**
 * 快速滚动
 */
public class CustomFastScrollView extends FrameLayout implements
        ViewGroup.OnHierarchyChangeListener, ListView.OnScrollListener {

    /**
     * Top edge of the thumb in this view's coordinates. draw translates the canvas by it, and
     * touch hit tests accept y from thumbOffset to thumbOffset + thumbHeight.
     */
    private int thumbOffset;

    private boolean thumbVisible;

    private ListView listView;

    /**
     * Cleared by scrollToFraction and set again by onScroll, so drag moves ask for a new jump only
     * after the list has reported the last one.
     */
    private boolean scrollReady;

    /***
     * 分段索引数据，拖动时显示对应的字母
     */
    private Object[] sections;
    /**
     * Set only when the unwrapped adapter implements SectionIndexer. The cast in getSections also
     * needs it to extend BaseAdapter.
     */
    private BaseAdapter adapter;
    private Drawable thumb;
    private Drawable track;
    private int thumbHeight, thumbWidth;
    private int defaultThumbWidth;
    private int textWidth;
    private int textHeight;
    /**
     * Added to computed positions, because setSelectionFromTop counts header views but section
     * positions do not.
     */
    private int headerCount;
    /**
     * The last first-visible position seen. It lets onScroll ignore repeated calls that do not
     * move the list, so the fade is not restarted.
     */
    private int lastFirstVisible;
    private boolean dragging;
    private String currentSection;
    private RectF textBounds;
    private Paint textPaint;
    private float textSize;
    private boolean showSectionText;
    /**
     * getSections2 supplies labels whose toString is drawn while dragging. getPositionForSection
     * maps a section index to a position in the adapter, headers excluded.
     */
    public interface SectionIndexer {
        Object[] getSections2();

        int getPositionForSection(int section);
    }


    private Handler handler = new Handler();

    public CustomFastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFastScrollView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * 设置滚动条
     *
     * @param drawable
     */
    private void setThumb(Drawable drawable) {
        thumb = drawable;
        // The width comes from the styled attribute, not from the drawable. The flag makes the
        // next onScroll set the drawable's bounds.
        thumbWidth = defaultThumbWidth;
        thumbHeight = thumb.getIntrinsicHeight();
        thumbNeedsBounds = true;
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable
                    .CustomFastScrollView);
            // Attributes are read by index, so the indices must match the order in
            // R.styleable.CustomFastScrollView. Without attrs every size stays 0.
            textHeight = a.getDimensionPixelSize(0, 0);
            textWidth = a.getDimensionPixelSize(3, 0);
            textSize = a.getDimensionPixelSize(2, 0);
            defaultThumbWidth = a.getDimensionPixelSize(1, 0);
        }
        // The thumb and track drawables are loaded even without attrs, so draw can always use
        // them.
        Resources res = context.getResources();
        setThumb(res.getDrawable(R.drawable.scrollbar));
        track = res.getDrawable(R.drawable.scrollback);
        // Starts true so the first drag move can scroll the list.
        scrollReady = true;
        // A FrameLayout is flagged to skip its own drawing, and the overridden draw only runs once
        // this flag is cleared.
        setWillNotDraw(false);
        // Lets onChildViewAdded pick up the ListView when it is inflated or added as a child.
        setOnHierarchyChangeListener(this);
        textBounds = new RectF();
        fadeTask = new ThumbFadeTask();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void hideThumb() {
        thumbVisible = false;
        invalidate();
    }

    /**
     * Set when draw narrows the thumb during a fade or when a new thumb is set. onScroll then
     * restores full-width bounds once.
     */
    private boolean thumbNeedsBounds;

    /**
     * Posted on the handler after a delay. Its first run starts the fade. From then on, draw keeps
     * invalidating the thumb strip until the alpha reaches 0, then hides the thumb.
     */
    public class ThumbFadeTask implements Runnable {
        long fadeStart;// 标记时间，记录渐隐动画开始时的时间

        long fadeDuration;

        boolean fading;

        void start() {
            fadeDuration = 200;
            fadeStart = SystemClock.uptimeMillis();
            fading = true;
        }

        /**
         * Falls linearly from 255 to 0 over fadeDuration ms. Example: 100 ms into a 200 ms fade
         * gives 255 - 25500/200 = 255 - 127 = 128.
         */
        int currentAlpha() {
            if (!fading)
                return 0xff;
            long now = SystemClock.uptimeMillis();
            if (now > fadeStart + fadeDuration)
                return 0;
            return (int) (0xff - ((now - fadeStart) * 0xff) / fadeDuration);
        }

        @Override
        public void run() {
            // The fade only starts on the first run. A rerun during a fade just refreshes the
            // thumb area or ends the fade.
            if (!fading) {
                start();
                invalidate();
            }
            int current = currentAlpha();
            if (current > 0) {
                int offset = thumbOffset;
                int width = getWidth();
                invalidate(width - thumbWidth, offset, width, offset + thumbHeight);
            } else {
                fading = false;
                hideThumb();
            }
        }
    }

    private ThumbFadeTask fadeTask;

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the thumb and label appear on top of the list.
        super.draw(canvas);
        if (!thumbVisible)
            return;
        int offset = thumbOffset;
        int width = getWidth();
        int alpha = 0xff;
        if (fadeTask.fading) {
            /* 渐隐动画 */
            alpha = fadeTask.currentAlpha();
            // Opacity stays as set until alpha drops below 127, then falls as alpha*2 (126 gives
            // 252). So the thumb fades visibly only in the second half.
            if (alpha < 127) {
                thumb.setAlpha(alpha * 2);
            }
            int thumbRight = width;
            // The thumb narrows toward the right edge as alpha drops. With alpha 128 and
            // thumbWidth 20, its visible width is 128*20/255 = 10 px.
            int thumbLeft = thumbRight - (alpha * thumbWidth / 0xff);
            thumb.setBounds(thumbLeft, 0, thumbRight, thumbHeight);
            thumbNeedsBounds = true;
        }
        // The canvas is not restored. The thumb, track and text below are all placed relative to
        // the thumb's top.
        canvas.translate(0, offset);/* 移动画布到指定纵坐标位置 */
        /* 具体绘制 */
        thumb.draw(canvas);
        if (dragging && showSectionText) {//拖动的时候进行绘制
            track.draw(canvas);
            Paint textPaint = this.textPaint;
            // The track box and text were centred on the thumb in onSizeChanged. Adding descent
            // lowers the baseline so the glyphs sit near the box's middle.
            float textY = (int) (textBounds.top + textBounds.bottom) / 2 + textPaint.descent();
            float textX = (int) (textBounds.left + textBounds.right) / 2;
            canvas.drawText(currentSection, textX, textY, textPaint);
        } else if (alpha == 0) {
            fadeTask.fading = false;
            hideThumb();
        } else {
            // Requests another redraw of the thumb strip, which moves a running fade to its next
            // frame.
            invalidate(width - thumbWidth, offset, width, offset + thumbHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (thumb != null)
            thumb.setBounds(w - thumbWidth, 0, w, thumbHeight);
        // The label box sits just left of the thumb and is centred on it vertically. Example:
        // textHeight 60 and thumbHeight 40 give top = -30 + 20 = -10 and bottom = 50, relative to
        // the thumb's top.
        textBounds.left = w - textWidth - thumbWidth;
        textBounds.right = textBounds.left + textWidth;
        textBounds.top = 0 - textHeight / 2 + thumbHeight / 2;
        textBounds.bottom = textBounds.top + textHeight;
        track.setBounds((int) textBounds.left, (int) textBounds.top, (int) textBounds.right, (int)
                textBounds.bottom);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // maxItem <= 0 means the list fits on screen. The offset is then left alone, which also
        // avoids dividing by zero.
        int maxItem = totalItemCount - visibleItemCount;
        if (maxItem > 0 && !dragging) { /* listView 可以滑动且thumb不在正在拖拽 */
            int scrollbar = getHeight() - thumbHeight;
            /* 更新thumb的位置 */
            thumbOffset = scrollbar * firstVisibleItem / maxItem;
            if (thumbNeedsBounds) { /* 需要重新设置thumb的边界 */
                int width = getWidth();
                thumb.setBounds(width - thumbWidth, 0, width, thumbHeight);
                thumbNeedsBounds = false;
            }
        }

        // Marks the jump from scrollToFraction as done, so the next drag move may scroll again.
        scrollReady = true;
        /* listView 第一个可以显示的itemPosition是否改变, 避免第二次调用onScroll导致的alpha重置 */
        if (firstVisibleItem == lastFirstVisible)
            return;
        lastFirstVisible = firstVisibleItem;
        // A hidden or fading thumb is shown again at full opacity, with visibility taken from
        // AppConfig.enabled.
        if (!thumbVisible || fadeTask.fading) {
            thumbVisible = AppConfig.enabled;
            thumb.setAlpha(0xff);
        }
        /* 重置渐隐动画 */
        handler.removeCallbacks(fadeTask);
        // Ends any running fade, so draw uses full alpha and width until the next delayed run.
        fadeTask.fading = false;


        // While dragging, the fade is scheduled by ACTION_UP instead.
        if (!dragging) {
            handler.postDelayed(fadeTask, 1500);
        }
    }

    private void getSections() {
        // A HeaderViewListAdapter is unwrapped so that the header count is known and the inner
        // adapter is checked for SectionIndexer. Without SectionIndexer, sections keep their old
        // value, so they stay null on a first call.
        HeaderViewListAdapter wrapperAdapter = null;
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {//判断adapter的类型是否为HeaderViewListAdapter
            wrapperAdapter = (HeaderViewListAdapter) adapter;
            headerCount = wrapperAdapter.getHeadersCount();//获取头部容器的数量
            adapter = wrapperAdapter.getWrappedAdapter();//  获取包含的listview的适配器
        }
        if (adapter instanceof SectionIndexer) {
            this.adapter = (BaseAdapter) adapter;
            sections = ((SectionIndexer) this.adapter).getSections2();
        }
    }

    public void onChildViewAdded(View parent, View child) {
        if (child instanceof ListView) {
            listView = (ListView) child;
            // Replaces any scroll listener already set on the list.
            listView.setOnScrollListener(this);// 添加滚动监听
            getSections();
        }
    }

    public void onChildViewRemoved(View parent, View child) {
        // References are dropped so a removed list and its adapter are no longer used.
        if (child == listView) {
            listView = null;
            sections = null;
            adapter = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A DOWN inside the visible thumb takes the gesture from the ListView. The same DOWN and
        // the events after it then go to this view's onTouchEvent.
        if (thumbVisible && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (ev.getX() > getWidth() - thumbWidth && ev.getY() >= thumbOffset
                    && ev.getY() <= thumbOffset + thumbHeight) {
                dragging = true;
                return true;
            }
        }
        return false;
    }

    /**
     * 进行滚动，根据按下或者滑动时所在的位置，滑动页面，根据item中是否存在sectionText确定需要显示的textview内容
     *
     * @param fraction
     */
    private void scrollToFraction(float fraction) {
        int count = listView.getCount();
        scrollReady = false; /* listView正在处理Scroll事件 */
        int pos;
        int section = -1;
        // Needs at least two sections. Otherwise the position is simply proportional, for example
        // count 40 and fraction 0.5 give 20.
        if (sections != null && sections.length > 1) {
            int nSections = sections.length;
            section = (int) (fraction * nSections);
            // A fraction of 1.0 gives nSections, which is clamped to the last section.
            if (section >= nSections)
                section = nSections - 1;
            SectionIndexer baseAdapter = (SectionIndexer) adapter;
            int sectionPos = baseAdapter.getPositionForSection(section);/* 根据section得到List的位置 */
            int nextSec = section + 1;
            // The last section runs to the end of the list.
            int nextSecPos = count;
            if (section < nSections - 1) {
                nextSecPos = baseAdapter.getPositionForSection(nextSec);
            }
            pos = sectionPos;
            // Sections can share a start. Example: positions 0,10,10,30, count 40, fraction 0.3
            // gives section 1 at 10 with next section also at 10. The walk back reaches section 0
            // at position 0, so interpolation spans sections 0 to 2.
            if (nextSecPos == sectionPos) {
                /* 出现不同section的数据共享position的情况 */
                int prevSec = section;
                /* 得到上面section，直到得到一个不同的位置 */
                while (prevSec > 0) {
                    prevSec--;
                    int prevPos = baseAdapter.getPositionForSection(prevSec);
                    if (prevPos != sectionPos) {
                        pos = prevPos;
                        section = prevSec;
                        break;
                    }
                }
            }
            // Later sections starting at the same nextSecPos are skipped, which widens
            // nextFraction to cover all of them.
            int checkSec = nextSec + 1;
            while (checkSec < nSections &&
                    baseAdapter.getPositionForSection(checkSec) == nextSecPos) {
                ++checkSec;
                ++nextSec;
            }
            float prevFraction = section / (float) nSections;
            float nextFraction = nextSec / (float) nSections;
            // Linear interpolation inside the section range. Example: starts 0,10,20,30, count 40,
            // fraction 0.6 gives section 2 (20 to 30) and fractions 0.5 to 0.75, so pos = 20 +
            // 10*0.1/0.25 = 24.
            pos = pos + (int) ((nextSecPos - pos) * (fraction - prevFraction) /
                    (nextFraction - prevFraction));
            if (pos > count - 1)
                pos = count - 1;
        } else {
            pos = (int) ((count) * fraction);
        }
        int posOffset = pos + headerCount;/* 加上header的数量 */

        // An offset of 0 puts the item flush with the list's top. The scroll this triggers calls
        // onScroll, which sets scrollReady again.
        listView.setSelectionFromTop(posOffset, 0);
        if (section >= 0) {
            currentSection = sections[section].toString();//取出所对应的sections的字母内容
            // A label that is a single space is treated as blank and gets no bubble.
            showSectionText = currentSection.length() != 1 || currentSection.charAt(0) != ' ';
            showSectionText &= section < sections.length;
        } else {
            showSectionText = false;
        }

    }

    private void cancelListTouch() {

        // A synthetic ACTION_CANCEL makes the ListView drop touch state from the DOWN it may
        // already have handled. The event is recycled after use.
        MotionEvent cancelTouch = MotionEvent
                .obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        listView.onTouchEvent(cancelTouch);
        cancelTouch.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            if (me.getX() > getWidth() - thumbWidth && me.getY() >= thumbOffset && me.getY() <= thumbOffset + thumbHeight) {
                dragging = true;
                // The adapter may be set after the list was added, so section lookup is retried
                // when a drag starts.
                if (adapter == null && listView != null)
                    getSections();
                cancelListTouch();
                return true;
            }
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            if (dragging) {
                dragging = false;
                // Ending a drag restarts the fade, which begins 1000 ms after the finger lifts.
                handler.removeCallbacks(fadeTask);
                handler.postDelayed(fadeTask, 1000);
                return true;
            }
        } else if (me.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                int viewHeight = getHeight();/* CustomFastScrollView的高度 */
                // The thumb's bottom ends up 10 px below the finger. Example: y 300 and
                // thumbHeight 40 give offset 270, spanning 270 to 310. The value is then clamped
                // to 0..height - thumbHeight.
                thumbOffset = (int) me.getY() - thumbHeight + 10;
                if (thumbOffset < 0)
                    thumbOffset = 0;
                else if (thumbOffset + thumbHeight > viewHeight)
                    thumbOffset = viewHeight - thumbHeight;
                if (scrollReady) {
                    // Maps the clamped offset to 0..1. Example: height 1000, thumbHeight 40 and
                    // offset 480 give 0.5.
                    float fraction = ((float) thumbOffset)
                            / ((float) (viewHeight - thumbHeight));
                    scrollToFraction(fraction);
                }
                return true;
            }
        }
        // Touches that are not part of a thumb drag go to FrameLayout's normal handling.
        return super.onTouchEvent(me);
    }

    /**
     * Scroll state changes are ignored. Thumb timing comes only from onScroll and touch events.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

}
