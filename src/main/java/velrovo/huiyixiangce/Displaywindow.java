/*
 * Runs a full-screen slideshow of media-store images whose ids arrive in the launching intent,
 * starting at the index given by the "flag" extra, while a music service plays and a full wake
 * lock keeps the screen on. A daemon Timer ticks every 400 ms and posts message 1 to the handler,
 * which loads the next image on the main thread through getdrawable and gives it to the
 * ImageSwitcher. The four animation listeners share the img1_IsPlaying flag with the timer task,
 * so the next image only appears after the current transition has ended. The wake lock is acquired
 * in onResume and released in onPause, and onDestroy stops both the service and the timer.
 */
package velrovo.huiyixiangce;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Displaywindow extends Activity implements ViewSwitcher.ViewFactory{
    
	/**
	 * Daemon timer that drives task; cancelled in onDestroy so no further ticks are posted.
	 */
	private Timer				  timer;
	/**
	 * Media-store image ids as strings, replaced in onCreate by the "ID_List" extra; each id
	 * becomes a content URI in getdrawable.
	 */
	private ArrayList<String> 	 ID_group = new ArrayList<String>();
	private ImageSwitcher 			is;
	private Animation 			 animation_in;
	private Animation 			animation_out;
	private Animation 			animation_in2; 
	private Animation 			animation_out2;
	/**
	 * Counts ticks that passed with no animation playing; set back to 0 each time an image is
	 * shown.
	 */
	private int 				idle_ticks = 0;
	/**
	 * Number of images shown so far; its parity picks which of the two animation pairs is used.
	 */
	private int 				  shown_count;
	private int 						 next_image = 0;
	/**
	 * Written by the animation listeners on the main thread and read by the timer task on the
	 * timer thread.
	 */
	private boolean				   img1_IsPlaying = false;
	/**
	 * The same intent object is used to start the service with the "music_num" extra and to stop
	 * it in onDestroy.
	 */
	private Intent 				intent_service = new Intent("velrovo.service.MUSIC");
	/**
	 * Indexed by the "background_num" extra; the five entries give valid indices 0 to 4.
	 */
	private int[] 		   display_background =    { R.drawable.moreng_display ,  
														  R.drawable.chuntian_display , 
														  R.drawable.xiatian_display , 
														  R.drawable.qiutian_display ,
														  R.drawable.dongtian_display };
	PowerManager 		powerManager 		= 	null;
	PowerManager.WakeLock 			wakeLock			=	null;
	
	/**
	 * Runs on the Timer's background thread every 400 ms, first after 10 ms. While an animation is
	 * playing idle_ticks is frozen, so the next image waits for the current transition to end. All
	 * view work is handed to the handler.
	 */
	TimerTask task = new TimerTask() {
        @Override
        public void run() {
        	if(img1_IsPlaying == false)
        		idle_ticks++;
            handler.sendEmptyMessage(1);
        }
    };
    

     /**
      * Created on the main thread, so every ImageSwitcher call made here runs on the UI thread
      * even though the messages come from the timer thread.
      */
     final Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {

                case 1: 

               // An image is shown on the first tick with no animation playing. next_image is its
               // index, starting from the "flag" extra.
               if (idle_ticks  >= 1 && next_image <ID_group.size())
                                {
                         shown_count++;
                     Drawable drb = getdrawable(ID_group.get(next_image));
                // Example: the first image gives shown_count 1, which is odd, so
                // animation_in/animation_out are used; the second gives 2, so
                // animation_in2/animation_out2; the two transition pairs alternate from image to
                // image.
                final 	boolean odd_image  = (shown_count)%2 != 0;
                     if (odd_image)
                     	is.setInAnimation(
                     			animation_in);
                     else is.setInAnimation(animation_in2);
                     if (odd_image)
                      	is.setOutAnimation(
                    			animation_out);
                      else is.setOutAnimation(
                    		  animation_out2);
                   // Swapping the image starts the in and out animations, whose listeners raise
                   // img1_IsPlaying and so freeze idle_ticks until the transition ends.
                   is.setImageDrawable(drb);  
                   // next_image can reach ID_group.size() here; the next tick then takes the else
                   // branch and resets it to 0 without showing anything, so the show loops back to
                   // the first image. With an empty list the index is reset on every tick and
                   // nothing is shown.
                   next_image++;
                   idle_ticks = 0;
                          }
	                else if (next_image >= ID_group.size())
	                               	next_image = 0;
	               break;
	            }
	            super.handleMessage(msg);
	        }
        };


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.display_layout);
		powerManager=(PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock=this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"My Lock");
		Intent intent = getIntent();
		ID_group = intent.getStringArrayListExtra("ID_List");
		next_image 			=intent.getIntExtra("flag",		0);
		int 	music_num	=intent.getIntExtra("music_num", 	-1);
		intent_service.putExtra("music_num", music_num);
		// Setting the package limits the action intent to a service inside this application.
		intent_service.setPackage(getPackageName());
		startService(    intent_service);  
		shown_count = 			0;						
		timer   = 			 new  Timer(true);	
		// The first tick fires after 10 ms on the timer thread, but its message is handled on the
		// main thread only after onCreate returns, by which time the switcher and the animations
		// exist.
		timer.schedule(task,10,400);			
	    is = (ImageSwitcher) findViewById(R.id.imageSwitcher_display);              
	    // The switcher calls makeView to build the two child views it flips between.
	    is.setFactory(this);														
	    is.setBackgroundResource(display_background[intent.getIntExtra("background_num",
	    	                                                          -1)]);
	    this.animation_in = 			AnimationUtils.loadAnimation(this,
				   	 																				R.anim.hold_in);
	    // setFillAfter keeps each view in the state the animation ends in, instead of snapping
	    // back to its start.
	    this.animation_in.setFillAfter(true);
	    // All four listeners do the same thing: the flag is true from an animation's start until
	    // its end.
	    this.animation_in.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
					    img1_IsPlaying = false;}
			public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationStart(Animation animation) {
	        	    img1_IsPlaying = true;
	         }});
	    this.animation_out = 			AnimationUtils.loadAnimation(this,
	    																					R.anim.hold);
	    this.animation_out.setFillAfter(true);
	    this.animation_out.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
					   img1_IsPlaying = false;}
			public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationStart(Animation animation) {
	        	  img1_IsPlaying = true;
	         }});
	    this.animation_in2 = 			AnimationUtils.loadAnimation(this,
					   																					R.anim.hold_in2);
	    this.animation_in2.setFillAfter(true);
	    this.animation_in2.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
						img1_IsPlaying = false;}
			public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationStart(Animation animation) {
	             img1_IsPlaying = true;
	         }});
	    this.animation_out2 = 			AnimationUtils.loadAnimation(this,
					   																					R.anim.hold2);
	    this.animation_out2.setFillAfter(true);
	    this.animation_out2.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
				       img1_IsPlaying = false;}
			public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationStart(Animation animation) {
	        	 img1_IsPlaying = true;
	         }});
	     is.setInAnimation(			animation_in);  
	     is.setOutAnimation(		animation_out); 
	 }
	
	 /**
	  * FIT_CENTER scales the whole image to fit inside the full-screen view and keeps its aspect
	  * ratio.
	  */
	 public View makeView() {                                                
	     	ImageView i = new ImageView(this);                                   	         
		    i.setBackgroundColor(						Color.TRANSPARENT);      
		    i.setScaleType(							ImageView.ScaleType.FIT_CENTER);  
		    i.setLayoutParams(new FrameLayout.LayoutParams(
		    		FrameLayout.LayoutParams.FILL_PARENT,
		    		FrameLayout.LayoutParams.FILL_PARENT));                    
		    return i;                                                            
	 }      
	 /**
	  * Builds a content URI from the id, reads the file size from the media store, and picks a
	  * sample size. Example: a file of 716800 bytes is at least 524288 and below 1048576, so
	  * inSampleSize is 2 and the image is decoded at half its width and height. If the query finds
	  * no row, the drawable resource a1 is decoded instead.
	  */
	 private Drawable getdrawable(String ID){
	    	Uri uri = Uri.parse("content://media/external/images/media/"+ID); 
	    	Bitmap bit = 								null;
	    	ContentResolver cr = 						getContentResolver();
	    	BitmapFactory.Options options = 			new BitmapFactory.Options();   
	    	 Cursor c = cr.query(uri,null, null, null, null);    
	    	 if (c.getCount() != 0){
	    		            c.moveToFirst();    
		        long l = c.getLong(c.getColumnIndex( MediaStore.Images.ImageColumns.SIZE)); 
		    try {                                                               
		        	  if(l<1024*512) 																	
		        		  	  options.inSampleSize = 					1;       
		        	  else if(l<1048576) 															
		        		  	   options.inSampleSize = 					2;       
		        	  else 			   options.inSampleSize =		        4;     
				InputStream in = 							cr.openInputStream(uri);
				bit = 										BitmapFactory.decodeStream(in,null, options);
				in.close();
		        	 } catch (IOException e) {                            
		        	     						            	     		e.printStackTrace();       
		        	 }    
	       }
	    	 else 		bit =											BitmapFactory.decodeResource(
	    	   			getResources(), 	R.drawable.a1);                      
		    	 // The cursor is closed on both branches.
		    	 c.close();                                                        
		    	BitmapDrawable drb = 			 new                                      
					        BitmapDrawable(bit);
		return drb;                                                            
	    }                                                                      
	    /**
	     * The wake lock is held only while the activity is in the foreground: acquired in
	     * onResume, released here.
	     */
	    protected void onPause() {                                             
	        super.onPause();                                                   
	        this.wakeLock.release();                                           
	    }                                                                      
	                                                                            
	    protected void onResume() {                                            
	        super.onResume();	                                               
	        this.wakeLock.acquire();                                           
	    }                   
	    /**
	     * Back finishes the activity with a custom exit animation. The method returns false for
	     * every key, so the event is not reported as consumed.
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event) {                
	            if(keyCode == KeyEvent.KEYCODE_BACK ){                         
	            	finish(); 
	            	this.overridePendingTransition(0,
	            			R.anim.display_anim_over);
	            }     
			return false;                
		}
	    protected void onDestroy() {
			this.stopService(intent_service);   
			timer.cancel();
			super.onDestroy();
		}
}
