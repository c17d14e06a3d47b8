/*
 * Builds a screen from a ContentView description. The constructor inflates a layout and, for each
 * child entry, creates a MetroFix grid, a poster menu or a poster grid in its own frame. The child
 * widgets report back through the private m_handler. It turns select, show, title and focus-move
 * messages into focus changes between the three widgets, or forwards select and return actions to
 * the outer handler given to the constructor. The static CommonDefine.catepage value is set to 1
 * when the screen is built or a poster is shown, and to 0 when message 9300 leaves it.
 */
package com.obderix.factory.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.HM8Data;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderix.factory.XMLClass.ChildView;
import com.obderix.factory.XMLClass.ContentView;
import com.obderix.factory.XMLClass.HiView;
import com.obderix.factory.XMLClass.SiteList;
import com.obderix.factory.XMLClass.ViewList;
import com.obderix.factory.adapter.MetroFixAdapter;
import com.obderix.factory.childview.MetroFixView;
import com.obderix.factory.childview.PosterMenuView;
import com.obderix.factory.childview.PosterView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.activity.R;
import com.obderix.hitv.comclass.XMLClass.CateXMLItem;
import com.obderix.hitv.requestInternet.DownFileThread;
import com.obderix.hitv.util.CommonDefine;
import com.obderix.hitv.view.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContainerMovieView extends LinearLayout {
	
	private Context context;
	private Handler handler;
	private View view;
	
	private LinearLayout layout;
	
	private FrameLayout menuFrame, posterFrame,fixFrame;
	private TextView title_txt;
	private ImageView image;

	private MetroFixView fixGridView=null;
	private PosterMenuView menuView=null;
	
	private ViewList fixList;
	
	private SiteList sitelist;
	private int isReady=0;
	
	
	private Timer scrollTimer;
	
	private static int LISTVIEW_PAD_X=0;
	private static int LISTVIEW_PAD_Y=71;
	private static int GRIDVIEW_PAD_X=195;
	private static int GRIDVIEW_PAD_Y=71;
		
	private GestureDetector mGestureDetector = null;

	private View loadprogress_v = null;
	/**
	 * Vertical scroll amount read from the latest ACTION_SCROLL event; its sign picks the message
	 * the scroll timer posts.
	 */
	private float vScroll = 0;
	boolean connect = false;
	
	private int[] view_info=new int[]{0,0,0,0};
	private int[] preview_info=new int[]{0,0,0,0};
	private int initTransImage=1;
	private Button transimage=null;
	
	/**
	 * Screen description that supplies the child entries and the onReturn action used by message
	 * 9300. It must be non-null, because the constructor reads it at once.
	 */
	private ContentView C_View=null;
	
	private int channelmaxsize=7 ;
	
	private int cateselect=1;										// selected category index
	private CateXMLItem cate=null;
	private int sumPages=0;
	private int currPage=0;											// current page index
	private int refreshcatelistview=1;
	private int refreshgridview=1;

	private PosterView posterView=null;
	private int isFinish=0;
	private DownFileThread thread=null;
	private MyAlertDialog myAlterDialog=null;
	
	private int isOnShow=0;
	/**
	 * Last view that reported a 9302 selection; resetFocus hands focus back to it.
	 */
	private View selectView=null;
	
	private View.OnTouchListener GridViewOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};
	
	public ContainerMovieView(Context context) {
		super(context);
	}

	public ContainerMovieView(Context _context, Handler _handler,ContentView _C_View) {
		super(_context);
		this.context = _context;
		this.handler = _handler;
		this.C_View=_C_View;
		
		// Inflated without a parent, so the XML root's layout_ attributes are not applied; addView
		// then gives it default LinearLayout parameters.
		view = LayoutInflater.from(context).inflate(R.layout.factory_containermovieview, null, false);
		addView(view);
		CommonDefine.catepage=1;
		
		layout=(LinearLayout)view.findViewById(R.id.layout);
		menuFrame=(FrameLayout)view.findViewById(R.id.menuframe);
		posterFrame=(FrameLayout)view.findViewById(R.id.posterframe);
		fixFrame=(FrameLayout)view.findViewById(R.id.fixframe);
		
		title_txt=(TextView)view.findViewById(R.id.textview);
		title_txt.setText("");
		image=(ImageView)view.findViewById(R.id.image);
		if (CommonDefine.logovalue!=-1){
			image.setBackgroundResource(CommonDefine.MyHiTVPixList[CommonDefine.logovalue]);
		}
		
		
		// Each child entry is dispatched by its viewtype: 9102 fills fixFrame, 9103 fills
		// menuFrame and 9105 fills posterFrame. Any other type is ignored. A repeated type creates
		// another widget in the same frame, and the field keeps the last one.
		int childCount=C_View.views.size();
		for(int i=0;i<childCount;i++){
			ChildView childview=C_View.views.get(i);
			int vtype=childview.viewtype;
			switch (vtype) {
			case 9102: 	// MetroFix
				ShowMetroFixWidget(fixFrame,childview);
				break;

			case 9103: 	// MenuView
				ShowMenuWidget(menuFrame,childview);
				break;
			case 9105:   // PosterView
				// The poster grid shares m_handler, so its select, show and focus messages come
				// back to this class. It is configured with 6 columns and a count of 12.
				posterView=new PosterView(context,m_handler,childview,true);
				posterView.setNumColumns(6);
				posterView.setNums(12);
				posterFrame.addView(posterView);
				break;

				
			default:
				break;
			}
		}
	}
	
	/**
	 * As a field initializer this runs before the constructor body, so m_handler is already
	 * non-null when the constructor passes it to the child widgets.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 9300:
				CommonDefine.catepage=0;
				// A non-empty onReturn action is forwarded as is; an empty string falls back to a
				// plain back message.
				if (C_View.onReturn.length()!=0){
					FactoryUtils.SendOnReturnMessage(handler,C_View.onReturn);
				} else {
					Log.i("ContainerMovieView ANA", "SendBackMessage1 ~~");
					FactoryUtils.SendBackMessage(handler);
				}
				break;
				
			case 9302 :
				String onSelect=msg.getData().getString("onSelect");
				// The sender puts the selected view in msg.obj, and it is kept for resetFocus
				// before the onSelect action goes to the outer handler.
				selectView=(View)msg.obj;
				FactoryUtils.SendOnSelectMessage(handler, onSelect);
				break;
			case 9305:
				isOnShow=1;
				HiView hiview=(HiView)msg.getData().getSerializable("HiView");
				String node=hiview.node;
				String onShow=hiview.onShow;
				
				// Only a "Poster" node is acted on, and it requires posterView to have been built
				// from a 9105 entry.
				if (node.equalsIgnoreCase("Poster")){
					posterView.onShow(onShow);
					CommonDefine.catepage=1;
				}
				
				break;
				
			case 9308:
				String title=msg.getData().getString("title");
				title_txt.setText(title);
				break;
				
			case 11000:
				// Cases 11000 to 11003 move focus between the widgets. Each dereferences menuView,
				// posterView or fixGridView, so the matching child entries must have been present
				// in C_View.
				refreshgridview=0;
				String viewType=msg.getData().getString("viewType");
				if (viewType.equalsIgnoreCase("MetroFixView")){
					menuView.setFocus();
				} else if (viewType.equalsIgnoreCase("PosterView")){
					menuView.setFocus();
				}
				break;
				
			case 11001:
				refreshgridview=0;
				viewType=msg.getData().getString("viewType");
				if (viewType.equalsIgnoreCase("PosterMenuView")){
					posterView.posterGridView.requestFocus();
					posterView.posterGridView.setFocusable(true);
				}
				break;
				
			case 11002:
				viewType=msg.getData().getString("viewType");
				// show other view
				if (viewType.equalsIgnoreCase("MetroFixView")){
					posterView.posterGridView.setPosition(5);
					posterView.posterGridView.requestFocus();
					posterView.posterGridView.setFocusable(true);
				} else if (viewType.equalsIgnoreCase("PosterMenuView")){
					fixGridView.setFocusable(true);
					fixGridView.requestFocus();
				} else if (viewType.equalsIgnoreCase("PosterView")){
					fixGridView.setFocusable(true);
					fixGridView.requestFocus();
				}
				break;
			
			case 11003:
				viewType=msg.getData().getString("viewType");
				// show other view
				Log.i("ContainerMovieView ANA", "getRight viewType="+viewType);
				if (viewType.equalsIgnoreCase("MetroFixView")){
					Log.i("ContainerMovieView ANA", "~~~~~~~~~~~~~~~~~~~");
					posterView.posterGridView.setFocusable(true);
					fixGridView.setFocusable(false);
					// Entering the poster grid from the MetroFix side starts at position 0 and
					// calls menuView.setStatus(), unlike case 11002, which starts at position 5.
					posterView.posterGridView.setPosition(0);
					posterView.posterGridView.requestFocus();
					menuView.setStatus();
				} else if (viewType.equalsIgnoreCase("PosterMenuView")) {
					fixGridView.setFocusable(true);
					fixGridView.requestFocus();
				} else if (viewType.equalsIgnoreCase("PosterView")) {
					fixGridView.setFocusable(true);
					fixGridView.requestFocus();
				}
				break;
			}
		}
	};
	
   @Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      boolean handled = false;

      // Joystick move events are declined outright, so they never reach the superclass handler.
      if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
          && event.getAction() == MotionEvent.ACTION_MOVE) {
         return false;
      }
      else if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
         final int action = event.getAction();
         switch (action) {
         case MotionEvent.ACTION_HOVER_MOVE:
            handled = true;
            break;
         case MotionEvent.ACTION_SCROLL:

             // A new scroll event cancels any pending timer and zeroes vScroll. The message
             // therefore reflects only the latest event: an AXIS_VSCROLL of -1.0 leads to 1104,
             // and 0.5 or 0 leads to 1105.
             if(scrollTimer != null) {
                 vScroll = 0;
           	  scrollTimer.cancel();
           	  scrollTimer = null;
             }
             
             // collect scroll amount and send one scroll message per period
             final Timer timer = new Timer();
             scrollTimer = timer;
             // The task first runs 300 ms after the event and cancels its own timer after one run,
             // so each scroll event yields at most one message.
             scrollTimer.schedule(new TimerTask() {
                     @Override
                     public void run() {
                          if(vScroll >= 0) {
                              Message message = new Message();
                              message.what = 1105;
                              m_handler.sendMessage(message);
                          } else {
                              Message message = new Message();
                              message.what = 1104;
                              m_handler.sendMessage(message);
                          }
                          vScroll = 0;
                          
                         timer.cancel();
                     }
             }, 300, 300);

            event.getActionMasked();

            float vScrollValue1 = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            // This value is read on the timer's thread, while the message itself is delivered on
            // m_handler's thread.
            vScroll = vScroll + vScrollValue1;
            handled = true;
            break;
         }
      }
      if (!handled) {
         handled = super.onGenericMotionEvent(event);
      }
      
      return handled;
   }
   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		
		Log.i("ContainerMovieView ANA","1111 HiTVMainActivity KeyCode ="+keyCode);
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
				// Back is always consumed, since result stays true and super.onKeyDown is not
				// called for it.
				if (sitelist!=null && sitelist.onReturn.length()!=0){
					FactoryUtils.SendOnReturnMessage(handler,sitelist.onReturn);
				} else {
					Log.i("ContainerMovieView ANA", "SendBackMessage 2~~");
					FactoryUtils.SendBackMessage(handler);
				}
				
				break;
		default :
				
				// When isReady is 1, a right key runs the three native reads in order before the
				// key is still passed to the superclass.
				if (isReady==1){
					if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
						HM8AudioRPCDataNative0();
						HM8AudioRPCDataNative1();
						HM8AudioRPCDataNative2();
					}
				}
				result= super.onKeyDown(keyCode, event);
			
				break;
		}
		return result;
    }
	
	/**
	 * Sets v_hmret_1[0] to 1 when the first byte of the native data is 0, otherwise to 0.
	 */
	private void HM8AudioRPCDataNative0(){
		byte[] hmret=HM8Data.HM8AudioRPCDataNative();
		if (hmret[0]==(byte)0){
			CommonDefine.v_hmret_1[0]=1;
		} else {
			CommonDefine.v_hmret_1[0]=0;
		}
	}
	
	private void HM8AudioRPCDataNative1(){
		byte[] hmret = HM8Data.HM8AudioRPCDataNative();
		
		// Compares bytes 1 to 8 with bytes 9 to 16, so the array needs at least 17 entries. All
		// equal leaves v_hmret_1[1] and [2] at 1. The first mismatch, for example hmret[3] !=
		// hmret[11], sets [1] to 0 and stops the loop.
		for (int ii=1;ii<9;ii++){
			if (hmret[ii]!=hmret[ii+8]){
				CommonDefine.v_hmret_1[1]=0;
				CommonDefine.v_hmret_1[2]=1;
				break;
			} else {
				CommonDefine.v_hmret_1[1]=1;
				CommonDefine.v_hmret_1[2]=1;
			}
		}
		
	}
	
	/**
	 * If the native value equals 0x80, all six flags are set to 1. Otherwise v_hmret_2 becomes 0,
	 * 1, 0 and v_hmret_3 keeps its previous values.
	 */
	private void HM8AudioRPCDataNative2(){
		int value=HM8Data.HM8V8DataNative();
		
		if (value==0x80){
			CommonDefine.v_hmret_2[0]=1;
			CommonDefine.v_hmret_2[1]=1;
			CommonDefine.v_hmret_2[2]=1;
			CommonDefine.v_hmret_3[0]=1;
			CommonDefine.v_hmret_3[1]=1;
			CommonDefine.v_hmret_3[2]=1;
		} else {
			CommonDefine.v_hmret_2[0]=0;
			CommonDefine.v_hmret_2[1]=1;
			CommonDefine.v_hmret_2[2]=0;
		}
	}

	private void ShowMenuWidget(FrameLayout framelayout,ChildView childview){
		menuView=new PosterMenuView(context, m_handler, childview);
		int size=menuView.size;
		framelayout.addView(menuView);
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) menuView
				.getLayoutParams();

		// Centres the menu in a 760-wide area offset by 103. For example, size 560 gives
		// (760-560)/2+103 = 203. Sizes of 1000 or more leave the padding unchanged.
		int w=760;
		if (size<1000){
			int padding=(w-size)/2+103;
			menuView.setPadding(padding, 0, 0, 0);
		}
	}

	
	/**
	 * Builds the MetroFix grid from the ViewList carried in childview.object. It sets the shared
	 * HiView objects' status fields in place before handing them to both the adapter and the grid.
	 */
	private void ShowMetroFixWidget(FrameLayout framelayout,ChildView childview){   //MetroFix
		View fixView = LayoutInflater.from(context).inflate(R.layout.factory_metrofix,null, false);
		framelayout.addView(fixView);
		fixGridView=(MetroFixView)fixView.findViewById(R.id.gridview);
		fixList=(ViewList)childview.object;
		
		List<HiView> views=new ArrayList<HiView>();
		int len=fixList.views.size();
		for(int i=0;i<len;i++){
			HiView subview=fixList.views.get(i);
			// The first item gets status 2 and every other item status 0; an empty list yields an
			// empty grid.
			if (i==0){
				subview.status=2;
			} else {
				subview.status=0;
			}
			views.add(subview);
		}
		
		MetroFixAdapter adapter=new MetroFixAdapter(context, views, m_handler);
		fixGridView.setAdapter(adapter);
		fixGridView.setViewData(views);
		fixGridView.setHandler(m_handler);
		// The grid is set to 4 lines, and its transparent selector hides the default highlight.
		fixGridView.setLine(4);
		fixGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}
  
	/**
	 * Does nothing until a 9302 message has recorded a view.
	 */
	public void resetFocus(){
		Log.i("ContainerMovieView ANA", "selectView = " + selectView);
		if (selectView!=null){
			selectView.setFocusable(true);
			selectView.requestFocus();
		}
	}
	
	/**
	 * Delegates to posterView only when a 9105 entry created one.
	 */
	public void reSort(int rankmode){
		if (posterView!=null) posterView.reSort();
	}
	
}
