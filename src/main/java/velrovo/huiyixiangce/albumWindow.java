/*
 * Shows one album's photos as a strip of small rounded thumbnails, plus a larger feathered image
 * of whichever one is tapped. The album is a list of media-store image IDs loaded from a database
 * on a background thread. IDs whose media rows are gone are pruned, and the main-thread handler
 * then installs the gallery adapter. Two HandlerThreads do the decoding: one serves thumbnail
 * requests queued by the adapter's getView, the other serves switcher requests queued on item
 * click. Each posts its result to a main-thread handler that updates the views. Per-album
 * background and music indices live in a private properties file under the keys album name plus
 * "_bkg" and "_music". The selection and settings screens report back through onActivityResult,
 * which updates the ID list, the database and that file.
 */
package velrovo.huiyixiangce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Also acts as the ImageSwitcher's view factory, so makeView builds each child view the switcher
 * flips between.
 */
public class albumWindow extends Activity implements ViewSwitcher.ViewFactory

{
	private Mygallery gallery;
	private ImageSwitcher is;
	private ImageButton button_add, button_home, button_music, button_delete,
			button_fanhui, button_help, button_display;
	private String album_name;
	/**
	 * vis_flag records whether the add, delete and music buttons are shown. isanimplay is set and
	 * cleared by the listener that button_animation attaches to each fade.
	 */
	private boolean vis_flag = false, isanimplay = false;
	/**
	 * Worker threads whose loopers drive myhandler_gallery and myhandler_switch. Both are quit in
	 * onDestroy.
	 */
	private HandlerThread handlerthread, handler_switch;
	private RelativeLayout rl;
	private Myhandler_gallery myhandler_gallery;
	private Myhandler_switch myhandler_switch;
	private ProgressDialog m_Dialog;
	/**
	 * One view per gallery position. It is reallocated to the current ID_group size by every
	 * ImageAdapter constructor and filled in later by imghandle.
	 */
	private ImageView[] myimageView;
	private Properties prop;
	/**
	 * Last tapped gallery position, passed to Displaywindow as "flag". It stays 0 until something
	 * is tapped.
	 */
	private int viewposition;

	/**
	 * Media-store image IDs held as strings. Their list order gives the gallery positions and the
	 * indices into myimageView.
	 */
	private ArrayList<String> ID_group = new ArrayList<String>();
	/**
	 * IDs waiting to be inserted or deleted. The worker thread started by insertID or deleteID
	 * clears the list after its database pass.
	 */
	private ArrayList<String> ID_new = new ArrayList<String>();

	/**
	 * background_drb and background_switcher are parallel arrays of five entries, indexed by the
	 * stored "_bkg" value. For example, "_bkg" = "2" picks the second entry past the default in
	 * both arrays.
	 */
	private int[] background_drb = { R.drawable.moreng, R.drawable.chuntian,
			R.drawable.xiatian, R.drawable.qiutian, R.drawable.dongtian };
	private int[] background_switcher = { R.drawable.switch_moreng,
			R.drawable.switch_chuntian, R.drawable.switch_xiatian,
			R.drawable.switch_qiutian, R.drawable.switch_dongtian };

