package com.torridex.audiorecorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.torridex.audiorecorder.EncoderPresets.EncoderSettings;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Main service for audio recording
 */
public class MainService extends Service {
    public static String COMMAND_EXTRA = "command";
    public static String MESSENGER_EXTRA = "messenger";

    private boolean initialized = false;
    private RecordStore database = null;
    private AudioRecorder recorder = null;
    private RecordingInfo currentRecord = null;
    private String outputPath = null;
    private Notification notification = null;
    private int shownSeconds = 0;
    private PowerManager.WakeLock wakeLock;

    /**
     * Init the service
     */
    private void initialize() {
        if (!this.initialized) {
            this.database = new RecordStore(this, true);
            this.recorder = new AudioRecorder();
            this.recorder.setHandler(this.commandHandler);
            this.createWakeLock();
            this.initialized = true;
        }
    }

    /**
     * Create the wake lock, to be released when the recording is stopped
     */
    private synchronized void createWakeLock() {
        // A partial wake lock keeps the CPU running while the screen is off, so recording
        // continues.
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
    }

    /**
     * Make sure the wake lock is held
     */
    synchronized public void acquireWakeLock() {
        // Checking isHeld keeps acquire and release balanced when start or stop messages repeat.
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    /**
     * Release the wake lock
     */
    synchronized public void releaseWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Start the recording
     */
    private void startRecording() {
        // Only when the recorder is idle
        if (this.recorder.getState() != 1 && this.recorder.getState() != 0) {
            return;
        }

        // Creates the output path
        String recordDir = FormatUtils.getRecordsDirectory(this) + "AllVoiceRecords/";

        // If the AllVoiceRecords directory does not exist, we create it
        File recordDirFile = new File(recordDir);
        if ( !recordDirFile.exists() ) {
            recordDirFile.mkdirs();
        }

        // Second-level timestamps alone can collide when two recordings start within the same
        // second, which the loop below resolves.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date startTime = new Date();
        int loopIndex = 0;
        String suffix = "";
        String fileName, filePath;
        do {
            // The suffix starts empty, so the first candidate is the bare timestamp name; each
            // retry appends _1, _2 and so on, e.g. name_2024-01-01_10-00-00_1.mp3, until no file
            // with that path exists.
            fileName = this.getResources().getString(R.string.app_name) + "_" + dateFormat.format(startTime) + suffix + ".mp3";
            filePath = recordDir + fileName;

            // The suffix is computed after building the name, so it only takes effect on the next
            // loop pass.
            suffix = "_" + (++loopIndex);

        } while ( new File(filePath).exists() );

        this.outputPath = filePath;

        int recordVolume = PreferenceHelper.getRecordVolume(this);
        int qualitySelected = PreferenceHelper.getQualitySelected(this);
        EncoderSettings encoderSettings = EncoderPresets.getEncoderSettings(qualitySelected);
        if (this.recorder.startRecording(this.outputPath, encoderSettings.sampleRate, encoderSettings.bitRate, recordVolume)) {
            // The record is kept only when the recorder reports a successful start; saveRecord
            // skips saving while it is null.
            this.currentRecord = new RecordingInfo(qualitySelected, startTime, 0, fileName, true, 0);
        }
    }

    /**
     * Discard the current recording
     */
    private void discardRecording() {
        this.recorder.detachMessenger();
    }

    /**
     * Stop the recording and save the current record
     */
    private void stopRecording() {
        // Stopping only applies when the recorder is in neither state 0 nor state 1; waitForStop
        // must finish before saving so the file size and elapsed time are final.
        if (this.recorder.getState() != 1 && this.recorder.getState() != 0) {
            this.recorder.waitForStop();
            this.saveRecord();
        }
    }

    /**
     * Pause the recording
     */
    private void pauseRecording() {
        // Pause only applies from state 2 and resume only from state 3; other commands in the
        // wrong state are ignored.
        if (this.recorder.getState() != 2) {
            return;
        }

        this.recorder.pauseRecording();
    }

    /**
     * Resume the recording
     */
    private void resumeRecording() {
        if (this.recorder.getState() != 3) {
            return;
        }

        this.recorder.resumeRecording();
    }

    /**
     * Attach a messenger to the recorder
     *
     * @param messenger The messenger
     */
    private void registerMessenger(Messenger messenger) {
        this.recorder.attachMessenger(messenger);
    }

    /**
     * Save the current record to database
     */
    private void saveRecord() {
        if (this.currentRecord == null || this.outputPath == null) {
            return;
        }

        // Gather the file info and save it to database
        long startTime = this.recorder.getStartTime();
        long duration = this.recorder.getElapsedTime();
        // A missing start time or zero elapsed time means nothing usable was recorded, so the
        // pending record is dropped without a database row.
        if (startTime <= 0 || duration <= 0) {
            this.currentRecord = null;
            return;
        }

        File file = new File(this.outputPath);
        long fileSize = 0;
        if (file.exists()) {
            fileSize = file.length();
        }
        this.currentRecord.setFileSize(fileSize);
        this.currentRecord.setStartTime(new Date(startTime));
        // Elapsed time is in milliseconds and stored as whole seconds, e.g. 65400 ms becomes 65.
        this.currentRecord.setDuration((int) (duration / 1000));
        this.database.insert(this.currentRecord);

        // Scan the new file
        try {
            FormatUtils.scanFile(this, this.outputPath);
        } catch (Exception e) {
        }

        // Clearing the record prevents a second stop from inserting the same recording twice.
        this.currentRecord = null;
    }

    /**
     * Handler for recorder status messages, in particular to update the
     * recording duration on the notification
     */
    private Handler commandHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages come from the recorder through setHandler in initialize, so the
                // foreground notification and wake lock follow the recorder's own start and stop.
                case 0:
                    // The recording is starting, show the notification and make
                    // sure the wake lock is held
                    MainService.this.startForegroundNotification();
                    MainService.this.acquireWakeLock();
                    break;

                case 1:
                    // The recording is stopped, the notification is removed and
                    // the wake lock is released
                    MainService.this.stopForegroundNotification();
                    MainService.this.releaseWakeLock();
                    break;

                // arg1 carries the elapsed time that updateElapsed compares against shownSeconds.
                case 2:
                    // Update the recording time
                    MainService.this.updateElapsed(msg.arg1);
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint({"NewApi", "UseCompatLoadingForDrawables"})
    @Override
    public void onCreate() {
        super.onCreate();

        // Resetting the flag makes initialize build the store, recorder and wake lock anew for
        // each service instance.
        this.initialized = false;

        this.initialize();
    }

    @Override
    public void onDestroy() {
        if (this.recorder != null) {
            this.recorder.release();
            this.recorder = null;
        }
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }

        this.notification = null;
        this.currentRecord = null;

        this.initialized = false;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.initialize();

        // START_NOT_STICKY means the system will not recreate the service with a null intent after
        // it is killed.
        if (!this.initialized) {
            return START_NOT_STICKY;
        }

        // A missing command extra yields 0, which matches no case and does nothing.
        int command = intent.getIntExtra(COMMAND_EXTRA, 0);
        switch (command) {
            case 4:
                // Pause the recording
                this.pauseRecording();
                break;

            case 5:
                // Resume the recording
                this.resumeRecording();
                break;

            case 2:
                // Start the recording
                this.startRecording();
                break;

            case 3:
                // Stop the recording
                this.stopRecording();
                break;

            case 6:
                // Send a messenger to gather feedback from the recorder
                Messenger messenger = intent.getParcelableExtra(MESSENGER_EXTRA);
                if (messenger != null) {
                    this.registerMessenger(messenger);
                }
                break;

            case 7:
                // Discard the recording
                this.discardRecording();
                break;
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts the foreground service notification
     */
    @SuppressLint("NewApi")
    public void startForegroundNotification() {
        // From SDK 34 on, the channel notification also starts the service in the foreground as
        // the microphone type that the manifest declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showChannelNotification();
        } else {
            showLegacyNotification();
        }
    }

    private void stopForegroundNotification() {
        stopForeground(true);
        this.notification = null;
        this.shownSeconds = 0;
    }

    private void showLegacyNotification() {
        // An existing notification is torn down first so that its elapsed counter restarts from
        // zero.
        if (this.notification != null) {
            stopForegroundNotification();
            this.notification = null;
        }

        this.shownSeconds = 0;

        // Creates the notification
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_record);
        contentView.setTextViewText(R.id.notifTime, FormatUtils.formatDuration(0));

        this.notification = new Notification(R.drawable.notification_icon, this.getString(R.string.notif_record_title), System.currentTimeMillis());
        this.notification.contentView = contentView;
        this.notification.contentIntent = pendingIntent;
        this.notification.flags |= Notification.FLAG_NO_CLEAR;

        this.startForeground(2, this.notification);
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.O)
    private void showChannelNotification() {
        if (this.notification != null) {
            stopForegroundNotification();
            this.notification = null;
        }

        this.shownSeconds = 0;

        String NOTIFICATION_CHANNEL_ID = "com.torridex.audiorecorder";
        String channelName = "Channel 1";
        // Recreating a channel with the same id is allowed on every call; the id ties the
        // notification below to this channel.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        // Creates the notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_record);
        contentView.setTextViewText(R.id.notifTime, FormatUtils.formatDuration(0));

        this.notification = new Notification.Builder(this)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView)
                .setOngoing(true)
                .build();

        this.notification.flags |= Notification.FLAG_NO_CLEAR;

        this.startForeground(2, this.notification);
    }

    private void updateElapsed(int elapsed) {
        // Skipping unchanged seconds avoids reposting the notification on every message.
        if (this.notification == null || this.shownSeconds == elapsed) {
            return;
        }

        // A new view holds only this time text, so the actions do not pile up over a long
        // recording.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_record);
        contentView.setTextViewText(R.id.notifTime, FormatUtils.formatDuration(elapsed));
        this.notification.contentView = contentView;

        // Calling startForeground again with the same id 2 refreshes the shown notification with
        // the new time text.
        startForeground(2, this.notification);

        this.shownSeconds = elapsed;
    }

    /**
     * Create an intent providing the command
     *
     * @param context The context to use to create the intent
     * @param command The command to execute
     * @return The created intent
     */
    public static Intent createIntent(Context context, int command) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra(COMMAND_EXTRA, command);
        return intent;
    }
}
