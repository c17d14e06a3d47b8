/*
 * Shows download rows in a grid and keeps them current by polling the download database every
 * `times` seconds. init sets up a gesture detector, the click, focus and touch listeners, and a
 * Timer. The Timer's GetSchedule task only posts message 9318 to m_handler, which reads each row's
 * state back from DLManageOperate and refreshes the adapter. Clicking a video row (label 0)
 * records a user operation, or for status 3 fills FactoryUtils.poster and sends 9304 with play
 * data to the handler given by setHandler. Any other row sends 9319 with its pid. Keys are ignored
 * until setReady gets a non-zero value; BACK stops polling, and the timer is also cancelled on
 * detach and recreated on attach.
 */
package com.obderix.factory.childview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obderix.factory.adapter.DownLoadAdapter;
import com.obderix.factory.comclass.DLSubView;
import com.obderix.factory.util.FactoryUtils;
import com.obderix.hitv.videocache.data.cProgramData;
import com.obderix.hitv.videocache.data.cUserOperate;
import com.obderix.hitv.videocache.data.cVideoData;
import com.obderix.hitv.videocache.db.DLManageOperate;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义GridView 用于播放列表子项的现实
 * 
 */
public class DownLoadGridView extends GridView {

    private Context context;

    private Timer timer;
    private List<cProgramData> cProgrameList;

    /**
     * item之间的 水平之间的间隔
     */
    private int mHSpacing = 0;

    /**
     * item之间的 垂直之间的间隔
     */
    private int mVSpacing = 0;

    /**
     * 当前view的消息Handler
     */
    private Handler handler;

    private int preposition = 0;

    int currPage = 0;

    /**
     * Zero until setReady is called with another value; while it is zero, onKeyDown consumes every
     * key without acting on it.
     */
    private int isReady = 0;

    private GestureDetector mGestureDetector = null;
    /**
     * Database access shared by click handling, the polling refresh and GetProgramStatus; it is
     * created once in init.
     */
    private DLManageOperate operate = null;
    /**
     * 下载状态轮询间隔（秒）
     */
    private int times = 2;
    public DownLoadGridView(Context _context) {
        super(_context);
        this.context = _context;
        init(context);
    }

