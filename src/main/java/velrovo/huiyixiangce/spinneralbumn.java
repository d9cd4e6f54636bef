/*
 * Shows a right-half panel with two spinners, one for backgrounds and one for music, and returns
 * the chosen positions as spinner_num. The starting selections come in through num_in. How many
 * entries each spinner offers depends on a jifen_flag value kept in the app-private
 * config_flag.properties file: with "lock" there are 3 backgrounds and 5 music tracks, and with
 * "unlock" there are 5 and 11. The unlock button uses the points library. Below 50 points it opens
 * the offers wall; otherwise it asks for confirmation, then writes "unlock" and spends 50 points.
 * The lists are built only in onCreate, so an unlock takes effect the next time the panel opens.
 */
package velrovo.huiyixiangce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.youmi.android.AdManager;
import net.youmi.android.offers.OffersManager;
import net.youmi.android.offers.PointsChangeNotify;
import net.youmi.android.offers.PointsManager;

public class spinneralbumn extends Activity  implements PointsChangeNotify {
	
	private ArrayList<Map<String, String>> spinner_imageList;
	private ArrayList<Map<String, String>> spinner_musicList;
	private Spinner myspinner1,myspinner2;
	private String[] string_background,string_music;
	/**
	 * The five background icons line up by index with the background string array. The eleven
	 * music icons below line up with the music array.
	 */
	private int[] spinner_img={R.drawable.moreng_spinner,R.drawable.chuntian_spinner,R.drawable.xiatian_spinner
			,R.drawable.qiutian_spinner,R.drawable.dongtian_spinner};
	private int[] spinner_music_img={R.drawable.pic_moreng,R.drawable.pic_tongnian,R.drawable.pic_tiankong
			,R.drawable.pic_liuguang,R.drawable.pic_kanog,R.drawable.pic_yese
			,R.drawable.pic_weifeng,R.drawable.pic_xiari,R.drawable.pic_meigui
			,R.drawable.pic_menghuan,R.drawable.pic_shaonv};
	/**
	 * spinner_num_in holds the incoming selections and spinner_num_back the outgoing ones. Index 0
	 * is the background and index 1 the music.
	 */
	private int[] spinner_num_back=new int[2];
	private int[] spinner_num_in=new int[2];
	/**
	 * The number of leading entries offered from each list; onCreate raises them to the full array
	 * lengths when the flag is "unlock".
	 */
	private int background_flag=3;
	private int music_flag=5;
	TextView mTextViewPoints;
	int pointsBlc;
	/**
	 * Loaded once in onCreate and written back by the unlock dialog. After onCreate's checks it
	 * always holds jifen_flag, so the click handler can read that key without a null check.
	 */
	private Properties prop;

	/**
	 * The theme lists must be built after the flag is read, because background_flag and music_flag
	 * decide how many entries are added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题设置
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		this.setContentView(R.layout.spinnerlayout);


		/*****    页面属性   *****/
		WindowManager m = getWindowManager();
		// Full height, half width and right gravity place the panel on the right half of the
		// screen.
		Display d = m.getDefaultDisplay();
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
		p.height = (int) (d.getHeight() * 1);
		p.width = (int) (d.getWidth() * 0.5);
		p.alpha = 1.0f;      
		p.dimAmount = 0.0f;    
		getWindow().setAttributes(p);
		getWindow().setGravity(Gravity.RIGHT);
		/*****    页面属性   *****/

		prop = loadConfig(this,"config_flag.properties");

		// loadConfig returns null when the file cannot be read, for example before it has ever
		// been written, so a locked default is created and saved.
		if(prop==null)
		{
			prop = new Properties();
			prop.put("jifen_flag", "lock");
			saveConfig(this,"config_flag.properties",prop);
		}
				
		// Any value other than "unlock" keeps the locked counts of 3 and 5.
		if((prop.getProperty("jifen_flag")==null))  
		{
			prop.put("jifen_flag", "lock");
			saveConfig(this,"config_flag.properties",prop);
		}
		else{
			if(prop.getProperty("jifen_flag").equals("unlock"))
			{
				background_flag=5;
				music_flag=11;
			}
		}
		
		// Initialises AdManager before the offers and points managers are used.
		AdManager.getInstance(this).init("YOUR_APP_ID", "YOUR_APP_SECRET", false);

		//开启积分墙接口
		OffersManager.getInstance(this).onAppLaunch();
		//查询积分余额接口
		mTextViewPoints=(TextView)findViewById(R.id.textview_jifen);
		
