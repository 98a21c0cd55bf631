/*
 * Streams one audio item from a URL made of Biblioteka.mainurl plus the intent's "url" extra, with
 * play/pause, a seek bar, a volume bar, a favorite star and an ad banner. initView creates the
 * MediaPlayer and sets its data source, and the first play press calls prepareAsync. onPrepared
 * then starts playback and begins a once-per-second loop that refreshes the seek bar and the time
 * text. mediaFileLengthInMilliseconds doubles as a "prepared" flag: zero makes play trigger
 * preparation and makes finish and onDestroy skip stop. onError clears that flag and can retry
 * with "ogg" swapped for "mp3" before showing a toast.
 */
package galderix.libstories;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Player extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;
    /**
     * Zero until onPrepared stores the duration; onError puts it back to zero, so the next play
     * press prepares the player again.
     */
    private int mediaFileLengthInMilliseconds = 0;
    private ProgressBar progrBar;
    private SeekBar seekBarProgress;
    private ImageButton buttonPlayPause;
    private TextView secondsView;
    private ImageButton volumeButton;
    private SeekBar volumeBar;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, which is
     * the main thread, so the delayed updates run on the UI thread.
     */
    private final Handler handler = new Handler();
    AdView adView;
    private ImageButton favButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(android.view.Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_player);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Vars.title_activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        progrBar.setVisibility(View.GONE);
        try {
            // favs is a SharedPreferences keyed by item id. Any exception here is swallowed, which
            // leaves the star image as the layout sets it.
            if (Biblioteka.favs.contains(getIntent().getStringExtra("id"))) {
                favButton.setImageResource(android.R.drawable.star_big_on);
            }
        } catch (Exception ignored) {}
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = Biblioteka.favs.edit();
                if (Biblioteka.favs.contains(getIntent().getStringExtra("id"))) {
                    editor.remove(getIntent().getStringExtra("id"));
                    favButton.setImageResource(android.R.drawable.star_big_off);
                } else {
                    editor.putBoolean(getIntent().getStringExtra("id"), true);
                    favButton.setImageResource(android.R.drawable.star_big_on);
                }
                // commit writes the change synchronously before the click returns.
                editor.commit();
            }
        });
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // logarithmic volume curve
                float level = (float)(1.0 - Math.log(seekBar.getMax() - progress)/Math.log(seekBar.getMax()));
                mediaPlayer.setVolume(level, level);
                if (progress == 0)
                    volumeButton.setImageResource(android.R.drawable.ic_lock_silent_mode);
                else volumeButton.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Muting goes through setProgress(0), which fires onProgressChanged to set volume
                // 0 and the silent icon; a click while already at 0 does nothing.
                if (volumeBar.getProgress() > 0) volumeBar.setProgress(0);
            }
        });
        // Set after the listener is attached and after initView has created mediaPlayer, so the
        // listener applies the starting volume and icon.
        volumeBar.setProgress(70);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going back through finish stops playback first, because finish is overridden below.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        favButton = findViewById(R.id.favoriteButt);
        progrBar  = findViewById(R.id.progressBar1);
        volumeButton = findViewById(R.id.volumeButton);
        volumeBar = findViewById(R.id.volumeBar);
        ((TextView)findViewById(R.id.textView)).setText(Vars.volume);
        buttonPlayPause = findViewById(R.id.playpauseButton);
        buttonPlayPause.setOnClickListener(this);
        seekBarProgress = findViewById(R.id.seekBar1);
        // Other code treats this progress as a percentage of the track length.
        seekBarProgress.setMax(99);
        seekBarProgress.setOnTouchListener(this);
        secondsView = findViewById(R.id.secondsView);
        secondsView.setText("0 / 0");
        adView = new AdView(this);
        adView.setAdUnitId(Biblioteka.banner2ID);
        // The banner size depends on orientation: a large banner in landscape, a medium rectangle
        // otherwise.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adView.setAdSize(AdSize.LARGE_BANNER);
        } else {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        }
        LinearLayout layout = findViewById(R.id.banner1);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        ((TextView)findViewById(R.id.textView_scroll)).setText(getIntent().getStringExtra("name"));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            // Only the source is set here; preparation waits for the first play press. A failure
            // is ignored.
            mediaPlayer.setDataSource(Biblioteka.mainurl + getIntent().getStringExtra("url"));
        } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void finish() {
        // stop is only valid once the player has been prepared, so an unprepared player is left
        // alone.
        if (mediaFileLengthInMilliseconds != 0) {
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (mediaFileLengthInMilliseconds != 0) mediaPlayer.stop();
        // release always runs, which frees the player's native resources whether or not playback
        // ever started.
        mediaPlayer.release();
        adView.destroy();
        super.onDestroy();
    }

    private void primarySeekBarProgressUpdater() {
        try {
            // Example: at position 30000 of a 120000 ms track, 30000/120000 × 100 gives progress
            // 25.
            mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); // gets the song length in milliseconds
            seekBarProgress.setProgress((int)(((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100));
            // The loop reschedules itself only while playing, so pausing ends it and the next
            // start in onClick or onPrepared begins it again.
            if (mediaPlayer.isPlaying()) {
                Runnable notification = new Runnable() {
                    @Override
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                // Each tick is posted one second after the last, which ties the refresh rate of
                // the seek bar and time text to this delay.
                handler.postDelayed(notification,1000);
            }
            setProgressText();
        }catch (Exception ignored) {}
    }

    protected void setProgressText() {
        int durationInMilliseconds = mediaPlayer.getDuration(); // gets the song length in milliseconds
        int currentPosition = mediaPlayer.getCurrentPosition();
        // Example: a duration of 3,725,000 ms gives 1 hour, 2 minutes, 5 seconds. The hours field
        // is shown only when the duration itself reaches an hour.
        int hours = durationInMilliseconds / 60000 / 60;
        int minutes = durationInMilliseconds % 3600000 / 60000;
        int seconds = durationInMilliseconds % 60000 / 1000;
        int currentHours = currentPosition / 60000 / 60;
        int currentMinutes = currentPosition % 3600000 / 60000;
        int currentSeconds = currentPosition % 60000 / 1000;
        if (hours > 0) secondsView.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", currentHours, currentMinutes, currentSeconds, hours, minutes, seconds));
        else secondsView.setText(String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, minutes, seconds));
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.playpauseButton) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    // A zero length means the player is not prepared, so this press shows the
                    // spinner and prepares; onPrepared does the rest.
                    if (mediaFileLengthInMilliseconds == 0) {
                        progrBar.setVisibility(View.VISIBLE);
                        mediaPlayer.prepareAsync();
                    }
                    else {
                        mediaPlayer.start();
                        buttonPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                        mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
                        primarySeekBarProgressUpdater();
                    }
                } else {
                    mediaPlayer.pause();
                    buttonPlayPause.setImageResource(android.R.drawable.ic_media_play);
                }
            } catch (Exception ignored) {}
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.seekBar1) {
            if (mediaPlayer.isPlaying()) {
                SeekBar sb = (SeekBar) v;
                // Example: with a 200000 ms track and progress 40, the seek goes to 2000 × 40 =
                // 80000 ms. Seeking happens only while playing, and returning false lets the
                // SeekBar still handle the touch.
                int playPositionInMilliseconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
                mediaPlayer.seekTo(playPositionInMilliseconds);
            }
        }
        return false;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The stored length is kept, so the next play press calls start directly instead of
        // preparing again.
        buttonPlayPause.setImageResource(android.R.drawable.ic_media_play);
    }
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffered percentage fills the secondary track on the same 0–100 scale as playback
        // progress.
        seekBarProgress.setSecondaryProgress(percent);
    }
    @Override
    public void onPrepared(MediaPlayer mp) {
        progrBar.setVisibility(View.GONE);
        mp.start();
        buttonPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        // Storing a non-zero duration marks the player as prepared for onClick, finish and
        // onDestroy.
        mediaFileLengthInMilliseconds = mp.getDuration();
        primarySeekBarProgressUpdater();
    }

    private void showerr() {
        Toast.makeText(this, Vars.not_internet, Toast.LENGTH_LONG).show();
    }
    int oldminute = 0;
    int indexcnt = 0;
    /**
     * Counts retries; the retry path runs while the count is 0, 1 or 2, and the fourth such error
     * shows the toast and resets the count.
     */
    int errcnt = 0;
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Cleared first so any later play press goes through preparation again.
        mediaFileLengthInMilliseconds = 0;
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            // Only an unknown error with this extra retries. Other unknown errors show the toast
            // at once, and other error kinds are just absorbed.
            if (extra == Integer.MIN_VALUE) {
                if (errcnt > 2) {
                    showerr();
                    errcnt = 0;
                    return true;
                }
                errcnt++;
                // retry with the mp3 variant of the stream
                String url = (Biblioteka.mainurl+(getIntent().getStringExtra("url"))).replace("ogg","mp3");
                try {
                    mp.reset();
                    mp.setDataSource(url);
                    // The click reaches onClick with the player idle and the length zero, so it
                    // calls prepareAsync on the new source.
                    buttonPlayPause.performClick();
                } catch (Exception ignored) {}
            } else {
                showerr();
            }
        }
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
}
