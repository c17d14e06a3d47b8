/*
 * Builds a single horizontal row of SeriesTAGButtons, one per MovieSeries TAG entry, inside an
 * inflated container, and tracks the selected index in tag_v. The buttons report to the internal
 * m_handler, which wraps left and right focus around the row's ends, passes back, up and down to
 * the outer handler, and restyles the buttons on a selection. The selected button keeps status 2
 * while focus is elsewhere. When the view itself gains focus, focus moves to the selected button.
 * The one-argument constructor builds no buttons, so btList stays empty.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obderix.factory.XMLClass.MovieSeries;
import com.obderix.factory.XMLClass.MovieSeriesTAG;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;

import java.util.ArrayList;
import java.util.List;

public class SeriesTAGView extends FrameLayout{ 
	
	private final String TAG = "SeriesTAGView";
	/**
	 * Holds the number of tags after AddChildViews; a local of the same name there holds the
	 * longest title length instead.
	 */
	boolean connect = false;
	public View tmpFocusView = null;
	private Context context;
	private Handler handler;
	private MovieSeries series;
	private List<SeriesTAGButton> btList = new ArrayList<SeriesTAGButton>();
	public int size = 0;
	private int tag_v = 0, series_v = 0;

	FrameLayout container = null;
	public int maxlen = 0;
	private int viewType = 0;

	private List<Button> v_list = new ArrayList<Button>();

	/**
	 * Runs on the thread that creates the view and receives every message the buttons send, since
	 * AddChildViews gives each button this handler.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 9300 is forwarded to the outer handler as a back message.
			case 9300:
				FactoryUtils.SendBackMessage(handler);
				break;				
			case 11002:
			{
				// left on the first button wraps focus to the last one
				Bundle bundle = msg.getData();
				String viewtype = bundle.getString("viewType");
				int selectid = bundle.getInt("selectid");
				int count = btList.size(); 
				if(viewtype.equalsIgnoreCase("SeriesTAGButton") && selectid == 0)
				{
					SeriesTAGButton textbt = btList.get(count -1);
					textbt.bt.requestFocus();
				}
			}
			break ;
			case 11003:
			{
				// right on the last button wraps focus to the first one
				Bundle bundle = msg.getData();
				String viewtype = bundle.getString("viewType");
				int selectid = bundle.getInt("selectid");
				int count = btList.size(); 
				if(viewtype.equalsIgnoreCase("SeriesTAGButton") && selectid == count -1)
				{
					SeriesTAGButton textbt = btList.get(0);
					textbt.bt.requestFocus();
				}
			}
			break ;
			case 9306 :
			{
				// position must be a valid button index; it becomes the new tag_v after every
				// button is reset to status 0.
				int position = msg.getData().getInt("position");
				FactoryUtils.SendRefreshOthersMessageById(handler, position,"SeriesTAGView");
				for(int i = 0 ; i <btList.size() ; i ++)
				{
					SeriesTAGButton textbt = btList.get(i);
					textbt.setStatus(0);
				}
				tag_v = position;
				SeriesTAGButton textbt = btList.get(position);
				// Suppressing the next focus event keeps the status 2 styling from being
				// overwritten when focus moves.
				textbt.setFocusChange(false);
				textbt.setStatus(2);
				
			}
			break;	
			case 11000:
			{
				FactoryUtils.SendUpKeyDown(handler,"SeriesTAGView");
				// The selected button is marked status 2 with its next focus event skipped, so
				// losing focus upward does not reset it to plain.
				SeriesTAGButton textbt = btList.get(tag_v);
				textbt.setFocusChange(false);
				textbt.setStatus(2);
			}
			break ;
			case 11001:
			{

				// Every button is re-armed and cleared first, so only tag_v ends up marked before
				// the down key is passed on.
				for(int i = 0 ; i <btList.size() ; i ++)
				{
					SeriesTAGButton textbt = btList.get(i);
					textbt.setFocusChange(true);
					textbt.setStatus(0);
				}
				SeriesTAGButton textbt = btList.get(tag_v);
				textbt.setFocusChange(false);
				textbt.setStatus(2);
				FactoryUtils.SendDownKeyDown(handler,"SeriesTAGView");
			}
			break ;	
		
			}
		}
	};


	private OnFocusChangeListener OnFocusChangeListenerImpl = new OnFocusChangeListener() {

		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				setFocus();
			}else{
				// Losing focus keeps the selected tag visibly marked with status 2.
				SeriesTAGButton textbt = btList.get(tag_v);
				textbt.setStatus(2);
			}
		}
	};

	public SeriesTAGView(Context _context) {
		super(_context);
		context = _context;
	}

	public SeriesTAGView(Context _context,
			Handler _handler, MovieSeries _series, int _tag) {
		super(_context);
		context = _context;
		handler = _handler;
		series = _series;
		tag_v = _tag;
		// The container must be found before AddChildViews, which adds each button into it.
		View midView = LayoutInflater.from(context).inflate(R.layout.factory_seriestagview, null, false);
		addView(midView);	
		container = (FrameLayout)midView.findViewById(R.id.container);
		AddChildViews();
		setOnFocusChangeListener(OnFocusChangeListenerImpl);
	}
	
	public SeriesTAGView(Context _context,
			Handler _handler, MovieSeries _series, int _tag , int _viewtype) {
		super(_context);
		context = _context;
		handler = _handler;
		series = _series;
		tag_v = _tag;
		viewType = _viewtype;
		View midView = LayoutInflater.from(context).inflate(R.layout.factory_seriestagview, null, false);
		addView(midView);	
		container = (FrameLayout)midView.findViewById(R.id.container);
		AddChildViews();
		setOnFocusChangeListener(OnFocusChangeListenerImpl);
	}

	private void AddChildViews() {
		int len = series.TAG.size();
		maxlen = len ;
		if(len == 0)
			return ;

		int top = 0, left = 0;
		// An out-of-range starting tag is clamped to the last tag, so five tags with _tag 9 start
		// on index 4.
		if(tag_v >= series.TAG.size())
		{
			tag_v  = series.TAG.size()-1;
		}
		MovieSeriesTAG tag = series.TAG.get(tag_v);
		int strlen = 0 ;
		int maxlen = 0 ;
		for (int i = 0; i < len; i++) {
			MovieSeriesTAG Tag = series.TAG.get(i);
			String chname = Tag.title;
			strlen = chname.length();
			if(strlen > maxlen)
				maxlen = strlen;
		}
		SeriesTAGButton textbt ;
		// Each cell is dip10 plus w wide and dip50 high; with W as that width the buttons sit at
		// left 0, W, 2W and so on, all at top 0.
		int h = (int) context.getResources().getDimension(R.dimen.dip50);
		int w;
		// wider buttons when any title is longer than four characters
		if(maxlen>4)
			w = (int) context.getResources().getDimension(R.dimen.dip149);
		else
			w = (int) context.getResources().getDimension(R.dimen.dip100);
		top = 0;
		for (int i = 0; i < len; i++) {
			MovieSeriesTAG Tag = series.TAG.get(i);
			textbt = new SeriesTAGButton(context);
			textbt.setViewType(viewType);
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			String chname = Tag.title;
			lp1.width = (int) context.getResources().getDimension(R.dimen.dip10) + w;
			lp1.height = h;
			lp1.setMargins(left, top, 0, 0);
			left += lp1.width ;
			container.addView(textbt.bt, lp1);
			if(viewType == 0){
				textbt.bt.setTextColor(Color.WHITE);  
				textbt.setBkDrawable(R.drawable.tagselectbg);
			}
			else if(viewType == 1){
				textbt.bt.setTextColor(Color.BLACK);  
				textbt.setBkDrawable(R.drawable.series_downselect_on);
			}
			textbt.bt.setText(chname);
			textbt.bt.setTextSize(22);
			textbt.setHandler(m_handler);
			// Each button gets the row length and its own index so it can tell whether it is first
			// or last.
			textbt.setValue(len, i);

			if(i == tag_v)
			{
				textbt.setStatus(2);
			}
			// Runs after the initial setStatus for every button, so no button starts with a
			// visible background.
			textbt.bt.setBackgroundColor(Color.TRANSPARENT);
			btList.add(textbt);
		}
	}
	
	
	/**
	 * focusChange is re-armed before requestFocus, so the focus event that follows also applies
	 * the focused styling.
	 */
	public void setFocus(){
		SeriesTAGButton textbt = btList.get(tag_v);
		textbt.setStatus(1);
		textbt.setFocusChange(true);
		textbt.bt.setFocusable(true);
		textbt.bt.requestFocus();
	}
	
	/**
	 * intag is not clamped, so it must be below btList.size() or btList.get fails.
	 */
	public void refreshView(int intag){
		tag_v = intag;
		for(int i = 0 ; i < btList.size() ; i ++)
		{
			SeriesTAGButton textbt = btList.get(i);
			textbt.setFocusChange(true);
			textbt.setStatus(0);
		}
		SeriesTAGButton textbt = btList.get(tag_v);
		textbt.setFocusChange(false);
		textbt.setStatus(2);
	}

}