		// The balance is read once here; after registerNotify, onPointBalanceChange keeps
		// pointsBlc and the label current.
		pointsBlc = PointsManager.getInstance(spinneralbumn.this).queryPoints();
		// 显示积分余额
		mTextViewPoints.setText("积分余额:"+pointsBlc);

		//注册积分余额变化通知接口
		PointsManager.getInstance(this).registerNotify(this); 
		
		ImageButton button_jifen = (ImageButton)findViewById(R.id.button_jifen);
	
		button_jifen.setOnTouchListener(new View.OnTouchListener() {    
					@Override    
					public boolean onTouch(View v, MotionEvent event) {    
						if (event.getAction() == MotionEvent.ACTION_DOWN) {    
							v.setBackgroundResource(R.drawable.jifenjiesuo_down);} 
						else if (event.getAction() == MotionEvent.ACTION_UP) {    
							v.setBackgroundResource(R.drawable.jifenjiesuo);} 
						return false;    
					}    
				});
		button_jifen.setOnClickListener(new View.OnClickListener() {  
					@Override  
					public void onClick(View v) {  
						// For example, a balance of 49 opens the offers wall, while 50 or more
						// opens the confirmation dialog.
						if(prop.getProperty("jifen_flag").equals("lock"))
						{
							if(pointsBlc<50)
								OffersManager.getInstance(spinneralbumn.this).showOffersWallDialog(spinneralbumn.this);
							else
								new AlertDialog.Builder(spinneralbumn.this)
								.setTitle("确认")
								.setMessage("确定消费50积分解锁主题吗？")
								.setPositiveButton("是",
										new DialogInterface.OnClickListener() { 
									@Override 
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										// The flag is saved before the points are spent. The
										// spinners already shown keep their locked entries until
										// the activity is created again.
										prop.put("jifen_flag", "unlock");
										saveConfig(spinneralbumn.this,"config_flag.properties",prop);
										
										PointsManager.getInstance(spinneralbumn.this).spendPoints(50);
									}})
								.setNegativeButton("否",null)
								.show(); 
						}
						else
							new AlertDialog.Builder(spinneralbumn.this)
							.setTitle("确认")
							.setMessage("已经解锁！")
							.setPositiveButton("是",null)
							.show();
					}});
		
		Intent intent = this.getIntent();
		// num_in must be present and hold at least two ints, which are the starting background and
		// music positions.
		spinner_num_in[0] = intent.getIntArrayExtra("num_in")[0];
		spinner_num_in[1] = intent.getIntArrayExtra("num_in")[1];
		spinner_imageList = new ArrayList<Map<String, String>>();
		string_background=getResources().getStringArray(R.array.background);
		// The string arrays from resources must hold at least background_flag and music_flag
		// entries.
		for(int i=0;i<background_flag;i++){
			HashMap<String,String> spinnerMap=new HashMap<String,String>();
			spinnerMap.put("spinnerName", string_background[i]);
			// The drawable resource ID is stored as a string because the adapter data is
			// Map<String,String>. SpinnerAdapter.getView parses it back.
			spinnerMap.put("spinnerImgnum", String.valueOf(spinner_img[i]));
			spinner_imageList.add(spinnerMap);
		}
		String[] from1=new String[]{"spinnerName","spinnerImgnum"};
		SpinnerAdapter spinneradapter1 = new SpinnerAdapter(this ,spinner_imageList, R.layout.spinner_listitem,   
				from1, new int[] { R.id.spinner_nameview,R.id.spinner_img});  

		myspinner1 = (Spinner) this.findViewById(R.id.spinner1);
		// An alpha of 100 out of 255 makes the spinner background about 39% opaque.
		myspinner1.getBackground().setAlpha(100);
		myspinner1.setAdapter(spinneradapter1);
		myspinner1.setSelection(spinner_num_in[0]);  //设置默认指向
		
		spinner_musicList = new ArrayList<Map<String, String>>();
		string_music=getResources().getStringArray(R.array.music);
		for(int i=0;i<music_flag;i++){
			HashMap<String,String> spinnerMap=new HashMap<String,String>();
			spinnerMap.put("spinnerName", string_music[i]);
			spinnerMap.put("spinnerImgnum", String.valueOf(spinner_music_img[i]));
			spinner_musicList.add(spinnerMap);
		}
		String[] from2=new String[]{"spinnerName","spinnerImgnum"};
		SpinnerAdapter spinneradapter2 = new SpinnerAdapter(this ,spinner_musicList, R.layout.spinner_listitem,   
				from2, new int[] { R.id.spinner_nameview,R.id.spinner_img});  

		myspinner2 = (Spinner) this.findViewById(R.id.spinner2);
		myspinner2.getBackground().setAlpha(100);
		myspinner2.setAdapter(spinneradapter2);
		myspinner2.setSelection(spinner_num_in[1]);  //设置默认指向

		ImageButton button = (ImageButton)findViewById(R.id.button_spinner);
		button.setOnTouchListener(new View.OnTouchListener() {    
			@Override    
			public boolean onTouch(View v, MotionEvent event) {    
				if (event.getAction() == MotionEvent.ACTION_DOWN) {    
					v.setBackgroundResource(R.drawable.select_queding_down);} 
				else if (event.getAction() == MotionEvent.ACTION_UP) {    
					v.setBackgroundResource(R.drawable.select_queding);} 
				return false;    
			}    
		});
		button.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				// The positions index into the lists built above, whose order matches the resource
				// arrays.
				spinner_num_back[0]=myspinner1.getSelectedItemPosition();
				spinner_num_back[1]=myspinner2.getSelectedItemPosition();
				Intent intent_back=new Intent();
				intent_back.putExtra("spinner_num", spinner_num_back);
				spinneralbumn.this.setResult(RESULT_OK,intent_back);
				spinneralbumn.this.finish();
				spinneralbumn.this.overridePendingTransition(0, R.anim.a2);
			}
		});
	}
	
	
	/**
	 * Overrides only the view of the closed spinner; the drop-down rows are still bound by
	 * SimpleAdapter through the from/to mapping.
	 */
	private class SpinnerAdapter extends SimpleAdapter
	{
		private LayoutInflater mInflater_spinner;  
		private List<? extends Map<String,?>> mList_spinner;
		private int resource_in;
		
		public SpinnerAdapter(Context context,List<Map<String,String>> data,  
				int resource,String[] from, int[] to)  
		{
			super(context, data, resource, from, to);  
			mInflater_spinner= LayoutInflater.from(context);  
			mList_spinner = data;
			resource_in=resource;
		}

		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView==null)
				convertView=mInflater_spinner.inflate(resource_in, null);

			TextView nametextview=(TextView) convertView.findViewById(R.id.spinner_nameview);
			nametextview.setText((String)mList_spinner.get(position).get("spinnerName"));
			ImageView imageview=(ImageView) convertView.findViewById(R.id.spinner_img);
			// Turns the stored string back into the drawable resource ID written by onCreate.
			imageview.setImageResource(Integer.parseInt((String)mList_spinner.get(position).get("spinnerImgnum")));

			return convertView;  
		}  

	}

	/**
	 * Returns null instead of an empty Properties when opening or parsing fails, which onCreate
	 * treats as a first run.
	 */
	public Properties loadConfig(Context context, String file) {
        Properties properties = new Properties();
        try {
            FileInputStream s = context.openFileInput(file);
            properties.load(s);
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
            properties = null;
        }
        return properties;
    }

    /**
     * Overwrites the private file with the properties and an empty header comment. It returns true
     * only if storing and closing succeeded.
     */
    public boolean saveConfig(Context context, String file, Properties properties) {
        boolean s = false;
        try {
        	FileOutputStream fos=context.openFileOutput(file,MODE_PRIVATE);
            properties.store(fos, "");
            fos.close();
            s = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
    
	/**
	 * Called by the points library after registerNotify. The stored balance decides which branch
	 * the unlock button takes.
	 */
	@Override
	public void onPointBalanceChange(int pointsBalance) {
		mTextViewPoints.setText("积分余额:"+pointsBalance);
		pointsBlc=pointsBalance;
	}
	/*
	 * 退出时关闭积分墙接口
	 */
	@Override
	protected void onDestroy() {
		// Unregistering stops balance callbacks to this destroyed activity.
		super.onDestroy();
		OffersManager.getInstance(this).onAppExit();
		PointsManager.getInstance(this).unregisterNotify(this);
	}
	
	/**
	 * Any key closes the panel with the exit animation, without setting a result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		spinneralbumn.this.finish();
		spinneralbumn.this.overridePendingTransition(0, R.anim.a2);
		return false;
	}
	
	/**
	 * Swallows any exception from the superclass call; the orientation branches take no action.
	 */
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {  
		try{
			super.onConfigurationChanged(newConfig);  
			if (this.getResources().getConfiguration().orientation  
					== Configuration.ORIENTATION_LANDSCAPE) {  
			} else if (this.getResources().getConfiguration().orientation  
					== Configuration.ORIENTATION_PORTRAIT) {  
			} 
		}catch (Exception e){}
	}  
}