    public DownLoadGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    public DownLoadGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context);
    }

    private void init(Context c) {
        mGestureDetector = new GestureDetector(context,
                new LearnGestureListener());
        setOnItemClickListener(onItemClick);
        setOnFocusChangeListener(OnFocusChangeListenerImpl);
        setOnTouchListener(GridViewOnTouch);
        operate = new DLManageOperate(this.context);
        timer = new Timer();
        // The first poll runs 1000 ms after construction, then every times*1000 ms, which is 2000
        // ms with times at 2. Each constructor runs init, so polling starts before the view is
        // attached.
        timer.schedule(new GetSchedule(), 1000, times*1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Polling stopped when the grid left the window starts again when it is shown again.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new GetSchedule(), 1000, times*1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A grid taken off the screen without BACK stops polling too.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    public void setHandler(Handler _handler) {
        handler = _handler;
    }

    public void setHorizontalSpacing(int hSpacing) {
        mHSpacing = hSpacing;
        super.setHorizontalSpacing(mHSpacing);
    }

    public void setVerticalSpacing(int vSpacing) {
        mVSpacing = vSpacing;
        super.setVerticalSpacing(mVSpacing);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // While not ready, keys are consumed but ignored, so BACK and MENU have no effect either.
        if (isReady == 0)
            return true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Cancelling the timer and nulling the field lets onAttachedToWindow restart polling
            // if the grid is shown again.
            if (timer != null) {
            	timer.cancel();
            	timer = null;
            }
            FactoryUtils.SendBackMessage(handler);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // With no callback set, MENU is still consumed, because flag stays true.
            if (mOnMenuClick != null)
                mOnMenuClick.menuClick();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private OnItemClickListener onItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        	// The adapter must be a DownLoadAdapter whose items are DLSubView rows, or the casts
        	// fail.
        	DownLoadAdapter adapter= (DownLoadAdapter) parent.getAdapter();
        	DLSubView dlSubView = (DLSubView) adapter.getItem(position);
        	int label = dlSubView.label;
        	// Label 0 marks a row bound to one video (vid); any other label is a program row,
        	// which only sends 9319 below.
        	if (label == 0)	  
        	{
        		cVideoData cData = operate.QueryVideoByID(dlSubView.vid);
        		// A row whose video record is gone has nothing to pause, start or play.
        		if (cData == null)
        			return;
        		String playPath = cData.GetPlayPath();
        		cProgramData cPData = operate.QueryProgramByID(cData.m_PID);
        		String infokey = cPData.m_InfoKey;
        		String note = cData.m_Notes;
        		// m_Notes 格式为 "tag,series"
        		String[] sArray = note.split(",");
        		// For a note of "3,12", tagv is 3 and seriesv is 12. A note without two integer
        		// parts makes parseInt or the array index throw before any status branch runs.
        		int tagv =Integer.parseInt(sArray[0]); 
        		int seriesv = Integer.parseInt(sArray[1]);
        		switch (dlSubView.status) 
        		{
	            	case 0:
	            	case 1:
	            	case 4:
	            	{
	            		//暂停
	            		cUserOperate userOperate = new cUserOperate();
	            		// Records operate code 2 for this video, then sets the clicked row to 2
	            		// and every other row to 0, until the next poll overwrites statuses from
	            		// the database.
	            		userOperate.m_operate = 2;
	            		userOperate.m_vid = dlSubView.vid;
	            		operate.InsertUserOperate(userOperate);
	            		operate.QueryUserOperateList();
	            		int len = adapter.getCount();
	            		for (int i=0;i<len;i++)
	            		{
	            			DLSubView tmpDlSubView = (DLSubView) adapter.getItem(i);
	            			if (i != position)	 tmpDlSubView.status = 0;
	            			else    tmpDlSubView.status = 2;
	            		}
	            		adapter.notifyDataSetChanged();
	            		break;
	            	}
	            	case 2:
	            	{
	            		//开始
	            		cUserOperate userOperate = new cUserOperate();
	            		// Records operate code 1 and resets only the clicked row to 0; other rows
	            		// keep their status.
	            		userOperate.m_operate = 1;
	            		userOperate.m_vid = dlSubView.vid;
	            		operate.InsertUserOperate(userOperate);
	            		operate.QueryUserOperateList();
	            		dlSubView.status = 0;
	            		adapter.notifyDataSetChanged();
	            		break;
	            	}
               
	            	case 3:
	            	{
	        	        // The shared poster is cleared and filled with the program's name and info
	        	        // key before message 9304 carries the play path, info key, tag and series
	        	        // to the handler.
	        	        FactoryUtils.poster.clear();
	        	        FactoryUtils.poster.name = cPData.m_ProgramName;
	        	        FactoryUtils.poster.onSelect = cPData.m_InfoKey;
	        	        FactoryUtils.poster.isVideoCache = true;
	        	        Message message = new Message();
	        	        message.what = 9304;
	        	        Bundle mBundle = new Bundle();
	        	        mBundle.putString("playPath", playPath);
	        	        mBundle.putString("infoKey", infokey);
	        	        mBundle.putInt("tagV", tagv);
	        	        mBundle.putInt("seriesV", seriesv);
	        	        message.setData(mBundle);
	        	        handler.sendMessage(message);
	        	        break; 
	            	}
	            	default:
	            		break;
            }
        }
        else
        {          
            Message message = new Message();
            message.what = 9319;
            Bundle mBundle = new Bundle();
            mBundle.putInt("pid", dlSubView.pid);
            message.setData(mBundle);
            handler.sendMessage(message);
        }
        }
    };

    private OnFocusChangeListener OnFocusChangeListenerImpl = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {};
    };

    public void setReady(int v) {
        isReady = v;
    }

    class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            int FLING_MIN_DISTANCE = 100;
            // A vertical move of more than 100 pixels in either direction is only logged;
            // returning true reports every fling as handled.
            if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE) {
                System.out.println("Fling DOWN");
            } else if (e1.getY() - e2.getY() < -FLING_MIN_DISTANCE) {
                System.out.println("Fling UP");
            }
            return true;
        }
    };

    private OnTouchListener GridViewOnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Whatever the detector reports as handled is consumed here, so the grid's own touch
            // handling skips that event.
            return mGestureDetector.onTouchEvent(event);
        }
    };
    
    private class GetSchedule extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 9318;
            // The timer runs on its own thread, so it only posts 9318; the adapter is read and
            // refreshed in m_handler instead.
            m_handler.sendMessage(message);
        }
    }
    
    /**
     * Built while the view is constructed, so it is bound to the Looper of the thread that created
     * the view.
     */
    private Handler m_handler = new Handler() {        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) 	
            {
                case 9318:
                {
                	// getAdapter must return a DownLoadAdapter by the time the first poll runs,
                	// one second after construction.
                	DownLoadAdapter adapter= (DownLoadAdapter) getAdapter();
                	int len = adapter.getCount();
            		for (int i=0;i<len;i++)
            		{
            			DLSubView dlSubView = (DLSubView) adapter.getItem(i);
            			int pid = dlSubView.pid;
            			int vid = dlSubView.vid;
            			// Program rows (label not 0) take the status that GetProgramStatus folds
            			// from all of their videos.
            			int label = dlSubView.label;
            			if (label == 0)
            			{            				
            				cVideoData cVideo = operate.QueryVideoByID(vid);
            				// Rows whose video record is missing keep their previous status, speed
            				// and percent.
            				if (cVideo != null)
            				{
		            			dlSubView.status = cVideo.m_State;
		            			dlSubView.speed = cVideo.m_DwonloadSpeed;           			
		            			// The stored percent is divided by 10, so a stored 755 shows as 75
		            			// when both fields are integers.
		            			dlSubView.percent = cVideo.m_DwonloadPercent/10;
            				}
            			}
            			else dlSubView.status = GetProgramStatus(pid);
            		}
            		// One refresh after all rows are updated.
            		adapter.notifyDataSetChanged();
                	break;
                }
                default:
                	break;
            }
        }
    };

    /**
     * 根据节目下所有视频的状态汇总出节目状态，无视频时返回-1
     */
    private int GetProgramStatus(int pid)
    {
    	int status  = -1;
    	
    	// The list is used without a null check; an empty list leaves status at -1.
    	List<cVideoData> vList = operate.QueryVideoListByPID(pid);
    	int len = vList.size();
    	for (int i=0;i<len;i++)
    	{
    		cVideoData cvData = vList.get(i);
    		int vStatus = cvData.m_State;
    		// 2 always takes over, 1 takes over unless the current value is 2, and 0 takes over
    		// unless it is 1 or 2. 3 and 4 only replace the initial -1. For example, states [2,0]
    		// and [0,2] both give 2.
    		switch (vStatus)
    		{
    			case 0:
    				if (status != 1 && status != 2)
    				{
    					status = vStatus;
    				}
    				break;
    			case 1:
    				if (status != 2)
    				{
    					status = vStatus;
    				}
    				break;
    			case 2:
    				status = vStatus;
    				break;
    			case 3:
    			case 4:
    				// States [3,4] give 3, because 4 only replaces -1; states [4,0] give 0.
    				if (status == -1)   status = vStatus;
    				break;
    			default:
    				break;
    		}
    	}
    	
    	return status;
    }
    
    public void setCProgramList(List<cProgramData> in)
    {
    	cProgrameList = in;
    }

    private OnMenuClick mOnMenuClick;
    /**
     * The callback that onKeyDown calls on MENU; passing null makes MENU do nothing.
     */
    public void setOnMenuClick(OnMenuClick menuClick) {
        mOnMenuClick = menuClick;
    }

    public interface OnMenuClick {
        void menuClick();
    }
}
