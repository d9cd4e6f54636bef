package velrovo.huiyixiangce;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Started by Displaywindow with action velrovo.service.MUSIC. Plays track "music_num" of
 * spinneralbumn's music list over and over until the slideshow stops the service.
 */
public class MusicService extends Service {

	private int[] music = { R.raw.moreng, R.raw.tongnian, R.raw.tiankong,
			R.raw.liuguang, R.raw.kanong, R.raw.yese, R.raw.weifeng,
			R.raw.xiari, R.raw.meigui, R.raw.menghuan, R.raw.shaonv };
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (player == null) {
			player = MediaPlayer.create(this,
					music[intent.getIntExtra("music_num", 0)]);
			player.setLooping(true);
			player.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
