/*
 * Shows a panel covering the right half of the screen that lists device images from the media
 * store as rows with a thumbnail, a checkbox name and a size, and returns the IDs the user ticks.
 * When the album_name extra is "+@+" it lists every JPEG and PNG image; otherwise it lists only
 * the IDs passed in ID_List. For each row it shows, the adapter tags the row's ImageView with the
 * image ID and posts that ID to a handler on a background HandlerThread. That handler loads the
 * thumbnail through getFromCache and posts it to imghandle on the main thread, which sets it on
 * whichever view still carries the matching tag. The Done button returns the ticked IDs in URI_ID,
 * with delete_flag set in every mode except "+@+".
 */
package velrovo.huiyixiangce;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class selectphoto extends Activity {
	private Myhandler_selecter myhandler_selecter;

	private ListView lvImageList;
	private String imageID="imageID";
	private String imageName="imageName";
	private String imageInfo="imageInfo";
	
	private String inalbumname;
	
	private MultipleChoiceImageListAdapter mAdapter;
	private HandlerThread handlerthread;

	private ArrayList<String> fileNames =new ArrayList<String>();
	
	//一级缓存，被移出的图像转入软引用的二级缓存
	private LruCache<String, Bitmap> imgCache = new LruCache<String, Bitmap>(1024*1024) {
	    // The limit of 1024*1024 is counted in bytes because sizeOf returns rowBytes times height.
	    // For example, a 96x96 ARGB_8888 bitmap has 384 row bytes, so it costs 36864 bytes and
	    // about 28 such bitmaps fit.
	    @Override  
	    protected int sizeOf(String key, Bitmap value) { 
	        if (value != null) {  
	            return value.getRowBytes() * value.getHeight();  
	        } 
	        else  
	            return 0;
	    }
	    
	    // LruCache calls this on eviction and also on remove and on a put that replaces a value.
	    // getFromCache's remove-then-put therefore also leaves a soft copy in imgCache_sub.
	    @Override  
	    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {  
	        if (oldValue != null)   
	        	imgCache_sub.put(key, new SoftReference<Bitmap>(oldValue)); 
	    }
	};
	/**
	 * The third constructor argument true makes iteration follow access order, so
	 * removeEldestEntry drops the least recently read entry once an 11th is inserted. The soft
	 * references let the garbage collector free these bitmaps when memory runs low.
	 */
	private LinkedHashMap<String, SoftReference<Bitmap>> imgCache_sub = new LinkedHashMap<String, SoftReference<Bitmap>>(10, 0.75f, true) {  
		private static final long serialVersionUID = 6040103833179403725L;

		@Override  
	    protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {  
	        if (size() > 10) {
	            return true;  
	        }  
	        return false;  
	    }  
	};

	/**
	 * Created by the field initializer, so it runs on the looper of the thread that builds the
	 * activity. If the row was re-tagged for another image, no view matches and the bitmap is
	 * dropped. Clearing the tag stops a second result for the same ID from matching this view
	 * until getView tags it again.
	 */
	private Handler imghandle =new Handler() {      
        @Override  
        public void handleMessage(Message msg) {                      
        	Bundle b=msg.getData();
        	ImageView img=(ImageView) lvImageList.findViewWithTag(b.getString("tag"));	            
            if(img!=null){
            	img.setImageBitmap((Bitmap)b.getParcelable("bitmap"));
                img.setTag("");
            }                                   
        } 
    };

     
	/**
	 * Sets up the window, the title for add or delete mode and the list. It then starts the
	 * thumbnail thread and wires the Done button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题设置
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
					WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			setContentView(R.layout.selectphoto);
			
			/*****    页面属性   *****/
			this.setFinishOnTouchOutside(false);
			// Full height, half width and right gravity place the panel on the right half of the
			// screen. A dimAmount of 0 leaves the activity behind undimmed.
			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay();  //为获取屏幕宽、高  
			android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值  
			p.height = (int) (d.getHeight() * 1);   //高度设置为屏幕的高度  
			p.width = (int) (d.getWidth() * 0.5);    //宽度设置为屏幕的0.5  
			p.alpha = 1.0f;      //设置本身透明度  
			p.dimAmount = 0.0f;      //设置黑暗度  
			getWindow().setAttributes(p);     //设置生效  
			getWindow().setGravity(Gravity.RIGHT);  
			/*****    页面属性   *****/
			
			inalbumname = this.getIntent().getStringExtra("album_name");
			
			TextView textview= (TextView)findViewById(R.id.textView_select);
			textview.setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD); 
			textview.getPaint().setFakeBoldText(true);
			// The album_name extra must be present, because equals is called on it directly; "+@+"
			// selects add mode and any other value selects delete mode.
			if(inalbumname.equals("+@+"))
				textview.setText(R.string.textView_addpic);
			else
				textview.setText(R.string.textView_deletepic);

			lvImageList = (ListView) findViewById(R.id.lvImageList);
			lvImageList.setItemsCanFocus(false);
			
			// The toggled state is copied into the adapter so that getView can restore it when the
			// row view is recycled. The adapter also keeps the order in which IDs were ticked.
			lvImageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CheckedTextView checkedTextView=(CheckedTextView)view.findViewById(R.id.itemChkImageInfo);
					checkedTextView.toggle();
					mAdapter.setCheckItem(position,checkedTextView.isChecked());
				}
			});
			// If building the list throws, onCreate returns with no adapter, no loader thread and
			// no button listeners.
			try{
				String[] from=new String[]{imageID,imageName,imageInfo};
				mAdapter=new MultipleChoiceImageListAdapter( 
						this,
						GetImageList(), 
						R.layout.listitem, 
						from, 
						new int[] { R.id.itemImgImageInfo,R.id.itemChkImageInfo,R.id.itemTxtImageInfo}); 
				lvImageList.setAdapter(mAdapter);
			}catch (Exception e){
				return;
			}
			// The adapter is attached before myhandler_selecter exists. This works because
			// ListView builds its rows during layout, after onCreate has returned.
			handlerthread=new HandlerThread("hander_thread");
			handlerthread.start();
			myhandler_selecter=new Myhandler_selecter(handlerthread.getLooper());
			
			ImageButton button1 = (ImageButton)findViewById(R.id.button_select);
			// Returning false lets the click listener still receive the tap after the background
			// swap.
			button1.setOnTouchListener(new View.OnTouchListener() {    
				@Override    
				public boolean onTouch(View v, MotionEvent event) {    
					if (event.getAction() == MotionEvent.ACTION_DOWN) {    
						v.setBackgroundResource(R.drawable.select_queding_down);} 
					else if (event.getAction() == MotionEvent.ACTION_UP) {    
						v.setBackgroundResource(R.drawable.select_queding);} 
					return false;    
				}    
			});
			
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				Intent intent_back=new Intent();
				// In "+@+" mode the caller receives delete_flag false; otherwise it receives true.
				if(inalbumname.equals("+@+"))
					intent_back.putExtra("delete_flag", false);
				else
					intent_back.putExtra("delete_flag", true);
				intent_back.putExtra("URI_ID", mAdapter.getCheckItemIds());
				selectphoto.this.setResult(RESULT_OK,intent_back);
				selectphoto.this.finish();
				selectphoto.this.overridePendingTransition(0, R.anim.a2);
				}
			});
	}
	
	/**
	 * Queries the media store for ID, display name, file path and size, sorted by display name. It
	 * returns one map per image, keyed by the imageID, imageName and imageInfo fields, and appends
	 * each file path to fileNames in the same order.
	 */
	private ArrayList<Map<String, String>> GetImageList() {
		ArrayList<Map<String, String>> imageList= new ArrayList<Map<String, String>>();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = {   //要取的列
			      MediaStore.Images.Media._ID,
			      MediaStore.Images.Media.DISPLAY_NAME,
			      MediaStore.Images.Media.DATA,
			      MediaStore.Images.Media.SIZE};
		if(inalbumname.equals("+@+")){
			String selection = "mime_type=? or mime_type=?"; //要满足的条件
			String[] selectionArg = {"image/jpeg","image/png"};  //选择了哪些文件类型

			Cursor mCursor =getContentResolver().query(uri, projection, selection, selectionArg, MediaStore.Images.Media.DISPLAY_NAME);
			
			imageList.clear();
			//先判断Cursor是否为空
			if (mCursor != null) {
				// On an empty cursor, moveToFirst leaves the position equal to the count of 0, so
				// the loop never runs. Otherwise the loop ends when moveToNext steps past the last
				// row to position count.
				mCursor.moveToFirst();
				//依次扫描图像文件,并保存被扫描到的图像文件的文件名及相应信息
				while (mCursor.getPosition() != mCursor.getCount()) { 
					HashMap<String,String> imageMap=new HashMap<String,String>();
					imageMap.put(imageID, mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID)));
					imageMap.put(imageName, mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
					// Integer division truncates: a size of 2047 bytes shows as " 1KB" and
					// anything under 1024 bytes shows as " 0KB".
					imageMap.put(imageInfo, " "+mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE))/1024+"KB");
					imageList.add(imageMap);
					fileNames.add(mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA)));                 //将文件名保存起来
					mCursor.moveToNext();  
				} 
				mCursor.close();
			}else
				return imageList;
		}
		else{
			// The ID_List extra must be present. An empty list returns an empty result without
			// querying.
			ArrayList<String> in=getIntent().getStringArrayListExtra("ID_List");
			int ct=in.size();
			if(ct==0) return imageList;
			else{//判断相册是否为空
				String selection = "_id=?"; //要满足的条件
				String[] selectionArg = new String[ct];  //相册中图像的ID
				// Copies each ID into the argument array and adds one more placeholder for each ID
				// after the first. For three IDs, the selection therefore has three placeholders
				// joined by or, matching three arguments.
				for(int k=0;k<ct;k++){
					selectionArg[k]=in.get(k);
					if(k>0)
						selection+="or _id=?";
				}
				Cursor mCursor =getContentResolver().query(uri, projection, selection, selectionArg, MediaStore.Images.Media.DISPLAY_NAME);

				imageList.clear();
				//先判断Cursor是否为空
				if (mCursor != null) {
					mCursor.moveToFirst();
					//依次扫描图像文件,并保存被扫描到的图像文件的文件名及相应信息
					while (mCursor.getPosition() != mCursor.getCount()) { 
						HashMap<String,String> imageMap=new HashMap<String,String>();
						imageMap.put(imageID, mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID)));
						imageMap.put(imageName, mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
						imageMap.put(imageInfo, " "+mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE))/1024+"KB");
						imageList.add(imageMap);
						fileNames.add(mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA)));                 //将文件名保存起来
						mCursor.moveToNext();  
					} 
					mCursor.close();
				}else
					return imageList;
			}
		}
		return imageList;
		
	}
	
	/**
	 * Keeps two views of the ticks: map holds the checked flag per position for redrawing, and
	 * state holds ticked IDs in the order they were ticked.
	 */
	class MultipleChoiceImageListAdapter extends SimpleAdapter{
		
		/**
		 * Every position starts as false, so getView's map.get never returns null for a row in the
		 * list.
		 */
		private Map<Integer,Boolean> map=new HashMap<Integer, Boolean>();
		private List<? extends Map<String,?>> mList; 
		LayoutInflater mInflater;
		private List<String> state;
		
		public MultipleChoiceImageListAdapter(Context context,List<Map<String,String>> data,  
				int resource,String[] from, int[] to)  
		{
			super(context, data, resource, from, to);
			mInflater= LayoutInflater.from(context);  
			mList = data;
			for(int i=0;i<data.size();i++){
				map.put(i, false);
			}
			 state= new ArrayList<String>();
		}

		 @Override  
		 public int getCount() {  
			return mList.size();  
		 }  
		 
		 @Override  
		 public Object getItem(int position) {  
			return position;  
		 }  
		 @Override  
		 public long getItemId(int position) {  
			return position;  
		 }  
		 /**
		  * Removes the ID before adding it back, so an ID is never stored twice and re-ticking
		  * moves it to the end. For example, tick A, tick B, untick A, tick A gives [B, A].
		  */
		 public void setCheckItem(int position,Boolean isChecked){
			map.put(position, isChecked);
			String checkId=mList.get(position).get(imageID).toString();
			if(state.contains(checkId))
				state.remove(checkId);//该变量存在则删除 
			if(isChecked)
				state.add(checkId); //选中则添加该变量，放在末尾
		 }
		 public String[] getCheckItemIds(){
			 int count=state.size();
			 String[] ids=new String[count];
			 for(int i=0;i<count;i++)
				 ids[i]=state.get(i);
				 return ids;
		 }
		 /**
		  * Each call tags the ImageView with the row's image ID and queues a thumbnail request, so
		  * scrolling back to a row requests it again. getFromCache usually serves that repeat
		  * request from memory.
		  */
		 @Override  
		 public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView=mInflater.inflate(R.layout.listitem, null);
			ImageView img=(ImageView) convertView.findViewById(R.id.itemImgImageInfo);
			img.setTag(mList.get(position).get(imageID));
			Message msg = myhandler_selecter.obtainMessage();
			msg.obj=mList.get(position).get(imageID);
			msg.sendToTarget();
			CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(R.id.itemChkImageInfo);
			checkedTextView.setChecked(map.get(position));
			checkedTextView.setText((String)mList.get(position).get(imageName));
			TextView textView=(TextView)convertView.findViewById(R.id.itemTxtImageInfo);
			textView.setText((String)mList.get(position).get(imageInfo));
			return convertView;  
		}  
	}
	
	/**
	 * Runs on the loader thread when Myhandler_selecter handles a request. It checks the LRU
	 * cache, then the soft-reference cache, then loads the micro thumbnail. A hit in the second
	 * level is promoted back into imgCache. The result can be null when no thumbnail can be
	 * loaded.
	 */
	public Bitmap getFromCache(String uri_ID){  
		Bitmap bit;  
        synchronized (imgCache) {  
            bit = imgCache.get(uri_ID);  
            // The remove-then-put marks the entry as most recent. Through entryRemoved, the remove
            // also copies the bitmap into imgCache_sub.
            if(bit!=null){  
                //将得到的图像移到链表最新的位置  
            	imgCache.remove(uri_ID);
            	imgCache.put(uri_ID, bit);
                return bit;  
            }  
        }   
        // A reference whose bitmap has been collected is removed, so the lookup falls through to
        // loading the thumbnail again.
        synchronized (imgCache_sub) {  
            SoftReference<Bitmap> bitmapReference = imgCache_sub.get(uri_ID);  
            if (bitmapReference != null) {  
            	bit = bitmapReference.get();  
                if (bit != null) {  
  
                	//放回一级缓存并从二级缓存中移除  
                    imgCache.put(uri_ID, bit);  
                	imgCache_sub.remove(uri_ID);  
                    return bit;  
  
                }  
                else{  
                	imgCache_sub.remove(uri_ID);  
                }  
            } else{  
            	imgCache_sub.remove(uri_ID);  
            }  
        }   
        // Only a non-null thumbnail is cached, so a failed load is retried on the next request.
        bit=getFromSDcard(uri_ID);
        if(bit!=null)
        	imgCache.put(uri_ID, bit);
        return bit;
   }  
	
	/**
	 * The ID must parse as a long, so a non-numeric ID throws NumberFormatException. The call asks
	 * the media store for the MICRO_KIND thumbnail with no decode options.
	 */
	private Bitmap getFromSDcard(String uri_ID){
		ContentResolver cr = getContentResolver();
		return MediaStore.Images.Thumbnails.getThumbnail(cr ,Long.parseLong(uri_ID),MediaStore.Images.Thumbnails.MICRO_KIND, null);
		
	}
	
	/**
	 * Bound to the HandlerThread's looper, so thumbnail loading stays off the main thread. Each
	 * message's obj is an image ID string.
	 */
	class Myhandler_selecter extends Handler{

		public Myhandler_selecter(Looper looper) {
			super(looper);
		}
		 /**
		  * Packs the bitmap and the requesting ID into a Bundle and sends it to imghandle. The ID
		  * lets the main thread find the view that asked for this thumbnail.
		  */
		 @Override    
	     public void handleMessage(Message msg) {
			Bitmap bit_temp;
			Message msg2;
			Bundle b2;
			bit_temp = getFromCache((String) msg.obj); //获取指定的缩略图
			msg2 = new Message();    
			b2 = new Bundle(); 
			b2.putParcelable("bitmap", bit_temp);
			b2.putString("tag",(String) msg.obj);
			msg2.setData(b2);
			imghandle.sendMessage(msg2);
			
			super.handleMessage(msg);
		 }
	}
	
	/**
	 * Any key closes the panel with the exit animation, without returning a result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		selectphoto.this.finish();
		this.overridePendingTransition(0, R.anim.a2);
		return false;
	}

	/**
	 * Quitting the looper discards thumbnail requests that are still queued.
	 */
	@Override
	protected void onDestroy() {
		// onCreate returns before starting the loader thread when the list can't be built.
		if (handlerthread != null)
			handlerthread.quit();
		super.onDestroy();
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
