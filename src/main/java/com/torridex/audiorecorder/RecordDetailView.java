/*
 * A layout that shows one saved recording's details and plays its file with a MediaPlayer.
 * onFinishInflate wires the child views and creates the player. setRecord checks that the file
 * exists in the records directory, then loadRecord fills the text fields and prepares the player.
 * playState (1 stopped, 2 playing, 3 paused) drives the play/pause toggle, the stop button and
 * completion handling. While playing, progressRunnable moves the seek bar on a 0–1000 scale.
 * Delete and rename go to the Callback; reset() clears playback but keeps the player, while
 * release() frees it and drops every view reference.
 */
package com.torridex.audiorecorder;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torridex.audiorecorder.EncoderPresets.EncoderSettings;

import java.io.File;
import java.io.IOException;

/**
 * Details of a recording, playable
 */
public class RecordDetailView extends RelativeLayout implements MediaPlayer.OnCompletionListener {
	/**
	 * The delete and rename buttons only notify this listener and do nothing else, so setCallback
	 * must be called before either button is clicked.
	 */
	public interface Callback {
		public void onDelete();

		public void onRename();
	}

	private Context context = null;
	private RecordingInfo record = null;

	private TextView nameView = null;
	private TextView pathView = null;
	private TextView dateView = null;
	private TextView sizeView = null;
	private TextView qualityView = null;
	private TextView durationView = null;
	private TextView positionView = null;

	private Button playButton = null;
	private Button stopButton = null;
	private Button deleteButton = null;
	private Button shareButton = null;
	private Button renameButton = null;
	private SeekBar seekBar = null;

	private MediaPlayer player = null;
	// 1 = stopped, 2 = playing, 3 = paused
	private int playState = 1;
	private String recordDirectory = null;
	private String filePath = null;

	private Callback callback = null;

