/*
 * Lets the user pick one of seven site URLs through radio buttons, where each button's position is
 * the index into sitestring. onCreate loads the stored index from SiteInfoDBHelper, then clears
 * and preselects the matching button. Each check change writes the chosen URL to
 * CommonDefine.HTTPSITE, saves the index back to the database, may notify the caller's handler
 * with message 1102 carrying "site", and dismisses the dialog.
 */
package com.obderix.hitv.view;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obderix.hitv.activity.R;
import com.obderix.hitv.databases.SiteInfoDBHelper;
import com.obderix.hitv.util.CommonDefine;

public class SiteSelectDialog extends Dialog{
	private Context context;
	private Handler handler = null;
	
	private TextView m_TextView;
	private RadioGroup m_RadioGroup;
	private RadioButton m_Radio1;
	private RadioButton m_Radio2;
	private RadioButton m_Radio3;
	private RadioButton m_Radio4;
	private RadioButton m_Radio5;
	private RadioButton m_Radio6;
	private RadioButton m_Radio7;
	
	/**
	 * Selected site index, 0 to 6, matching both the radio order and sitestring.
	 */
	private int value = 0;
	/**
	 * Counts check changes; the handler is notified only once this exceeds 1, so the first two
	 * changes after creation never reach it.
	 */
	private int first =0;
	private String[] sitestring = new String[] {
		"http://v.videosite.example",
		"http://east.v.videosite.example",
		"http://north.v.videosite.example",
		"http://south.v.videosite.example",
		"http://center.v.videosite.example",
		"http://west.v.videosite.example",
		"http://hk.v.videosite.example",
		};
	
	public SiteSelectDialog(Context context) {
		super(context);
		this.context = context;
	}

	public SiteSelectDialog(Context context, Handler mHandler,int theme) {
		super(context, theme);
		this.context = context;
		handler = mHandler;
	}

	/**
	 * Replaces value with the index stored in the database; onCreate calls this, so it also
	 * overrides anything set through setSite before the dialog is created.
	 */
	public void init(){
		//查询数据库是否存储内容，有就取出内容选中，否则默认选中第一个
		SiteInfoDBHelper dbHelper = new SiteInfoDBHelper(context, null, 1);
		value = dbHelper.query( dbHelper.getWritableDatabase());
	}
	
	public void setSite(int site){
		value = site;
	}
	
	// 对应于 activity中的 onKeyDown ，to override onKeyDown:
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("22222KeyCode =" + keyCode);

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.siteselect);
		
		init();
		
	    m_TextView = (TextView)findViewById(R.id.TextView01);
		
		m_RadioGroup = (RadioGroup)findViewById(R.id.RadioGroup01);
		
		m_Radio1 = (RadioButton)findViewById(R.id.RadioButton1);
		m_Radio2 = (RadioButton)findViewById(R.id.RadioButton2);
		m_Radio3 = (RadioButton)findViewById(R.id.RadioButton3);
		m_Radio4 = (RadioButton)findViewById(R.id.RadioButton4);
		m_Radio5 = (RadioButton)findViewById(R.id.RadioButton5);
		m_Radio6 = (RadioButton)findViewById(R.id.RadioButton6);
		m_Radio7 = (RadioButton)findViewById(R.id.RadioButton7);
		// On machine type 1 the seventh site is hidden, and a stored choice of 6 is reset to 0 and
		// saved, so the selection stays within the six visible buttons.
		if(CommonDefine.MACHINETYPE==1){
			// INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
			m_Radio7.setVisibility(View.INVISIBLE);//设置控件不可见
			if(value == 6){
				value = 0;
				CommonDefine.HTTPSITE = sitestring[0];
				SaveHttpSite(0);
			}
		}
		
		m_RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged (RadioGroup group,int checkedId)
			{
				// An id matching no button, such as -1 when the group is cleared, falls through
				// with site 0.
				int site = 0;
				if(checkedId == m_Radio1.getId())
				{
					site = 0;
				}else if(checkedId == m_Radio2.getId())
				{
					site = 1;
				}else if(checkedId == m_Radio3.getId())
				{
					site = 2;
				}else if(checkedId == m_Radio4.getId())
				{
					site = 3;
				}else if(checkedId == m_Radio5.getId())
				{
					site = 4;
				}else if(checkedId == m_Radio6.getId())
				{
					site = 5;
				}else if(checkedId == m_Radio7.getId())
				{
					site = 6;
				}
				
				// The URL comes from the same index that is saved and sent, so all three stay
				// consistent.
				CommonDefine.HTTPSITE = sitestring[site];
				//保存到数据库中
				SaveHttpSite(site);
				//通知刷新界面
				if(handler!=null && first >1)
				{
					Message msg = new Message();
					msg.what = 1102;
					Bundle mBundle = new Bundle();
					mBundle.putInt("site", site);
					msg.setData(mBundle); 
					handler.sendMessage(msg);
				}
				first++;
				dismiss();
			} 
		}); 
		
		// Clearing first means the setChecked call below registers as a change and runs the
		// listener with the stored choice.
		m_RadioGroup.clearCheck();
		
		// A stored index outside 0 to 6 leaves no button checked or focused.
		switch(value){
			case 0:
				m_Radio1.requestFocus();
				m_Radio1.setChecked(true);
				break;
			case 1:
				m_Radio2.requestFocus();
				m_Radio2.setChecked(true);
				break;
			case 2:
				m_Radio3.requestFocus();
				m_Radio3.setChecked(true);
				break;
			case 3:
				m_Radio4.requestFocus();
				m_Radio4.setChecked(true);
				break;
			case 4:
				m_Radio5.requestFocus();
				m_Radio5.setChecked(true);
				break;
			case 5:
				m_Radio6.requestFocus();
				m_Radio6.setChecked(true);
				break;
			case 6:
				m_Radio7.requestFocus();
				m_Radio7.setChecked(true);
				break;
			default:
				break;
				
		}
	}
	
	/**
	 * Removes the stored entry through delete and then inserts the new index, so the next init
	 * reads this choice.
	 */
	private void SaveHttpSite(int site){
		SiteInfoDBHelper dbHelper = new SiteInfoDBHelper(context, null, 1);
		SQLiteDatabase db;
		db = dbHelper.getWritableDatabase();
		dbHelper.delete(db);
		new SiteInfoDBHelper(context, null, 1);
		db = dbHelper.getWritableDatabase();
		dbHelper.insert(db,site);
	}
}