	/**
	 * The strong LRU level of the thumbnail cache, capped at 2,097,152 bytes as measured by
	 * sizeOf. A bitmap with 400 row bytes and 100 rows weighs 40,000, so 52 of them fit before
	 * eviction starts.
	 */
	private LruCache<String, Bitmap> imgCache = new LruCache<String, Bitmap>(
			1024 * 1024 * 2) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value != null ? value.getRowBytes() * value.getHeight() : 0;
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			// LruCache calls this on eviction, on an explicit remove and on a put that replaces a
			// key. In each case the bitmap lands in imgCache_sub as a soft reference.
			if (oldValue != null)
				imgCache_sub.put(key, new SoftReference<Bitmap>(oldValue));
		}
	};

	/**
	 * The third constructor argument turns on access order, so get moves an entry to the newest
	 * end. removeEldestEntry drops the least recently used entry once an eleventh is added,
	 * keeping at most 10 soft references.
	 */
	private LinkedHashMap<String, SoftReference<Bitmap>> imgCache_sub = new LinkedHashMap<String, SoftReference<Bitmap>>(
			10, 0.75f, true) {

		private static final long serialVersionUID = 6040103833179403725L;

		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, SoftReference<Bitmap>> eldest) {
			return size() > 10;
		}
	};

	/**
	 * Built on the activity's thread, so it runs on the main looper. getoutID sends it arg1 0
	 * after loading, and a fresh adapter then makes the gallery read the finished ID_group.
	 */
	private Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				if (ID_group.size() == 0) {
					Toast toast = Toast.makeText(albumWindow.this,
							"相册中没有图片，请添加图片:设置->添加图片", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				gallery.setAdapter(new ImageAdapter(albumWindow.this));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Receives a thumbnail from Myhandler_gallery's thread and sets it on the view at the bundled
	 * position. View access stays on the main thread.
	 */
	private Handler imghandle = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			myimageView[b.getInt("position")].setImageBitmap((Bitmap) b
					.getParcelable("bitmap"));
		}
	};
	/**
	 * Setting a drawable on the switcher plays the fade-out and fade-in animations set in
	 * onCreate.
	 */
	private Handler swchandle = new Handler() {
		public void handleMessage(Message msg) {
			Drawable drb = (Drawable) msg.obj;
			is.setImageDrawable(drb);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.albumlayout);

		rl = (RelativeLayout) findViewById(R.id.relativelayout_main);

		album_name = getIntent().getStringExtra("album_name");
		is = (ImageSwitcher) findViewById(R.id.imageSwitcher1);

		is.setFactory(this);
		is.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		is.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		// A null result means the file could not be read, for example on the first run. That case
		// and a file with no "_bkg" entry for this album both get "0" defaults and are saved, so
		// the parses below always find a value.
		prop = loadConfig(albumWindow.this, "config.properties");
		if (prop == null) {
			prop = new Properties();
			prop.put(album_name + "_bkg", "0");
			prop.put(album_name + "_music", "0");
			saveConfig(albumWindow.this, "config.properties", prop);
			rl.setBackgroundResource(background_drb[0]);
		} else if (prop.get(album_name + "_bkg") == null) {
			prop.put(album_name + "_bkg", "0");
			prop.put(album_name + "_music", "0");
			saveConfig(albumWindow.this, "config.properties", prop);
			rl.setBackgroundResource(background_drb[0]);
			is.setBackgroundResource(background_switcher[0]);
		}
		rl.setBackgroundResource(background_drb[Integer.parseInt((String) prop
				.get(album_name + "_bkg"))]);
		is.setBackgroundResource(background_switcher[Integer
				.parseInt((String) prop.get(album_name + "_bkg"))]);

		// Each thread is started before getLooper is called. getLooper blocks until the thread's
		// looper exists, so both handlers get a live looper.
		handlerthread = new HandlerThread("hander_thread");
		handlerthread.start();
		handler_switch = new HandlerThread("handler_switch");
		handler_switch.start();
		myhandler_gallery = new Myhandler_gallery(handlerthread.getLooper());
		myhandler_switch = new Myhandler_switch(handler_switch.getLooper());
		// Loading starts before the gallery is looked up. The adapter is installed through handle
		// on the main looper, which cannot run until onCreate returns, so gallery is assigned by
		// then.
		getoutID();

		gallery = (Mygallery) findViewById(R.id.mygallery);
		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Remembers the tap for the slideshow and queues a larger decode of that ID on the
				// switch thread.
				viewposition = arg2;
				Message msg_switch = myhandler_switch.obtainMessage();
				msg_switch.arg1 = arg2;
				msg_switch.sendToTarget();
			}

		});
		TextView text_name = (TextView) findViewById(R.id.textView_albumnname);
		text_name.setText(album_name);

		button_add = (ImageButton) findViewById(R.id.button_new);
		// Each touch listener swaps the pressed and normal backgrounds. Returning false lets the
		// click listener still receive the event.
		button_add.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.button_add_down);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.setBackgroundResource(R.drawable.button_add);
				return false;
			}
		});
		button_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent_select = new Intent();
				// Adding passes the literal "+@+" as album name and no ID list, while deleting
				// passes this album and ID_group. Both come back on request code 1, where the
				// "delete_flag" extra tells them apart.
				intent_select.putExtra("album_name", "+@+");
				intent_select.setClass(albumWindow.this, selectphoto.class);
				startActivityForResult(intent_select, 1);
				overridePendingTransition(R.anim.a1, 0);
			}
		});

		button_delete = (ImageButton) findViewById(R.id.button_delete);
		button_delete.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.button_delete_down);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.setBackgroundResource(R.drawable.button_delete);

				return false;
			}
		});
		button_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent_select2 = new Intent();
				intent_select2.putExtra("album_name", album_name);
				intent_select2.putStringArrayListExtra("ID_List", ID_group);
				intent_select2.setClass(albumWindow.this, selectphoto.class);
				startActivityForResult(intent_select2, 1);
				overridePendingTransition(R.anim.a1, 0);
			}
		});

		button_music = (ImageButton) findViewById(R.id.button_music);
		button_music.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.button_music_down);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.setBackgroundResource(R.drawable.button_music);
				return false;
			}
		});
		button_music.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent_spinner = new Intent();
				// Sends the current background and music indices, in that order. spinneralbumn
				// returns "spinner_num" in the same order, and case 2 of onActivityResult reads it
				// that way.
				int[] temp_in = {
						Integer.parseInt((String) prop.get(album_name
								+ "_bkg")),
						Integer.parseInt((String) prop.get(album_name
								+ "_music")) };
				intent_spinner.putExtra("num_in", temp_in);
				intent_spinner.setClass(albumWindow.this, spinneralbumn.class);
				startActivityForResult(intent_spinner, 2);
				overridePendingTransition(R.anim.a1, 0);
			}
		});

		button_display = (ImageButton) findViewById(R.id.button_display);
		button_display.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.button_play_down);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.setBackgroundResource(R.drawable.button_play);

				return false;
			}
		});
		button_display.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (ID_group.size() == 0) {
					Toast toast = Toast.makeText(albumWindow.this,
							"相册中没有图片，请添加图片:设置->添加图片", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Intent intent_display = new Intent();
					intent_display.putStringArrayListExtra("ID_List", ID_group);
					intent_display.putExtra("flag", viewposition);
					intent_display.putExtra("background_num", Integer
							.parseInt((String) prop
									.get(album_name + "_bkg")));
					intent_display.putExtra("music_num", Integer
							.parseInt((String) prop.get(album_name + "_music")));
					intent_display.setClass(albumWindow.this,
							Displaywindow.class);
					startActivity(intent_display);
					overridePendingTransition(R.anim.display_anim,
							R.anim.display_anim_stay);
				}
			}
		});

		button_home = (ImageButton) findViewById(R.id.button_home);
		button_home.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.button_home_down);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.setBackgroundResource(R.drawable.button_home);
				return false;
			}
		});
		button_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// isanimplay blocks a new fade while one is running. Offsets 0/30/60 ms stagger
				// the buttons, reversed when hiding. vis_flag flips only on a click that starts a fade.
				if (!vis_flag && !isanimplay) {
					button_add.startAnimation(button_animation(0, 1,
							button_add, 120, 0));
					button_delete.startAnimation(button_animation(0, 1,
							button_delete, 120, 30));
					button_music.startAnimation(button_animation(0, 1,
							button_music, 120, 60));
				} else if (vis_flag && !isanimplay) {
					button_add.startAnimation(button_animation(1, 0,
							button_add, 120, 60));
					button_delete.startAnimation(button_animation(1, 0,
							button_delete, 120, 30));
					button_music.startAnimation(button_animation(1, 0,
							button_music, 120, 0));
				}
				if (!isanimplay)
					vis_flag = !vis_flag;

			}

		});
		// Starting hidden matches vis_flag being false, so the first home click fades them in.
		button_add.setVisibility(View.INVISIBLE);
		button_delete.setVisibility(View.INVISIBLE);
		button_music.setVisibility(View.INVISIBLE);

		button_fanhui = (ImageButton) findViewById(R.id.button_fanhui);
		button_fanhui.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.fanhui_down);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.setBackgroundResource(R.drawable.fanhui);
				return false;
			}
		});
		button_fanhui.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				albumWindow.this.finish();
			}
		});
		button_help = (ImageButton) findViewById(R.id.button_help);
		button_help.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.button_help_down);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.setBackgroundResource(R.drawable.button_help);
				return false;
			}
		});
		button_help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A centered custom title view, with the help text taken from a string resource.
				TextView tv = new TextView(albumWindow.this);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setText("帮助");
				new AlertDialog.Builder(albumWindow.this).setCustomTitle(tv)
						.setMessage(R.string.text_help)
						.setPositiveButton("是", null).show();

			}
		});
	}

	/**
	 * Returns null on any failure, including a missing file. onCreate treats null as "no
	 * configuration yet".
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
	 * Rewrites the whole file in private mode. Returns true only if store and close both complete
	 * without an exception.
	 */
	public boolean saveConfig(Context context, String file, Properties properties) {
		boolean saved = false;
		try {
			/*
			 * 第一个参数是相对路径 即/data/data/<package name>/files/config.properties 第二个参数是操作模式，为private
			 */
			FileOutputStream s = context
					.openFileOutput(file, Context.MODE_PRIVATE);
			properties.store(s, "");
			s.close();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Fades one button's alpha over durationMillis after offset ms. A fade-in makes the button
	 * visible when it starts; a fade-out sets it INVISIBLE at the end, so it stays hidden once the
	 * animation's alpha no longer applies.
	 */
	public Animation button_animation(final float fromAlph, final float toAlph,
			final ImageButton button, long durationMillis, long offset) {
		Animation anim_button = new AlphaAnimation(fromAlph, toAlph);
		anim_button.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (fromAlph < toAlph)
					button.setVisibility(View.VISIBLE);
				isanimplay = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (fromAlph > toAlph)
					button.setVisibility(View.INVISIBLE);
				isanimplay = false;
			}
		});
		anim_button.setDuration(durationMillis);
		anim_button.setStartOffset(offset);
		return anim_button;
	}

	/**
	 * Each switcher child fills the frame and keeps the image's aspect ratio inside 45 px side and
	 * 30 px top and bottom padding.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.TRANSPARENT);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setAdjustViewBounds(true);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		i.setPadding(45, 30, 45, 30);
		return i;
	}

	/**
	 * Shows a modal progress dialog and fills ID_group from column 0 of the album's rows on a new
	 * thread. It then checks each ID against the media store and finally signals handle. The
	 * dialog is dismissed in finally.
	 */
	private void getoutID() {

		m_Dialog = ProgressDialog.show(albumWindow.this, null, "Witing...",
				true);
		new Thread() {
			public void run() {
				Message msg = new Message();
				myDBHelper db = new myDBHelper(albumWindow.this);
				try {
					db.myopen();
					Cursor cs = db.myselect(album_name);
					if (cs != null) {
						int i = 0;
						cs.moveToFirst();
						// After the last row, moveToNext leaves the position equal to the count,
						// which ends the loop. With an empty cursor, moveToFirst leaves the
						// position at 0 with a count of 0, so the loop never runs.
						while (cs.getPosition() != cs.getCount()) {
							ID_group.add(i, cs.getString(0));
							i++;
							cs.moveToNext();
						}
					}
					cs.close();

					// Drop IDs whose images no longer exist in the media store
					for (int i = 0; i < ID_group.size();) {
						ContentResolver cr = getContentResolver();
						Uri uri = Uri
								.parse("content://media/external/images/media/"
										+ ID_group.get(i));
						Cursor cs1 = cr.query(uri, null, null, null, null);
						// No matching media row means the image is gone, so it is removed from the
						// database and the list. i is not advanced because remove shifts the next
						// ID into slot i.
						if (cs1.getCount() == 0) {
							db.mydelete(album_name,
									new String[] { ID_group.get(i) });
							ID_group.remove(i);
						} else
							i++;
						cs1.close();
					}
					// arg1 0 selects handle's case that installs the adapter.
					msg.arg1 = 0;
					handle.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.myclose();
					m_Dialog.dismiss();
				}

			}
		}.start();

	}

	/**
	 * Writes every queued ID_new entry for this album on a worker thread, then clears the queue.
	 * The caller has already updated ID_group and the adapter, so nothing is posted back.
	 */
	private void insertID() {
		m_Dialog = ProgressDialog.show(albumWindow.this, null, "Witing...",
				true);
		new Thread() {
			public void run() {
				Message msg = new Message();
				myDBHelper db = new myDBHelper(albumWindow.this);
				try {
					db.myopen();
					for (int i = 0; i < ID_new.size(); i++)
						db.myinsert(album_name, ID_new.get(i));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.myclose();
					ID_new.clear();
					m_Dialog.dismiss();
				}

			}
		}.start();

	}

	/**
	 * Same pattern as insertID, but deletes each queued ID from this album's rows.
	 */
	private void deleteID() {
		m_Dialog = ProgressDialog.show(albumWindow.this, null, "Witing...",
				true);
		new Thread() {
			public void run() {
				myDBHelper db = new myDBHelper(albumWindow.this);
				try {
					db.myopen();
					for (int i = 0; i < ID_new.size(); i++)
						db.mydelete(album_name, new String[] { ID_new.get(i) });
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.myclose();
					ID_new.clear();
					m_Dialog.dismiss();
				}

			}
		}.start();
	}

	/**
	 * Looks first in the strong LRU, then in the soft-reference map, and otherwise decodes from
	 * the media store. Every path leaves the returned bitmap in imgCache. A soft hit moves back to
	 * the strong level, and a cleared soft reference is dropped.
	 */
	public Bitmap getFromCache(String uri_ID) {
		Bitmap bit;
		synchronized (imgCache) {
			bit = imgCache.get(uri_ID);
			if (bit != null) {
				// The remove fires entryRemoved, so a soft copy also goes into imgCache_sub while
				// the bitmap is put back as the newest strong entry.
				imgCache.remove(uri_ID);
				imgCache.put(uri_ID, bit);
				return bit;
			}
		}
		synchronized (imgCache_sub) {
			SoftReference<Bitmap> bitmapReference = imgCache_sub.get(uri_ID);
			if (bitmapReference != null) {
				bit = bitmapReference.get();
				if (bit != null) {
					imgCache.put(uri_ID, bit);
					imgCache_sub.remove(uri_ID);
					return bit;
				}

				else
					imgCache_sub.remove(uri_ID);
			} else
				imgCache_sub.remove(uri_ID);
		}
		// Miss on both levels: decode a thumbnail and cache it strongly.
		bit = getFromSDcard(uri_ID);
		imgCache.put(uri_ID, bit);
		return bit;
	}

	/**
	 * uri_ID must parse as a long media-store ID. The MICRO_KIND thumbnail is passed, with 7, to
	 * Imageshape.toRoundCorner.
	 */
	private Bitmap getFromSDcard(String uri_ID) {

		ContentResolver cr = getContentResolver();
		return Imageshape.toRoundCorner(Thumbnails.getThumbnail(cr, Long
				.parseLong(uri_ID), Thumbnails.MICRO_KIND, null), 7);

	}

	private void mysetimagebitmap(ImageView imageview, Bitmap bitmap) {
		TransitionDrawable td = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(android.R.color.transparent),
				new BitmapDrawable(bitmap) });
		td.setCrossFadeEnabled(true);
		imageview.setImageDrawable(td);
		td.startTransition(300);
	}

	/**
	 * Runs on handlerthread. For each queued position it fetches the thumbnail through
	 * getFromCache and posts the bitmap and position in a Bundle to imghandle.
	 */
	class Myhandler_gallery extends Handler {
		public Myhandler_gallery(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			int pos = msg.arg1;
			Bitmap bit_temp = getFromCache(ID_group.get(pos));
			Message msg2 = new Message();
			Bundle b2 = new Bundle();
			b2.putParcelable("bitmap", bit_temp);
			b2.putInt("position", pos);
			msg2.setData(b2);
			imghandle.sendMessage(msg2);
			super.handleMessage(msg);
		}
	}

	/**
	 * Runs on handler_switch. It looks up the tapped image's media row to choose a subsample
	 * factor, decodes and feathers the image, and posts the drawable to swchandle. With no row it
	 * posts the a1 resource instead.
	 */
	class Myhandler_switch extends Handler {
		public Myhandler_switch(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			int pos = msg.arg1;
			Uri uri = Uri.parse("content://media/external/images/media/"
					+ ID_group.get(pos));
			Message msg2 = new Message();
			ContentResolver cr = getContentResolver();
			Bitmap bit;
			Drawable drb;
			BitmapFactory.Options options = new BitmapFactory.Options();
			Cursor c = cr.query(uri, null, null, null, null);
			if (c.getCount() != 0) {
				c.moveToFirst();
				// SIZE is the image file's size in bytes. For example, 700,000 bytes falls between
				// 524,288 and 1,048,576, so inSampleSize becomes 4 and the decode keeps a quarter
				// of the width and height.
				long l = c.getLong(c.getColumnIndex(MediaStore.Images.Media.SIZE));
				try {
					// Larger files are decoded with a stronger subsampling
					if (l < (1024 * 512))
						options.inSampleSize = 2;
					else if (l < (1024 * 1024))
						options.inSampleSize = 4;
					else
						options.inSampleSize = 6;

					InputStream in = cr.openInputStream(uri);
					bit = BitmapFactory.decodeStream(in, null, options);
					in.close();
					bit = Imageshape.Feather(bit);
					drb = new BitmapDrawable(bit);
					msg2.obj = drb;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				drb = getResources().getDrawable(R.drawable.a1);
				msg2.obj = drb;
			}
			c.close();
			swchandle.sendMessage(msg2);
			super.handleMessage(msg);
		}
	}

	/**
	 * Request 1 comes from selectphoto and carries an "URI_ID" array; request 2 comes from
	 * spinneralbumn and carries "spinner_num". In both cases the in-memory state and views change
	 * at once, while database writes finish on a worker thread.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (1):
			if (resultCode == RESULT_OK
					&& data.getStringArrayExtra("URI_ID").length != 0) {
				String[] string_temp = data.getStringArrayExtra("URI_ID");
				int cout_temp = string_temp.length;
				// Delete path: remove(Object) drops the first equal string from ID_group, and each
				// ID is queued for deleteID.
				if (data.getBooleanExtra("delete_flag", false)) {
					for (int i = 0; i < cout_temp; i++) {
						ID_group.remove(string_temp[i]);
						ID_new.add(string_temp[i]);
					}
					deleteID();
					gallery.setAdapter(new ImageAdapter(this));
				}
				else {
					// Add path: only IDs not already present are appended and queued. For example,
					// group [5, 8] with a result of [8, 9] becomes [5, 8, 9] with ID_new [9].
					for (int i = 0; i < cout_temp; i++)
						if (!ID_group.contains(string_temp[i])) {
							ID_group.add(string_temp[i]);
							ID_new.add(string_temp[i]);
						}
					// If every returned ID was already present, no database write or adapter
					// rebuild happens.
					if (!ID_new.isEmpty()) {
						insertID();
						gallery.setAdapter(new ImageAdapter(albumWindow.this));
					}
				}
			}
			break;
		case (2):
			if (resultCode == RESULT_OK) {
				// Both indices are saved, then the background index is applied. Clearing the
				// switcher image lets its new background show.
				prop.put(album_name + "_bkg",
						String.valueOf(data.getIntArrayExtra("spinner_num")[0]));
				prop.put(album_name + "_music", String.valueOf(data
						.getIntArrayExtra("spinner_num")[1]));
				saveConfig(albumWindow.this, "config.properties", prop);
				rl.setBackgroundResource(background_drb[data
						.getIntArrayExtra("spinner_num")[0]]);
				is.setImageDrawable(null);
				is.setBackgroundResource(background_switcher[data
						.getIntArrayExtra("spinner_num")[0]]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each instance reallocates myimageView to the current ID_group size. A new adapter must
	 * therefore be set whenever ID_group changes, because getView indexes that array by position.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			myimageView = new ImageView[ID_group.size()];
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = a.getResourceId(
					R.styleable.Gallery1_android_galleryItemBackground, 0);
			a.recycle();

		}

		@Override
		public int getCount() {
			return ID_group.size();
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
		 * convertView is ignored; each position reuses its own cached view. Every call queues
		 * another thumbnail request, and the image arrives later through imghandle onto that same
		 * view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			if (myimageView[position] == null)
				myimageView[position] = new ImageView(mContext);

			Message msg = myhandler_gallery.obtainMessage();
			msg.arg1 = position;
			msg.sendToTarget();

			myimageView[position].setScaleType(ImageView.ScaleType.FIT_XY);
			myimageView[position].setLayoutParams(new Gallery.LayoutParams(150,
					140));
			myimageView[position].setPadding(5, 22, 6, 23);
			myimageView[position].setBackgroundResource(R.drawable.biankuang);
			return myimageView[position];
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Quitting stops both worker loopers and drops any decode requests still queued on them.
	 */
	@Override
	protected void onDestroy() {
		handlerthread.quit();
		handler_switch.quit();
		super.onDestroy();
	}
}
