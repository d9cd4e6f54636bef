/*
 * Offers two tabs for managing albums stored through myDBHelper: one creates an album from a typed
 * name, and the other lists the existing albums with a thumbnail and an image count and deletes
 * the checked ones. Each database job runs on its own Thread and reports back with a Message whose
 * arg1 tells the handle on the main thread what to do: open the new album, show a toast, fill the
 * list, or finish. tab_list is filled by the worker in GetTabList_dialog and is wrapped in a
 * MultipleChoiceTabListAdapter only when message 2 arrives, so tabAdapter stays null until then.
 * The adapter records which album names are checked, and Tab_delete reads them back.
 */
package velrovo.huiyixiangce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Logtab extends Activity {
    
	private TabHost 							mTabHost;
    private ListView 							   List_tab;
    /**
     * One map per album with the keys imageName, imageCount and imageID, all string values.
     */
    private ArrayList<Map<String, String>> 		tab_list;
    private MultipleChoiceTabListAdapter 		   tabAdapter;
    /**
     * Modal progress dialog shown by Create_album and Tab_delete and dismissed in the finally
     * block of their worker threads.
     */
    private ProgressDialog					   m_Dialog;
    private Toast				    			     toast;
    /**
     * Set from the edit text when the create button passes validation; read afterwards by the
     * worker thread and by handler case 0.
     */
    private String 	album_name;
	/**
	 * arg1 codes: 0 means the album was created, so it opens it and closes this screen; 1 means
	 * the name already exists, so it shows a toast; 2 means tab_list is loaded, so it builds the
	 * adapter; 3 means the deletion is done, so it finishes.
	 */
	private Handler handle = new Handler(){
		public void handleMessage(	Message msg ){
			switch(msg.arg1){
		    case 0:  turn_to(album_name); finish(); break;  	  
		    case 1:  toast=Toast.makeText(Logtab.this,"相册名已存在!",
		    		Toast.LENGTH_SHORT);toast.show();     break;
		    case 2: 
		       	 // SimpleAdapter needs a key-to-view mapping, but the overridden getView fills the
		       	 // same three views from the same keys directly.
		       	 String[] from=new String[] {"imageID","imageName","imageCount"};
		    	 int[] to=new int[]{R.id.itemImgImageInfo,R.id.itemChkImageInfo,R.id.itemTxtImageInfo};  
		    	 Logtab.this.tabAdapter=                 
		    			 new 				MultipleChoiceTabListAdapter( 
		    			      Logtab.this,Logtab.this.tab_list,R.layout.listitem,from, to);
		    	 Logtab.this.List_tab.setAdapter(
		    			 Logtab.this.tabAdapter);
		    	 break;
		    case 3:finish(); break;
			}
	super.handleMessage(msg);}};
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tablog);
		// A TabHost found by id has to be set up before tabs are added to it.
		mTabHost = 													(TabHost)findViewById(R.id.tabhost);
        mTabHost.setup();                                     
        View firstTab = LayoutInflater.from(this).
        		inflate(R.layout.tab_style, 				null);
        ((TextView)firstTab.findViewById(R.id.tab_label)).
           setText(													"添加相册");
        View secondTab =
		 LayoutInflater.from( this).inflate(
				 R.layout.tab_style,null);                
        ((TextView)secondTab.findViewById(R.id.tab_label)).
           setText(													"删除相册");
        // The tab tags "0" and "1" are the strings the change listener parses as integers.
        mTabHost.addTab(mTabHost.newTabSpec("0").setIndicator(firstTab).
        		setContent(R.id.view1));
        mTabHost.addTab(mTabHost.newTabSpec("1").setIndicator(secondTab).
        		setContent(R.id.view2));                                    
        mTabHost.setCurrentTab(											0);
        // Neither tab runs any action when it is selected.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId) {
					switch(Integer.parseInt(tabId)){case 0:        break;
					case 1:        break;
				}
		}});
        List_tab = 										(ListView)findViewById(
        		R.id.tab_listView);
        // With focusable children disabled, a tap reaches onItemClick for the row instead of the
        // checkable child view.
        List_tab.setItemsCanFocus(false);
        // Toggles the row's checkbox text and stores the new state by position in the adapter;
        // rows exist only after the adapter has been set, so tabAdapter is not null here.
        List_tab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             final CheckedTextView itemChkImageInfo= 
                 (CheckedTextView) view.findViewById(R.id.itemChkImageInfo);
             itemChkImageInfo.toggle();
             Logtab.this.tabAdapter.setCheckItem(position, itemChkImageInfo.isChecked());  }});
         GetTabList_dialog();
    final Button button_dg1_confirm = 									(Button)findViewById(R.id.tab_button_ok);
    final Button button_dg1_cancel = 									(Button)findViewById(R.id.tab_button_cancel);
        button_dg1_confirm.setOnClickListener(
    		   new View.OnClickListener() {
    		    	public void onClick(View v) {                                                         
    		    	   	  EditText edittext_dg1 =                                           
    		    	   			(EditText)findViewById(R.id.tab_edittext);                           
    		    	      TextView texview_dg1 = 										(TextView)
    		    	    		 findViewById(R.id.tab_textview2);                                                
    		     // Checks run in order: empty name, any of the characters / @ % ^, leading space,
    		     // then encoded length. Only a name that passes all four reaches Create_album.
    		     album_name =                                                              
    		    	    		    			edittext_dg1.getText().toString(); 		            
    		    	      if(0 == 											album_name.length())           
    		    	               texview_dg1.setText(R.string.no_nameinput);                        
    		               else if(album_name.contains("/")                           
    		    	               || album_name.contains("@")
    		    	               || album_name.contains("%")                                    
    		    	               ||  album_name.contains("^"))                                                    
    		    	   		     texview_dg1.setText(R.string.errer_nameimput);                            
    		    	        else if(album_name.startsWith(" "))                       
    		    	             texview_dg1.setText(R.string.space_nameinput);      
    		    	        else 
    		    	        	 {           int length=0;
    		    	          // Length is counted in GB18030 bytes, with a limit of 16. Example:
    		    	          // ASCII letters take one byte each, so 16 are allowed; common
    		    	          // Chinese characters take two bytes each, so 8 pass and 9 give 18
    		    	          // bytes and are rejected. If encoding throws, length stays 0 and the
    		    	          // check passes.
    		    	          try {                                             
    		    	        	  												length = 
    		                 album_name.getBytes("GB18030").
    		                 length;            
    		    	          }catch (Exception e) {           
    		    	               					 e.printStackTrace();     
    		    	          }                                         
    		    	                   if(length>16)                               
    		    	                    	texview_dg1.setText(R.string.maxlength);
    		    	                   else 
    		    	                   					{Create_album();
    		    	                   						 }
    		    											}
    		    			    }   });                         
    		    button_dg1_cancel.setOnClickListener(              
    		    			    new View.OnClickListener() {           
    		                  public void onClick(View v) {            
    		                       Logtab.this.finish();            
    		                 }        });                       
    			// The delete tab has its own confirm and cancel buttons.
    			Button button_dg2_confirm=
    			(Button)findViewById(R.id.tab_button_ok2);  		
    	        Button button_dg2_cancel=
    	    	 (Button)findViewById(R.id.tab_button_cancel2);     
    	        button_dg2_confirm.setOnClickListener(  			
        				       		new View.OnClickListener() {           
        	             public void onClick(View v) {            
        	        	              // Deletes only when the list has loaded and at least one
        	        	              // album is checked; otherwise the click does nothing.
        	        	              if(Logtab.this.tabAdapter!=null && Logtab.this.tabAdapter.
        	        	                   getCheckItemIds().length!=0)  
                             Tab_delete();  		                  
        	             }         								}); 		           											
                button_dg2_cancel.setOnClickListener(                     
        		                 new View.OnClickListener() {                    
                 public 									void onClick(View v) {                
                	             Logtab.this.finish();      
        	             }  				});                                   }                                                                                                                                             
    	     /**
    	      * mycheck_create returning true sends arg1 0, and false sends 1. If any step throws,
    	      * no message is sent, so the screen stays open; the dialog is still dismissed and the
    	      * helper closed in finally.
    	      */
    	     private void Create_album(){                                                         
    	    	m_Dialog = 		ProgressDialog.show( Logtab.this,null, "Witing...", true);         
    	    	new Thread() {                           							                                   
    				public void run() { 
    					 Message msg=new Message();
    					 // Each worker uses its own helper instance and closes it in finally.
    					 myDBHelper db = new myDBHelper( Logtab.this);
			 				try { 
			 				db.myopen();
			 				if(db.mycheck_create(  album_name) )
			 					msg.arg1 = 0;                            
			 				else
			 					msg.arg1 = 1;
					    	   						 handle.sendMessage(msg);   }  
			 				 catch (Exception e) {                        
			 		    			    		 e.printStackTrace();   return;}           
			 				finally{db.myclose();
			 		    	   m_Dialog.dismiss();  }                 }  }.start(); }     
    	     
    			/**
    			 * Starts with a new empty tab_list and fills it on a worker thread: first one map
    			 * per album name, then a second query per album for its count (column 0) and a
    			 * cover image id (column 1).
    			 */
    			private void GetTabList_dialog() { 
			               					 tab_list = 							new                
    		    	        			ArrayList<Map<String, String>>();       
						new Thread() {   
								public void run() { 
									Message msg=new Message();
									myDBHelper db = 					new myDBHelper(
								    					Logtab.            	    this);
									try { 
									db.myopen();
		    	    				Cursor cs=db.mygetalbumname();                                  
					        				 if(cs!=null){
					        					cs.moveToFirst(); 
					        					// Walks the cursor until moveToNext has moved the
					        					// position one past the last row, that is, until it
					        					// equals the count.
					        					while(cs.getPosition()!=
				    								cs.getCount()){       
					    										 String albumname_temp=cs.getString(0);
					    										 HashMap<String, String> imageMap = new HashMap<String, String>();
					    										 imageMap.put("imageName", albumname_temp);
					    										 tab_list.add(imageMap);  
			    													 cs.moveToNext();
			    												}  cs.close();   }
					        				 for(int i=0;
					        															i<Logtab.
  						this.tab_list.size();i++){
									Cursor cs1=db.mygetcount_ID(tab_list.get(i).get(        "imageName"));  
	    	    																		   if(cs1!=null){     cs1.moveToFirst();
																		    												tab_list.get(i).put("imageCount", 																						 cs1.getString(0));
																		    												// A null cover id is replaced by the entry name of
																		    												// drawable a1, which is "a1", the value getView
																		    												// checks to use that resource instead of a media
																		    												// thumbnail.
																		    												if(cs1.getString(1)==null){
																		    													Resources r=Logtab.this.getResources();
																		    													tab_list.get(i).put("imageID", r.getResourceEntryName(R.drawable.a1));
																		    												}
																		    												else tab_list.get(i).put("imageID",                                                                    cs1.getString(1)); 
	    			    												} cs1.close();   }  
	    								// Message 2 is sent only after every map has been filled,
	    								// so the adapter sees the whole list. If an exception
	    								// occurs, nothing is sent and tabAdapter stays null.
	    								msg.arg1 =               2;  	handle.sendMessage(msg); }            
	    				catch (Exception e) {       
	    	        						e.printStackTrace();                   
	    								    		return;} finally{db.myclose();} }  }.start();
	    		    	               }                                 
	    			    	    /**
	    			    	     * Opens albumWindow for the given name, passed as the "album_name"
	    			    	     * extra.
	    			    	     */
	    			    	    private void turn_to(String album_name) { 
	    			    	           Intent intent = new Intent();      
	       			    	            intent.putExtra("album_name", album_name);
	       			    	            intent.setClass(Logtab.this, albumWindow.class);  
	       			    	            startActivity(intent);                            }     	
	    			    	    /**
	    			    	     * Calls mydeletetable once for each checked album name, then sends
	    			    	     * arg1 3 so the handler closes the screen. On an exception no
	    			    	     * message is sent, but the dialog is still dismissed.
	    			    	     */
	    			    	    void Tab_delete(){
	    			    	      m_Dialog = ProgressDialog.show(Logtab.this, null, "Witing...", true);
	    			    	      new Thread() {
	    			    	            	   public void run() { 
	    				    	           myDBHelper db = new myDBHelper(Logtab.this);    
	    				    	           Message msg=
	    				    	        		   new Message();    
	    				    	            try { 
	    				    	            	db.myopen();
	    				    	            	String[] item_delete = 										           		 Logtab.this.tabAdapter.getCheckItemIds();
	     				    	            	for(int i=0;i<item_delete.length;i++)  
	     				    	        				db.mydeletetable(item_delete[i]);                          
	     				    	            	msg.arg1=						   3;                      
		    				    	            Logtab.this.handle.
		    				    	            		sendMessage(msg ); } 
	    				    	            catch (Exception e) {
	    				    	            	e.printStackTrace();   return;}
	    				    	          finally{db.myclose();
	    				    	            m_Dialog.dismiss();  }  }  }.start(); }     	
            /**
             * Keeps two views of the check state: map holds the checked flag for each position and
             * drives the checkboxes, and state holds the checked album names in the order they
             * were checked.
             */
            class MultipleChoiceTabListAdapter extends SimpleAdapter {                
				private             				Map<Integer, Boolean> map = new HashMap
         			   					<Integer, Boolean>();  		LayoutInflater mInflater;
				private List<? extends Map<String, ?>> mList;
			private List<String>	state;                               
         public MultipleChoiceTabListAdapter(Context context,       	
      					                                   List<Map<String, String>> data,
                                   					int resource, String[] from, int[] to) {
      	super(context, data, resource, from, to);                
          mInflater =               LayoutInflater.from(context);   
          this.mList = data;                                        
          // Every position starts unchecked, and getView relies on each position having an entry
          // when it calls map.get.
          for (int i = 0; i < data.size(); i++) {                    
              map.put(i, false);                                     
          }                                                          
   								state=new                       ArrayList<String>();
        }                                                           
        @Override                                                    
        public int getCount() {                                      
              return this.mList.size();                              
                                                                     			}                                                                          
        @Override                                                              
          public Object getItem(      int position) {                  
                // Returns the position itself rather than the row's map.
                return position;                                     				     }                                                                
        @Override                                                      
        public 		             long getItemId(int position) {                       
              return position;                                                       }
        /**
         * Removing before adding keeps each name in state at most once. Example: check A, check B,
         * uncheck A, and state is [B].
         */
        public void   setCheckItem(int position, 		Boolean isChecked) {     
              this.map.put(position, isChecked);                       
              String a=this.mList.get(position).get("imageName").toString();
              if(state.contains(a)) state.remove(a);                 
              if(isChecked) state.add(a);                             }  
        /**
         * Copies state into a new array, so later toggles do not change an array that has already
         * been returned.
         */
        public 					     String[]  getCheckItemIds() {
        				      int count=state.size();              
      		              String[] ids=new String[count];           
      		              for(int i=0;i<count;i++)                   
      		                ids[i]=state.get(i);                    
      		                return   ids; 					}          
                @Override                                               
          public View        getView(   int position, View convertView,    
                ViewGroup parent) {     
              // Recycled row views are reused, and every field is set again below so that no stale
              // values remain.
              if (convertView == null) {                               
                  convertView = mInflater.inflate(                     
                          R.layout.listitem, null);                              }
              final    CheckedTextView      itemChkImageInfo 		    = 				(CheckedTextView) convertView.findViewById(R.id.itemChkImageInfo);
            itemChkImageInfo.setChecked(                                           map.get(position));                                               
            itemChkImageInfo.setText(                                             (String) mList.get(position).get("imageName"));                                                                                                
            itemChkImageInfo.setTextColor(                                            Color.BLACK);
        final   TextView      itemTxtImageInfo =
                   (TextView) convertView.findViewById(R.id.itemTxtImageInfo);
            itemTxtImageInfo.setText(mList.get(position).get("imageCount") + " 张");
 final 				   ImageView itemImgImageInfo = 										(ImageView) convertView.findViewById
  				(R.id.itemImgImageInfo);
            // A value of "a1" selects the bundled drawable; any other value is parsed as a long
            // media-store image id and its micro thumbnail is fetched on the main thread whenever
            // the row is bound.
            if (((String) mList.get(position).							get("imageID")).equals("a1"))
                itemImgImageInfo.setImageResource(R.drawable.a1);
            else{                 Bitmap bm = 										MediaStore.Images.Thumbnails.getThumbnail(                    
                		Logtab.this.getContentResolver(),
                		Long.parseLong((String)                                             mList.get(position).get("imageID"))
                		,
                		MediaStore.Images.Thumbnails.MICRO_KIND, 											null);        
            itemImgImageInfo.setImageBitmap(bm);                    }             return convertView;            
             }                                                      }                                        
}
