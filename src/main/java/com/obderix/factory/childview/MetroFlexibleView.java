/*
 * Builds a horizontally scrolling grid of up to seven image tiles from a ViewList, placing each
 * button at fixed AbsoluteLayout coordinates, giving it a bitmap and wiring explicit D-pad
 * neighbours by item count. Clicks and button messages reach m_handler or the click listener,
 * which forward them to the handler given to the constructor through FactoryUtils. When a D-pad
 * key has no explicit neighbour, the key listener stores the button in tmpFocusView, tells the
 * outer handler and hides the highlight, so setFocus can later return focus there. m_handler also
 * redraws every tile on its 9400 and 9401 messages and is handed to observers on two content URIs.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.XMLClass.ViewList;
import com.obderix.factory.comclass.ViewLayout;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.databases.FavoriteObserver;
import com.obderix.hitv.databases.PlayRecObserver;

import java.util.ArrayList;
import java.util.List;

public class MetroFlexibleView extends FrameLayout {
	private static final Uri PLAYREC_ALL_URI = Uri.parse("content://com.obderix.hitv.databases.PlayRecProvider/playrecs");
	private static final Uri FAVORITES_ALL_URI = Uri.parse("content://com.obderix.hitv.databases.FavoriteProvider/favorites");
	private final String TAG = "MetroFlexibleView";
	private Handler handler;
	private Handler mainHandler;
	private Context context;
	
	boolean connect = false;
	private ViewList viewList;
	/**
	 * Button that focus last left through an edge without a neighbour; setFocus returns focus to
	 * it, and it stays null until such a key or setFocus runs.
	 */
	public View tmpFocusView = null;
	private Button transImage = null;
	private HorizontalScrollView scrollView;
	
	/**
	 * Index i here matches index i in viewList.views and the button's view id, which the focus
	 * wiring and the redraw loops rely on.
	 */
	private List<HiImageButton> v_list = new ArrayList<HiImageButton>();

	/**
	 * These defaults hold only for the one-argument constructor; the three-argument one replaces w
	 * and h with dimension values and recomputes c_w and c_h. With the defaults, c_w =
	 * (500+35-4)/2 = 265 and c_h = (510+35-4)/2 = 270 by integer division.
	 */
	private int w = 500;
	private int h = 510;
	private int space = 20;
	private int c_space = 4;
	private int c_w = (w + 35 - c_space) / 2;
	private int c_h = (h + 35 - c_space) / 2;
	private int margin_l = 0;
	private int margin_t = 0;

	private View selectView = null;
	
	/**
	 * The first four entries are always built; counts 5, 6 and 7 append one, two or three more.
	 */
	private List<AbsoluteLayout.LayoutParams> v_layout = new ArrayList<AbsoluteLayout.LayoutParams>();
	
	/**
	 * The cast holds because this listener is set only on the HiImageButtons built in the
	 * constructor.
	 */
	private OnClickListener MetroFlexibleButtonOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			HiImageButton bt = (HiImageButton) v;
			String onSelect = bt.vData.onSelect;
			FactoryUtils.SendOnSelectMessage(handler, onSelect, v);
		}
	};
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates this view, so the cases
	 * below run on that thread.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9300: { // back
				FactoryUtils.SendBackMessage(handler);
			break;
			}
			case 9302: { // on select
				Bundle bundle = msg.getData();
				selectView = (View) msg.obj;
				String onSelect = bundle.getString("onSelect");
				FactoryUtils.SendOnSelectMessage(handler, onSelect, selectView);
				break;
			}
			// With layout left 100, top 0, w 200 and h 150, the highlight becomes 240 by 190 with
			// margins (130, 0). The cast assumes transImage's parent gives it FrameLayout params.
			case 9307: { // focus moved: place the highlight over the focused item
				Bundle bundle = msg.getData();
				ViewLayout layout = (ViewLayout) bundle.getSerializable("layout");
				int line = bundle.getInt("line");
				transImage.setVisibility(View.VISIBLE);
				float x = scrollView.getX();
				Rect re = new Rect();
				scrollView.getDrawingRect(re);
				float trans_x = scrollView.getTranslationX();
				Rect rect = new Rect();
				scrollView.getLocalVisibleRect(rect);
				Rect r = new Rect();
				scrollView.getGlobalVisibleRect(r);
				float pivotx = scrollView.getPivotX();
				float ss = scrollView.getX();
				LayoutParams lp = (LayoutParams) transImage.getLayoutParams();
				lp.width = layout.w + 40;
				lp.height = layout.h + 40;
				lp.setMargins(layout.left + 30, layout.top, 0, 0);
				transImage.setLayoutParams(lp);
				break;
			}
			case 9400: { // play records changed
				// Loops over viewList.views but indexes v_list, so both lists must keep the same
				// length, as the constructor builds them.
				int size = viewList.views.size();
				for (int i = 0; i < size; i++) {
					HiView hiv = viewList.views.get(i);
					v_list.get(i).reDraw();
				}
				break;
			}
			case 9401: { // favorites changed
				int size = viewList.views.size();
				for (int i = 0; i < size; i++) {
					HiView hiv = viewList.views.get(i);
					v_list.get(i).reDraw();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	public void setMainHandler(Handler _Handler) {
		mainHandler = _Handler;
	}
	
	public MetroFlexibleView(Context _context) {
		super(_context);
		context = _context;
	}
	
	public MetroFlexibleView(Context _context, Handler _handler, ChildView childview) {
		super(_context);
		context = _context;
		handler = _handler;
		// getDimension gives pixels as a float; the cast truncates any fraction.
		w = (int) context.getResources().getDimension(R.dimen.dip500);
		h = (int) context.getResources().getDimension(R.dimen.dip510);
		c_w = (w + 35 - c_space) / 2;
		c_h = (h + 35 - c_space) / 2;

		// childview.object must be a ViewList, otherwise this cast throws.
		viewList = (ViewList) childview.object;
		View flexibleView = LayoutInflater.from(context).inflate(R.layout.factory_metroflexible, null, false);
		addView(flexibleView);
		transImage = (Button) flexibleView.findViewById(R.id.transimage);
		// The highlight starts hidden and is neither clickable nor focusable, so D-pad focus never
		// lands on it; the 9307 case shows and moves it.
		transImage.setVisibility(View.INVISIBLE);
		transImage.setClickable(false);
		transImage.setFocusable(false);
		transImage.setBackgroundResource(R.drawable.select_bg);
		
		scrollView = (HorizontalScrollView) flexibleView.findViewById(R.id.hs);
		// Each bitmap is decoded once and shared by the buttons that use it; buttons from index 4
		// on reuse the hot bitmap.
		Bitmap bmp_hot = BitmapFactory.decodeResource(this.getResources(), R.drawable.hot);
		Bitmap bmp_pr = BitmapFactory.decodeResource(this.getResources(), R.drawable.myplayrec);
		Bitmap bmp_fav = BitmapFactory.decodeResource(this.getResources(), R.drawable.myfav);
		Bitmap bmp_tvhot = BitmapFactory.decodeResource(this.getResources(), R.drawable.tvhot);
		AbsoluteLayout ll = (AbsoluteLayout) flexibleView.findViewById(R.id.container);
		int v_count = viewList.views.size();
		
		// With the default sizes, layout2 starts at x = 0+500+20-35 = 485, layout3 at x =
		// 500+20+265+4-70 = 719, and layout4 at y = 270+4-35 = 239.
		AbsoluteLayout.LayoutParams layout1 = new AbsoluteLayout.LayoutParams(w, h, margin_l, margin_t);
		AbsoluteLayout.LayoutParams layout2 = new AbsoluteLayout.LayoutParams(c_w, c_h, margin_l + w + space - 35, margin_t);
		AbsoluteLayout.LayoutParams layout3 = new AbsoluteLayout.LayoutParams(c_w, c_h, margin_l + w + space + c_w + c_space - 70, margin_t);

		// layout4 is as wide as the large tile and sits under layouts 2 and 3.
		AbsoluteLayout.LayoutParams layout4 = new AbsoluteLayout.LayoutParams(w, c_h, margin_l + w + space - 35, margin_t + c_h + c_space - 35);
		v_layout.add(layout1);
		v_layout.add(layout2);
		v_layout.add(layout3);
		v_layout.add(layout4);

		// Any count outside 5 to 7 keeps only four entries, so a count above 7 makes
		// v_layout.get(4) throw IndexOutOfBoundsException in the loop below.
		if (v_count == 5) {
			AbsoluteLayout.LayoutParams layout5_1 = new AbsoluteLayout.LayoutParams(w, h, margin_l + w * 2 + space * 2 - 70, margin_t);
			v_layout.add(layout5_1);
		} else if (v_count == 6) {
			AbsoluteLayout.LayoutParams layout5_2 = new AbsoluteLayout.LayoutParams(w, c_h, margin_l + w * 2 + space * 2 - 70, margin_t);
			AbsoluteLayout.LayoutParams layout6_2 = new AbsoluteLayout.LayoutParams(w, c_h, margin_l + w * 2 + space * 2 - 70, margin_t + c_h + c_space - 35);
			v_layout.add(layout5_2);
			v_layout.add(layout6_2);
		} else if (v_count == 7) {
			AbsoluteLayout.LayoutParams layout5_3 = new AbsoluteLayout.LayoutParams(w, c_h, margin_l + w * 2 + space * 2 - 70, margin_t);
			// For seven items a fourth column starts at x = 1500+60-105 = 1455 with the default
			// sizes.
			AbsoluteLayout.LayoutParams layout6_3 = new AbsoluteLayout.LayoutParams(w, c_h, margin_l + w * 3 + space * 3 - 105, margin_t);
			AbsoluteLayout.LayoutParams layout7_3 = new AbsoluteLayout.LayoutParams(w, c_h, margin_l + w * 2 + space * 2 - 70, margin_t + c_h + c_space - 35);
			v_layout.add(layout5_3);
			v_layout.add(layout6_3);
			v_layout.add(layout7_3);
		}

		for (int i = 0; i < v_count; i++) {
			HiImageButton v = new HiImageButton(context);
			ll.addView(v, v_layout.get(i));
			v.setClickable(true);
			v.setFocusable(true);
			switch(i) {
			case 0:
				v.setBitmap(bmp_hot);
				break;
			case 1:
				v.setBitmap(bmp_pr);
				break;
			case 2:
				v.setBitmap(bmp_fav);
				break;
			case 3:
				v.setBitmap(bmp_tvhot);
				break;
			default:
				v.setBitmap(bmp_hot);
				break;
			}
			// The view id equals the index, which is what the setNextFocus*Id calls below refer
			// to.
			v.setId(i);
			v.setData(viewList.views.get(i));
			v.setHandler(m_handler);
			v.setOnKeyListener(MetroFlexibleButtonOnKey);
			v.setOnClickListener(MetroFlexibleButtonOnClick);
			v_list.add(v);
		}

		// Any direction left unset keeps the value -1, which the key listener treats as the edge
		// of the grid; for four items, Left on button 0 goes to the outer handler. Counts 1 to 3
		// set no neighbours at all.
		if (v_count == 4) {
			v_list.get(0).setNextFocusRightId(v_list.get(1).getId());
			v_list.get(1).setNextFocusRightId(v_list.get(2).getId());
			v_list.get(3).setNextFocusUpId(v_list.get(1).getId());
			v_list.get(3).setNextFocusLeftId(v_list.get(0).getId());
			v_list.get(2).setNextFocusLeftId(v_list.get(1).getId());
			v_list.get(1).setNextFocusLeftId(v_list.get(0).getId());
		} else if (v_count == 5) {
			v_list.get(0).setNextFocusRightId(v_list.get(1).getId());
			v_list.get(1).setNextFocusRightId(v_list.get(2).getId());
			v_list.get(2).setNextFocusRightId(v_list.get(4).getId());
			v_list.get(3).setNextFocusRightId(v_list.get(4).getId());
			v_list.get(3).setNextFocusUpId(v_list.get(1).getId());
			v_list.get(4).setNextFocusLeftId(v_list.get(2).getId());
			v_list.get(3).setNextFocusLeftId(v_list.get(0).getId());
			v_list.get(2).setNextFocusLeftId(v_list.get(1).getId());
			v_list.get(1).setNextFocusLeftId(v_list.get(0).getId());
		} else if (v_count == 6) {
			v_list.get(0).setNextFocusRightId(v_list.get(1).getId());
			v_list.get(1).setNextFocusRightId(v_list.get(2).getId());
			v_list.get(2).setNextFocusRightId(v_list.get(4).getId());
			v_list.get(3).setNextFocusRightId(v_list.get(5).getId());
			v_list.get(5).setNextFocusUpId(v_list.get(4).getId());
			v_list.get(3).setNextFocusUpId(v_list.get(1).getId());
			v_list.get(5).setNextFocusLeftId(v_list.get(3).getId());
			v_list.get(4).setNextFocusLeftId(v_list.get(2).getId());
			v_list.get(3).setNextFocusLeftId(v_list.get(0).getId());
			v_list.get(2).setNextFocusLeftId(v_list.get(1).getId());
			v_list.get(1).setNextFocusLeftId(v_list.get(0).getId());
		} else if (v_count == 7) {
			v_list.get(0).setNextFocusRightId(v_list.get(1).getId());
			v_list.get(1).setNextFocusRightId(v_list.get(2).getId());
			v_list.get(2).setNextFocusRightId(v_list.get(4).getId());
			v_list.get(3).setNextFocusRightId(v_list.get(6).getId());
			v_list.get(4).setNextFocusRightId(v_list.get(5).getId());
			v_list.get(3).setNextFocusUpId(v_list.get(1).getId());
			v_list.get(6).setNextFocusUpId(v_list.get(4).getId());
			v_list.get(6).setNextFocusLeftId(v_list.get(3).getId());
			v_list.get(5).setNextFocusLeftId(v_list.get(4).getId());
			v_list.get(4).setNextFocusLeftId(v_list.get(2).getId());
			v_list.get(3).setNextFocusLeftId(v_list.get(0).getId());
			v_list.get(2).setNextFocusLeftId(v_list.get(1).getId());
			v_list.get(1).setNextFocusLeftId(v_list.get(0).getId());
		}
		// Needs at least one item, since get(0) throws on an empty list.
		v_list.get(0).requestFocus();
		v_list.get(0).setFocusable(true);
		PlayRecObserver cpo= new PlayRecObserver(m_handler);
		// With notifyForDescendants false, only changes reported for exactly these URIs reach the
		// observers.
		context.getContentResolver().registerContentObserver(PLAYREC_ALL_URI, false, cpo);
		FavoriteObserver cpo2= new FavoriteObserver(m_handler);
		context.getContentResolver().registerContentObserver(FAVORITES_ALL_URI, false, cpo2);
	}

	/**
	 * Falls back to the first button when no edge focus was stored, and does nothing when there
	 * are no buttons.
	 */
	public void setFocus () {
		if (tmpFocusView != null) {
			tmpFocusView.requestFocus();
			tmpFocusView.setFocusable(true);
		} else {
			int len = v_list.size();
			if (len > 0) {
				tmpFocusView = v_list.get(0);
				tmpFocusView.requestFocus();
				tmpFocusView.setFocusable(true);
			}
		}
	}
	
	/**
	 * Acts only on ACTION_DOWN. Returning true consumes the key, so the framework's own focus
	 * search does not run; keys that have a neighbour return false and move by the ids set in the
	 * constructor.
	 */
	private OnKeyListener MetroFlexibleButtonOnKey = new OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
				int action = event.getAction();
				if (action == KeyEvent.ACTION_DOWN) {
					switch(keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP: {
							int upNextId = v.getNextFocusUpId();
							if (upNextId == -1) {
								tmpFocusView = v;
								FactoryUtils.SendUpKeyDown(handler, TAG);
								transImage.setVisibility(View.INVISIBLE);
								return true;
							}
							break;
						}
						case KeyEvent.KEYCODE_DPAD_DOWN: {
							int downNextId = v.getNextFocusDownId();
							// Down only records the button: it sends nothing, keeps the highlight
							// and does not consume the key.
							if (downNextId == -1) {
								tmpFocusView = v;
							}
							break;
						}
						case KeyEvent.KEYCODE_DPAD_LEFT: {
							int leftNextId = v.getNextFocusLeftId();
							if (leftNextId == -1) {
								tmpFocusView = v;
								FactoryUtils.SendLeftKeyDown(handler, TAG);
								transImage.setVisibility(View.INVISIBLE);
								return true;
							}
							break;
						}
						case KeyEvent.KEYCODE_DPAD_RIGHT: {
							int rightId = v.getNextFocusRightId();
							if (rightId == -1) {
								tmpFocusView = v;
								FactoryUtils.SendRightKeyDown(handler, TAG);
								transImage.setVisibility(View.INVISIBLE);
								return true;
							}
							break;
						}
					}
				}
			return false;
		}
	};
 }