	private Handler handler = null;
	/**
	 * Maps the playback position onto the seek bar's 0–1000 scale: 30000 ms of 120000 ms gives
	 * 0.25, so progress is 250 and the time text shows 30 seconds. It reposts itself every 150 ms
	 * until pause, stop, completion, reset or release removes it.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			float progress = (float) player.getCurrentPosition() / player.getDuration();
			seekBar.setProgress((int) (progress * 1000));

			positionView.setText(FormatUtils.formatDuration(player.getCurrentPosition() / 1000));

			handler.postDelayed(progressRunnable, 150);

		}
	};

	/**
	 * Init the view and views inside
	 */
	private void initViews() {
		// The handler is bound to the thread that inflates the view, so the progress runnable
		// touches the views on that thread.
		this.handler = new Handler();
		// This is the same records folder the recording service writes into, and file names from
		// the store are resolved against it.
		this.recordDirectory = FormatUtils.getRecordsDirectory(this.context) + "AllVoiceRecords/";

		this.player = new MediaPlayer();
		this.player.setOnCompletionListener(this);

		this.nameView = (TextView) this.findViewById(R.id.nameText);
		this.sizeView = (TextView) this.findViewById(R.id.sizeText);
		this.pathView = (TextView) this.findViewById(R.id.pathText);
		this.dateView = (TextView) this.findViewById(R.id.dateText);
		this.qualityView = (TextView) this.findViewById(R.id.qualityText);
		this.durationView = (TextView) this.findViewById(R.id.durationText);
		this.positionView = (TextView) this.findViewById(R.id.timeText);

		this.playButton = (Button) this.findViewById(R.id.buttonPlay);
		this.playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A stopped or paused player both start here; a paused one continues from its
				// position, and a stopped one starts at zero because stop has already sought
				// there.
				if (playState != 2) {
					playState = 2;
					playButton.setBackgroundResource(R.drawable.play_pause_button);
					player.start();

					handler.postDelayed(progressRunnable, 150);

				} else {
					playState = 3;
					playButton.setBackgroundResource(R.drawable.play_button);
					player.pause();

					handler.removeCallbacks(progressRunnable);
				}
			}
		});

		this.stopButton = (Button) this.findViewById(R.id.buttonStop);
		this.stopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playState != 1) {
					playState = 1;

					// Pausing and seeking to 0 instead of calling stop() keeps the player
					// prepared, so play can start again without another prepare().
					player.pause();
					player.seekTo(0);

					positionView.setText(FormatUtils.formatDuration(0));
					playButton.setBackgroundResource(R.drawable.play_button);
					seekBar.setProgress(0);

					handler.removeCallbacks(progressRunnable);
				}
			}
		});

		this.deleteButton = (Button) this.findViewById(R.id.buttonDelete);
		this.deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    callback.onDelete();
			}
		});

		this.shareButton = (Button) this.findViewById(R.id.buttonShare);
		this.shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// filePath is set by loadRecord, so sharing depends on a record having been
				// loaded.
				Uri uri = FormatUtils.getContentUri(context, new File(filePath));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType("audio/x-mpeg");
				context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_title)));
			}
		});

		// The rename action is bound to the buttonClose view.
		this.renameButton = (Button) this.findViewById(R.id.buttonClose);
		this.renameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    callback.onRename();
			}
		});

		this.seekBar = (SeekBar) this.findViewById(R.id.seekBar);
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// The duration is widened to long before multiplying, because a one-hour file
					// (3,600,000 ms) times 1000 would overflow an int. Progress 500 then gives
					// 1,800,000 ms. Only user drags seek; the runnable's own setProgress calls are
					// ignored here.
					int position = (int) ((long) player.getDuration() * progress / 1000L);

					player.seekTo(position);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Load current record data to the views
	 * 
	 * @throws IOException
	 */
	private void loadRecord() throws IOException {
		// This requires record to be set, which setRecord does before calling it.
		this.playButton.setBackgroundResource(R.drawable.play_button);

		this.nameView.setText(this.record.getFileName());
		String path = this.context.getString(R.string.path_info) + this.recordDirectory;
		this.pathView.setText(path);
		// The path is built the same way as in recordFileExists, so a file that passed that check
		// is the one loaded.
		this.filePath = this.recordDirectory + this.record.getFileName();
		this.dateView.setText(FormatUtils.formatDate(this.record.getStartTime()));
		this.sizeView.setText(FormatUtils.formatFileSize(this.record.getFileSize()));
		EncoderSettings encoderSettings = EncoderPresets.getEncoderSettings(this.record.getQuality());
		// Dividing by 1000d turns the sample rate into kHz as a double, so 44100 becomes 44.1. The
		// bit rate is shown as stored, followed by kbps.
		String formatted = String.format("%skHz/%dkbps", FormatUtils.formatSampleRate(encoderSettings.sampleRate / 1000d), encoderSettings.bitRate);
		this.qualityView.setText(formatted);
		// reset() puts the player back to idle so setDataSource is allowed even after an earlier
		// record. prepare() runs synchronously and throws IOException if the file cannot be read.
		this.player.reset();
		this.player.setDataSource(this.filePath);
		this.player.prepare();
		// getDuration is in milliseconds and is truncated to whole seconds for display.
		this.durationView.setText(FormatUtils.formatDuration(this.player.getDuration() / 1000));

		this.positionView.setText(FormatUtils.formatDuration(0));

		this.playState = 1;
	}

	/**
	 * Check if the file of a record exists on disk
	 * 
	 * @param record The record to check
	 */
	private boolean recordFileExists(RecordingInfo record) {
		return new File(this.recordDirectory + record.getFileName()).exists();
	}

	/**
	 * Set the record to show
	 * 
	 * @param record The record
	 * @throws Exception
	 */
	public void setRecord(RecordingInfo record) throws Exception {
		// The file is checked before record is replaced, so a missing file throws and leaves the
		// previous record in the field.
		if (!this.recordFileExists(record)) {
			throw new Exception("Data Corrputed");
		}
		this.record = record;
		this.loadRecord();
	}

	/**
	 * Release all media objects
	 */
	public void release() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}

		// Pending updates are removed before the handler and runnable are nulled; a post left
		// queued would later run against a null player.
		if (this.handler != null && this.progressRunnable != null) {
			this.handler.removeCallbacks(this.progressRunnable);
		}

		this.handler = null;
		this.progressRunnable = null;

		this.context = null;

		this.record = null;
		this.nameView = null;
		this.pathView = null;
		this.dateView = null;
		this.sizeView = null;
		this.qualityView = null;
		this.durationView = null;
		this.positionView = null;

		this.playButton = null;
		this.stopButton = null;
		this.deleteButton = null;
		this.shareButton = null;
		this.renameButton = null;
		this.seekBar = null;
	}

	/**
	 * Reset the view of the recording data
	 */
	public void reset() {
		if (this.handler != null && this.progressRunnable != null) {
			this.handler.removeCallbacks(this.progressRunnable);
		}

		if (this.player != null) {
			// stop() followed by reset() leaves the player idle but still allocated, ready for the
			// next setRecord.
			this.player.stop();
			this.player.reset();
		}

		this.record = null;
		this.filePath = null;
		this.playState = 1;

		// The null checks let reset run even after release has cleared the views.
		if (this.positionView != null) {
			this.positionView.setText(FormatUtils.formatDuration(0));
		}
		if (this.playButton != null) {
			this.playButton.setBackgroundResource(R.drawable.play_button);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
	}

	public RecordDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The bar is filled and updates are stopped at once; the return to the stopped state is
		// posted 10 ms later.
		this.seekBar.setProgress(1000);

		this.handler.removeCallbacks(this.progressRunnable);

		this.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				playState = 1;

				positionView.setText(FormatUtils.formatDuration(0));
				playButton.setBackgroundResource(R.drawable.play_button);
				seekBar.setProgress(0);

			}
		}, 10L);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// initViews looks up child views, so it has to run after inflation; in the constructor
		// findViewById would find no children.
		this.initViews();
	}

	/**
     * Set the callback to use to send back events to the listener
     *
     * @param callback The callback to call when an event is triggered
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
