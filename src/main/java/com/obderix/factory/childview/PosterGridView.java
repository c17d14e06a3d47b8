/*
 * A GridView of posters that passes edge navigation to a host Handler through FactoryUtils. A
 * D-pad press that would leave the grid at its top, bottom, left or right edge becomes a message
 * instead of moving the selection, and Back is always passed on. A click selects the position,
 * stores the item in FactoryUtils.poster and sends the item's onSelect string. Keys 1 to 9 open a
 * GotoOthersPageDialog preset to that page. Mouse-wheel scrolling is collapsed by a Timer into a
 * single up or down message, and vertical touch flings become down or up messages. isReady gates
 * every key except Back.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obderix.factory.adapter.PosterAdapter2;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.GridPosterItem;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.view.GotoOthersPageDialog;

import java.util.Timer;
import java.util.TimerTask;

public class PosterGridView extends GridView {
    private int mHSpacing = 0;
    private int mVSpacing = 0;
    /**
     * Position last passed to setPosition, after clamping to the adapter count.
     */
    private int preposition = 0;
    /**
     * Records the selected position at the most recent Right key press.
     */
    private int preselect = 0;
    int currPage = 0;
    /**
     * Zero means not ready: onKeyDown consumes every key except Back, and a click also refreshes
     * the adapter.
     */
    private int isReady = 0;
    private Handler handler;
    /**
     * Pending wheel-scroll timer; each new scroll event cancels it and replaces it.
     */
    private Timer scrollTimer;

    /**
     * The adapter must be a PosterAdapter2. The selection moves to the clicked position before the
     * item is published and its onSelect is sent.
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PosterAdapter2 adapter = (PosterAdapter2) parent.getAdapter();
            GridPosterItem item = adapter.getItem(position);
            setPosition(position);
            if (isReady == 0)
                adapter.notifyDataSetChanged();
            FactoryUtils.poster.setValue(item);
            FactoryUtils.SendOnSelectMessage(handler, item.onSelect, parent);
        }
    };

    /**
     * When the detector reports the event as handled, the grid's own touch handling does not run
     * for that event.
     */
    private View.OnTouchListener GridViewOnTouch =
            new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event)
                {
                    return mGestureDetector.onTouchEvent(event);
                }
            };
    private Context context = null;
    private GestureDetector mGestureDetector=null;

    /**
     * Scroll amount for the pending timer; its sign picks the direction of the message sent.
     */
    private float vScroll = 0;

    public PosterGridView(Context _context) {
        super(_context);
        context = _context;
        init(context);
    }

    public PosterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PosterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setContext(Context c) {
        context = c;
    }

    /**
     * Sets the focused selector at the start and installs the click, touch and focus listeners.
     */
    private void init(Context c) {
        mGestureDetector=new GestureDetector(context,new LearnGestureListener());
        setSelector(R.drawable.poster_select_bg);
        setOnItemClickListener(onItemClick);
        setOnTouchListener(GridViewOnTouch);
        setOnFocusChangeListener(OnFocusChangeListenerImpl);
    }

    /**
     * Swaps the selector between the highlight drawable and an empty one, so the selection frame
     * shows only while the grid has focus.
     */
    private View.OnFocusChangeListener OnFocusChangeListenerImpl = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            PosterGridView view = (PosterGridView) v;
            if (hasFocus) {
                view.setSelector(R.drawable.poster_select_bg);
            } else {
                view.setSelector(R.drawable.metro_select_null);
            }
        }
    };

    public void setHandler(Handler _handler) {
        handler = _handler;
    }

    public void setHorizontalSpacing(int hSpacing) {
        mHSpacing = hSpacing;
        super.setHorizontalSpacing(hSpacing);
    }

    public void setVerticalSpacing(int vSpacing) {
        mVSpacing = vSpacing;
        super.setVerticalSpacing(vSpacing);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Returning true without calling super consumes the key, so the grid selection does not move.
     * Keys that are not handed off fall through to GridView's own handling at the end.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back is sent even before the grid is ready.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FactoryUtils.SendBackMessage(handler);
        } else {
            if (isReady == 0)
                return result;

            if (keyCode >= KeyEvent.KEYCODE_1
                    && keyCode <= KeyEvent.KEYCODE_9) {
                GotoOthersPageDialog dialog = new GotoOthersPageDialog(context,
                        R.style.MyAlertDialog, handler);
                // The key codes for 1 to 9 follow KEYCODE_0 in order, so pressing 7 gives page 7.
                int key = keyCode - KeyEvent.KEYCODE_0;
                dialog.setPage(key);
                dialog.show();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                int position = getSelectedItemPosition();
                int numColumns = getNumColumns();
                // Positions below the column count form the first row. With 4 columns, Up on
                // positions 0 to 3 goes to the host.
                if (position < numColumns) {
                    FactoryUtils.SendUpKeyDown(handler, "PosterGridView");
                    return result;

                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                int position = getSelectedItemPosition();
                int numColumns = getNumColumns();
                int c = getAdapter().getCount();

                // This is the last index of the row before the last row. Example: 10 items in
                // 4 columns gives (9 / 4) * 4 - 1 = 7, so positions 8 and 9 send down.
                int value = ((c - 1) / numColumns) * numColumns - 1;

                // With a single row the value goes negative. It is clamped to 0, so every position
                // except 0 sends down.
                if (value < 0) {
                    value = 0;
                }

                if (position > value) {

                    FactoryUtils.SendDownKeyDown(handler, "PosterGridView");
                    return result;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // The left column is where position mod columns is 0, which is positions 0, 4 and
                // 8 with 4 columns.
                if (getSelectedItemPosition() % getNumColumns() == 0) {
                    FactoryUtils.SendLeftKeyDown(handler, "PosterGridView");
                    return result;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int position = getSelectedItemPosition();
                int numColumns = getNumColumns();
                int c = getAdapter().getCount();

                // The right edge is the last column or the last item of a short final row. With 10
                // items in 4 columns, Right on 3, 7 or 9 goes to the host.
                if (position % numColumns == numColumns - 1
                        || position == c - 1) {
                    FactoryUtils.SendRightKeyDown(handler, "PosterGridView");
                    preselect = position;
                    return result;
                }
                preselect = position;
            }

            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void setReady(int v) {
        isReady = v;
    }

    /**
     * Clamps to the last index. For example, with 5 items a request for 8 selects position 4.
     */
    public void setPosition(int in) {
        PosterAdapter2 adapter = (PosterAdapter2) getAdapter();
        int c = adapter.getCount();
        if (c > in) {
            preposition = in;
            setSelection(preposition);
        } else {
            preposition = c - 1;
            setSelection(preposition);
        }
    }


    /**
     * Joystick move events return false, so they are left unhandled. Pointer scroll events are
     * collapsed into one message. Pointer hover moves are consumed. Everything else goes to
     * GridView.
     */
    public boolean onGenericMotionEvent(MotionEvent paramMotionEvent) {
        boolean result = true;
        boolean enableGenericMotion = false;

        if (((paramMotionEvent.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) && paramMotionEvent.getAction() == MotionEvent.ACTION_MOVE) {// 忽略摇杆移动事件
            enableGenericMotion = false;
        } else {
            enableGenericMotion = true;
        }
        if (enableGenericMotion) {
            if ((paramMotionEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {// 指针设备的滚动事件
                switch (paramMotionEvent.getAction()) {
                    case MotionEvent.ACTION_SCROLL:
                        // Cancelling the pending timer also clears vScroll, so only the latest
                        // scroll event's value decides the direction.
                        if (scrollTimer != null) {
                            vScroll = 0;
                            scrollTimer.cancel();
                            scrollTimer = null;
                        }
                        scrollTimer = new Timer();
                        final Timer timer = scrollTimer;
                        // Fires 300 ms after the last scroll event and then cancels its own timer,
                        // so the repeat period never recurs. It runs on the Timer thread; only
                        // handler messages leave it, and the field is cleared only while it still
                        // holds this timer.
                        scrollTimer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                // AXIS_VSCROLL is positive when the wheel scrolls up, so positive
                                // or zero sends Up and negative sends Down.
                                if (vScroll >= 0) {
                                    FactoryUtils.SendUpKeyDown(handler, "PosterGridView");
                                } else {
                                    FactoryUtils.SendDownKeyDown(handler, "PosterGridView");
                                }
                                vScroll = 0;
                                timer.cancel();
                                if (scrollTimer == timer)
                                    scrollTimer = null;
                            }
                        }, 300, 300);

                        paramMotionEvent.getActionMasked();
                        vScroll += paramMotionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                        result = true;
                        break;
                    // Hover moves are consumed here and never reach GridView.
                    case MotionEvent.ACTION_HOVER_MOVE:
                        result = true;
                        break;
                    default:
                        result = super.onGenericMotionEvent(paramMotionEvent);
                        break;
                }

            } else {
                result = super.onGenericMotionEvent(paramMotionEvent);
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Turns vertical flings into host navigation messages. Horizontal flings send nothing but are
     * still reported as handled.
     */
    class LearnGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY)
        {
            int FLING_MIN_DISTANCE = 100;// 移动最小距离
            // A start Y minus end Y above 100 means the finger moved up the screen, and that sends
            // Down. For example, 500 to 350 gives 150. The opposite direction sends Up only when
            // CommonDefine.catepage is above 1.
            if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE)
            {
                System.out.println("Fling DOWN");
                FactoryUtils.SendDownKeyDown(handler, "PosterGridView");
            }
            else if (e1.getY() - e2.getY() < -FLING_MIN_DISTANCE)
            {
                System.out.println("Fling UP");
                if (CommonDefine.catepage > 1)
                {
                    FactoryUtils.SendUpKeyDown(handler, "PosterGridView");
                }
            }

            return true;
        }

    }


}
