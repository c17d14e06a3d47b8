/*
 * A GridView of SeriesGridItems that keeps each item's status in step with selection and focus.
 * The status is 1 for the selected item while the grid is focused, 2 for the remembered item when
 * it is not, and 0 for the rest, and the adapter is refreshed after each change. A click remembers
 * the position and sends a play message with selectTAG and the position. Keys are ignored until
 * setReady. Back, Up from the first row, Right on the last item and Left on the first item go to
 * the host. Left or Right at a row end steps to the neighbouring item.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obderix.factory.adapter.SeriesGridAdapter;
import com.obderix.factory.comclass.SeriesGridItem;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;

public class SeriesGridView extends GridView {
    private int mHSpacing = 0;
    private int mVSpacing = 0;
    /**
     * Remembered position, restored and clamped when the grid regains focus.
     */
    public int preposition = 0;
    int currPage = 0;
    /**
     * Stays 0 until setReady, and until then onKeyDown consumes every key, Back included.
     */
    int isReady = 0;
    /**
     * Set by setTag(int). That overloads View.setTag(Object), so an int argument reaches this
     * field and not the view tag.
     */
    private int selectTAG = 0;
    /**
     * The first selection callback marks preposition instead of the reported position, so a stored
     * position wins over the grid's initial selection.
     */
    private boolean first = true;
    /**
     * Chooses which selector drawable is shown on focus.
     */
    private int isLongList = 0;

    private Handler handler;

    /**
     * Storing the position makes focus return to the clicked item. The play message carries the
     * tag, the position and 0.
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            setPosition(position);
            FactoryUtils.SendOnPlayMessage(handler, selectTAG, position, 0);// 播放视频
        }
    };

    private AdapterView.OnItemSelectedListener onItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Focus decides whether the chosen item gets status 1 (focused) or 2 (remembered).
            boolean focused = parent.hasFocus();
            int len = parent.getCount();
            SeriesGridAdapter adapter = (SeriesGridAdapter) parent.getAdapter();
            if (first) {// 首次进入
                for (int i = 0; i < len; i++) {
                    if (i != preposition) {
                        SeriesGridItem item = (SeriesGridItem) adapter.getItem(i);
                        item.status = 0;
                    } else {
                        SeriesGridItem item = (SeriesGridItem) adapter.getItem(i);
                        if (focused) {
                            item.status = 1;
                        } else {
                            item.status = 2;
                        }
                    }
                }
                first = false;
            } else {
                for (int i = 0; i < len; i++) {

                    if (i != position) {
                        SeriesGridItem item = (SeriesGridItem) adapter.getItem(i);
                        item.status = 0;
                    } else {
                        SeriesGridItem item = (SeriesGridItem) adapter.getItem(i);
                        if (focused) {
                            item.status = 1;
                        } else {
                            item.status = 2;
                        }
                    }
                }
            }
            // The refresh makes the item views redraw with the new statuses.
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private Context context = null;

    public SeriesGridView(Context _context) {
        super(_context);
        context = _context;
        init(context);
    }

    public SeriesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeriesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setContext(Context c) {
        context = c;
    }

    private void init(Context c) {

        setOnItemClickListener(onItemClick);
        setOnItemSelectedListener(onItemSelected);
        setOnFocusChangeListener(OnFocusChangeListenerImpl);
        // The grid starts out unable to take focus until code elsewhere makes it focusable.
        setFocusable(false);// 取消获得焦点
    }

    private OnFocusChangeListener OnFocusChangeListenerImpl = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            SeriesGridView view = (SeriesGridView) v;
            int len = view.getAdapter().getCount();
            SeriesGridAdapter adapter = (SeriesGridAdapter) view.getAdapter();
            if (hasFocus) {
                int c = view.getAdapter().getCount();

                if (isLongList == 0) {
                    view.setSelector(R.drawable.select_bg_on);
                } else {
                    view.setSelector(R.drawable.select_box);
                }

                // An empty adapter is skipped. Otherwise preposition is clamped, so 12 with 10
                // items becomes 9 before it is marked and selected.
                if (c > 0) {
                    if (preposition > c - 1) {
                        preposition = c - 1;
                    }
                    SeriesGridItem item = (SeriesGridItem) adapter.getItem(preposition);

                    item.status = 1;// 网格选中
                    adapter.notifyDataSetChanged();

                    view.setSelection(preposition);
                }
            } else {
                // 设置焦点为空
                view.setSelector(R.drawable.metro_select_null);

                // On losing focus, only the remembered item keeps a mark, which is status 2.
                for (int i = 0; i < len; i++) {

                    SeriesGridItem item = (SeriesGridItem) adapter.getItem(i);
                    if (i == preposition) {
                        item.status = 2;
                    } else {
                        item.status = 0;
                    }
                }

                adapter.notifyDataSetChanged();

            }// if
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // isReady is checked before Back, so Back is swallowed too until setReady.
        boolean result = true;
        if (isReady == 0)
            return result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FactoryUtils.SendBackMessage(handler);
            return result;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            int position = getSelectedItemPosition();
            int numColumns = getNumColumns();

            if (position < numColumns) {
                FactoryUtils.SendUpKeyDown(handler, "SeriesGridView");
                return result;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int position = getSelectedItemPosition();
            int numColumns = getNumColumns();
            int c = getAdapter().getCount();
            // Right on the last item goes to the host even when that item is not in the last
            // column.
            if (position == c - 1) {
                FactoryUtils.SendRightKeyDown(handler, "SeriesGridView");
                return result;
            } else {
                // Wraps to the next row. With 5 columns, Right on position 4 selects 5.
                if (position % numColumns == numColumns - 1) {
                    setSelection(position + 1);
                    return result;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            int position = getSelectedItemPosition();
            int numColumns = getNumColumns();
            if (position == 0) {

                FactoryUtils.SendLeftKeyDown(handler, "SeriesGridView");
                return result;
            } else if (position % numColumns == 0) {
                setSelection(position - 1);
                return result;
            }
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    void setReady() {
        isReady = 1;
    }

    public void setTag(int in) {
        selectTAG = in;
    }

    public void setPosition(int in) {
        preposition = in;
    }

    public void setIsLongList(int longList) {
        isLongList = longList;
    }
}
