/*
 * Full-screen home screen with four image buttons: open the album editor (Logtab), pick an album
 * to view, show an about dialog, or close the screen. Each button swaps to a pressed drawable on
 * ACTION_DOWN and back on ACTION_UP. The picker flow goes like this: a click creates dialog2 and
 * wires List_log, then GetImageList_dialog2 fills dialog2_imageList on a worker thread and posts
 * arg1 = 2 to handle, which fills the list on the main thread. Choosing a row stores album_name
 * and calls turn_to, which opens albumWindow for that album. Later editor launches reuse that
 * album_name.
 */
package velrovo.huiyixiangce;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

	private ImageButton button_log;
	private ImageButton button_guanyu;
	private ImageButton button_tuichu;
	private ImageButton button_create;

	private Mydialog2 dialog2;
	private Dialog2ImageListAdapter dialog2_Adapter;
	private ListView List_log;

	private ArrayList<Map<String, String>> dialog2_imageList;
	private String album_name;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; requesting one afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏

		setContentView(R.layout.activity_main);
		//编辑相册
		button_create = (ImageButton) findViewById(R.id.button_create);
		button_create.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.button_edit_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.button_edit);
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires after the background swap.
				return false;
			}
		});
		button_create.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent_creat = new Intent();
				// album_name is still null until an album has been chosen in the picker dialog, so
				// the editor can receive a null extra.
				intent_creat.putExtra("albumn_name_tab", album_name);
				intent_creat.setClass(MainActivity.this, Logtab.class);
				MainActivity.this.startActivity(intent_creat);
			}
		});
		//打开相册
		button_log = (ImageButton) findViewById(R.id.button_log);
		button_log.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.button_open_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.button_open);
				}
				return false;
			}
		});
		button_log.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取dialog2
				dialog2 = new Mydialog2(MainActivity.this, R.style.MyDialog2);
				// show() must come before findViewById, because Mydialog2 sets its layout in
				// onCreate, which first runs during show().
				dialog2.show();
				dialog2.setCanceledOnTouchOutside(false);
				// dialog2中的listview
				List_log = (ListView) dialog2
						.findViewById(R.id.dialog2_listView);
				List_log.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes dialog2_imageList, the same list the adapter was built
						// from, so the row and the name match.
						album_name = dialog2_imageList.get(position).get(
								"imageName");
						turn_to(album_name);
						dialog2.cancel();

					}
				});
				// Loading starts only after the dialog and its list listener exist, because the
				// handler later reaches into dialog2 and List_log.
				GetImageList_dialog2();
			}
		});
		//关于
		button_guanyu = (ImageButton) findViewById(R.id.button_guanyu);
		button_guanyu.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.button_guanyu_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.button_guanyu);
				}
				return false;
			}
		});
		button_guanyu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Mydialog1 dialog_guanyu = new Mydialog1(
						MainActivity.this, R.style.MyDialog1);
				dialog_guanyu.show();
				dialog_guanyu.setCanceledOnTouchOutside(false);
				Button guanyu_confirm = (Button) dialog_guanyu
						.findViewById(R.id.guanyu_confirm);
				guanyu_confirm.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog_guanyu.cancel();
					}
				});
			}
		});
		//退出
		button_tuichu = (ImageButton) findViewById(R.id.button_tuichu);
		button_tuichu.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.button_tuichu_down);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(R.drawable.button_tuichu);
				}
				return false;
			}
		});
		button_tuichu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage can touch
	 * views. msg.arg1 selects the action: 0 opens the current album, 1 shows a duplicate-name
	 * toast, and 2 fills the picker.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			switch (msg.arg1) {
			case 0: {
				turn_to(album_name);
				break;
			}
			case 1: {
				toast = Toast.makeText(MainActivity.this, "相册名已存在!",
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
			case 2: {
				// If there are no albums, a centred hint text is added to the dialog's frame
				// layout instead of setting an adapter.
				if (dialog2_imageList.size() == 0) {
					FrameLayout layout_log = (FrameLayout) dialog2
							.findViewById(R.id.framelayout_log);
					TextView textView = new TextView(MainActivity.this);
					textView.setTextSize(20);
					textView.setText("(╯-╰)\n\n没有相册，请先添加相册\n编辑相册->添加相册");
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					FrameLayout.LayoutParams lytp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					lytp.gravity = Gravity.CENTER;
					textView.setLayoutParams(lytp);
					layout_log.addView(textView);
				} else {
					// These from keys and view ids pair up by position. The subclass's getView
					// binds all three views itself anyway.
					String[] from_temp = { "imageID", "imageName", "imageCount" };
					dialog2_Adapter = new Dialog2ImageListAdapter(
							MainActivity.this, dialog2_imageList,
							R.layout.dialog2_listitem, from_temp, new int[] {
									R.id.dialog2_img, R.id.dialog2_nameview,
									R.id.dialog2_countview });
					List_log.setAdapter(dialog2_Adapter);
				}
				break;
			}
			}
			super.handleMessage(msg);
		};
	};

	private void turn_to(String album_name) {
		Intent intent = new Intent();
		intent.putExtra("album_name", album_name);
		intent.setClass(MainActivity.this, albumWindow.class);
		MainActivity.this.startActivity(intent);
	}

	private void GetImageList_dialog2() {

		// A fresh list is created before the thread starts, so the rows from an earlier dialog
		// never carry over into this one.
		dialog2_imageList = new ArrayList<Map<String, String>>();
		Thread thread = new Thread() {
			@Override
			public void run() {
				android.os.Message msg = new android.os.Message();
				Map<String, String> imageMap = null;
				myDBHelper db = new myDBHelper(MainActivity.this);
				try {
					db.myopen();
					Cursor cs = db.mygetalbumname();
					if (cs != null) {
						cs.moveToFirst();
						// moveToNext past the last row leaves the position equal to the count.
						// With three tables, rows 0, 1 and 2 are read, and then the position
						// reaches 3, which ends the loop.
						while (cs.getPosition() != cs.getCount()) {
							String albumname_temp = cs.getString(0);
							imageMap = new HashMap<String, String>();
							imageMap.put("imageName", albumname_temp);
							dialog2_imageList.add(imageMap);
							cs.moveToNext();
						}
						cs.close();
					}
					for (int i = 0; i < dialog2_imageList.size(); i++) {

						// This second pass asks, for each album, for one aggregate row: column 0
						// is the photo count and column 1 is a URI_ID from that table, or null
						// when the album is empty.
						Cursor cs1 = db.mygetcount_ID(dialog2_imageList.get(i)
								.get("imageName"));
						if (cs1 != null) {
							cs1.moveToFirst();
							dialog2_imageList.get(i).put("imageCount",
									cs1.getString(0));
							if (cs1.getString(1) == null) {
								Resources r = getResources();
								// The entry name of R.drawable.a1 is "a1", which getView treats as
								// the marker for an empty album.
								dialog2_imageList.get(i).put("imageID",
										r.getResourceEntryName(R.drawable.a1));
							} else {
								dialog2_imageList.get(i).put("imageID",
										cs1.getString(1));
							}

						}
						cs1.close();
					}
					// arg1 = 2 selects the list-filling branch. If any database call throws, no
					// message is sent and the picker stays unfilled.
					msg.arg1 = 2;
					handle.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The database is closed whether loading succeeds or fails.
					db.myclose();
				}
			}
		};
		thread.start();
	}

	// dialog2的adapter
	private class Dialog2ImageListAdapter extends SimpleAdapter {
		LayoutInflater mInflater_dialog2;
		private List<? extends Map<String, ?>> mList_dialog2;

		private Map<Integer, Boolean> map_dialog2 = new HashMap<Integer, Boolean>();

		public Dialog2ImageListAdapter(Context context,
				List<Map<String, String>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mInflater_dialog2 = LayoutInflater.from(context);
			mList_dialog2 = data;
			for (int i = 0; i < data.size(); i++) {
				//初始化map中的所有状态为false
				map_dialog2.put(i, false);
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// 获取每一个item
			if (convertView == null) {
				// A recycled row is reused when one is offered; only a missing one is inflated.
				convertView = mInflater_dialog2.inflate(
						R.layout.dialog2_listitem, null);
			}
			// 呈现相应item
			// 呈现相册名称
			TextView nametextview = (TextView) convertView
					.findViewById(R.id.dialog2_nameview);
			nametextview.setText((String) mList_dialog2.get(position).get(
					"imageName"));
			nametextview.setTextColor(Color.BLACK);

			// 呈现相册数目
			TextView counttextView = (TextView) convertView
					.findViewById(R.id.dialog2_countview);
			// For example, an imageCount of "4" displays as "4 张".
			counttextView.setText((String) mList_dialog2.get(position).get(
					"imageCount") + " 张");

			// 呈现照片缩略图
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.dialog2_img);
			// "a1" means the album has no photo, so the bundled a1 picture is shown. Any other
			// value is parsed as a MediaStore image id, and a non-numeric value makes parseLong
			// throw NumberFormatException.
			if (((String) mList_dialog2.get(position).get("imageID"))
					.equals("a1")) {
				imageview.setImageResource(R.drawable.a1);

			} else {
				// MICRO_KIND asks MediaStore for its smallest thumbnail of that image.
				Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(
						getContentResolver(), Long
								.parseLong((String) mList_dialog2.get(position)
										.get("imageID")),
						MediaStore.Images.Thumbnails.MICRO_KIND, null);

				imageview.setImageBitmap(bm);

			}
			return convertView;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// 检查屏幕方向
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * About dialog; its dialog1 layout, including the guanyu_confirm button, exists only once
	 * show() has run onCreate.
	 */
	public class Mydialog1 extends Dialog {

		Context context;

		public Mydialog1(Context context) {
			super(context);
			this.context = context;
		}

		public Mydialog1(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog1);
		}
	}

	/**
	 * Album picker dialog; its dialog2 layout holds the dialog2_listView and framelayout_log views
	 * that the activity looks up after show().
	 */
	public class Mydialog2 extends Dialog {

		Context context;

		public Mydialog2(Context context) {
			super(context);
			this.context = context;
		}

		public Mydialog2(Context context, int theme) {
			super(context, theme);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog2);
		}
	}
}
