/*
 * Settings screen where the recording quality is chosen from a spinner and the record volume from
 * a seek bar; both are written to PreferenceHelper as soon as the user changes them. Other rows
 * share the app through a chooser or open managed dialogs 1 to 3, which offer a store rating, a
 * feedback email and an about text. initViews reads the stored values back to set the labels and
 * the seek bar.
 */
package com.torridex.audiorecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import dialog.DialogFactory;

public class SettingsActivity extends Activity {

    private Button backButton = null;

	private View qualityRow = null;
    private View shareRow = null;
    private View rateRow = null;
    private View feedbackRow = null;
    private View aboutRow = null;

    private SeekBar volumeSeekBar = null;

    private TextView volumeText = null;
    private TextView qualityText = null;

    private Spinner qualitySpinner = null;
    /**
     * Reset in initViews and set by the first onItemSelected call, so that only later calls save a
     * quality.
     */
    private boolean spinnerReady = false;


    private void initViews() {

        backButton = (Button) findViewById(R.id.settings_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		spinnerReady = false;
		
	    qualitySpinner = (Spinner) findViewById(R.id.settings_language_spinner);
	    
	    qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first call comes from the initial layout, not from the user
				if (! spinnerReady) {
					spinnerReady = true;
				} else {
					// Writes only when the choice differs from the stored one, so picking the
					// current item again changes nothing.
					if (PreferenceHelper.getQualitySelected(SettingsActivity.this) != position) {
						PreferenceHelper.setQualitySelected(SettingsActivity.this, position);
						qualityText.setText(EncoderPresets.getQualityLabel(SettingsActivity.this, position));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});

        qualityRow = findViewById(R.id.settings_language_rowView);
		qualityRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The spinner is placed on the stored quality before it opens, so its dropdown
				// marks the current choice; if the listener fires for this, it sees an unchanged
				// value and skips the write.
				qualitySpinner.setSelection(PreferenceHelper.getQualitySelected(SettingsActivity.this));
				qualitySpinner.performClick();
			}
		});

        qualityText = (TextView) findViewById(R.id.settings_language_textview);

        int selected = PreferenceHelper.getQualitySelected(this);

        qualityText.setText(EncoderPresets.getQualityLabel(this, selected));

        shareRow = findViewById(R.id.settings_share_rowView);
		shareRow.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A plain-text share whose body is invitation_share_text filled with the app name
				// and a store link built from this package name.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				
				shareIntent.setType("text/plain");
		        
				String appName = getResources().getString(R.string.app_name);
				
				String marketUrl = "market://details?id=" + SettingsActivity.this.getPackageName();
				
				shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invitation_share_text, appName, marketUrl));
				
				SettingsActivity.this.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.invitation_share_caption)));
			}
		});

        rateRow = findViewById(R.id.settings_rate_rowView);
		rateRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});

        feedbackRow = findViewById(R.id.settings_feedback_rowView);
		feedbackRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(2);
			}
		});

        aboutRow = findViewById(R.id.settings_about_rowView);
		aboutRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(3);
			}
		});

        // Volume is stored zero-based and shown one-based: a stored 0 reads as 1 in the label, and
        // a stored 4 reads as 5.
        int volume = PreferenceHelper.getRecordVolume(SettingsActivity.this);

        volumeText = (TextView) findViewById(R.id.settings_quality_textview);

        String text = String.format(getString(R.string.settings_quality_label), volume + 1);
        volumeText.setText(text);

        volumeSeekBar = (SeekBar) findViewById(R.id.settings_quality_seekbar);

		// Set before the listener is attached, so this initial value does not trigger a write.
		volumeSeekBar.setProgress(volume);
		
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

        		// Programmatic changes are ignored; only drags by the user are stored and
        		// relabelled.
        		if (fromUser) {
        			PreferenceHelper.setRecordVolume(SettingsActivity.this, progressValue);
                    String text = String.format(getString(R.string.settings_quality_label), progressValue + 1);
                    volumeText.setText(text);
        		}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_preferences);
        initViews();
    }

    /**
     * Managed dialogs: 1 asks the user to rate the app in the store, 2 offers to send feedback by
     * email, and 3 shows the about text. Any other id returns null because builder stays null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
		
    	DialogFactory.DialogBuilder builder = null;

    	switch (id) {
	    	case 1:
			{
				builder = new DialogFactory.DialogBuilder(this);
				builder.setMessageResource(R.string.invitation_rate_message)
					.setStyle(2)
					.setNegativeButton( R.string.generic_cancel, null)
					.setPositiveButton( R.string.invitation_rate_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								// If no app can handle the store link, startActivity throws, the
								// exception is swallowed and the dialog simply closes.
								try {
									SettingsActivity.this.startActivity(new Intent(    
										Intent.ACTION_VIEW, 
										Uri.parse( "market://details?id=" + SettingsActivity.this.getPackageName() ) ) );
								} catch (Exception e) {}				
							}
						});
			}
	    		break;
	    	case 2:
			{
				builder = new DialogFactory.DialogBuilder(this);
				
				builder.setMessageResource(R.string.invitation_feedback_message)
					.setStyle(2)
					.setNegativeButton(R.string.generic_cancel, null)
					.setPositiveButton( R.string.invitation_feedback_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Handled the same way when no app answers the ACTION_SENDTO mail
							// intent.
							try {

								Uri recipient = Uri.parse("mailto:" + "contact@app.example");
								
								Intent sendIntent = new Intent(Intent.ACTION_SENDTO, recipient);
								
								SettingsActivity.this.startActivity(sendIntent);
								
							} catch (Exception e) {				
							}				
						}
					} );
			}
	    		break;
	    	case 3:
			{
				
				String appName = getString(R.string.app_name);
				
				String version = "2.3.60";
				
				// about_message takes the app name, the version and the contact address, in that
				// order.
				String titleStr = String.format(getString(R.string.about_message), appName, version, "contact@app.example");

				builder = new DialogFactory.DialogBuilder(this);
				
				builder.setMessageText(titleStr)
					.setStyle(0)
					.setNegativeButton(R.string.generic_ok, null);
			}
	    		break;
    	}

    	if (builder != null) {
    		dialog = builder.create();
		}
    	
    	return dialog;
    }
    
    /**
     * Only drops view references; the preferences were already saved as each change happened.
     */
    @Override
    protected void onDestroy() {

    	volumeSeekBar = null;
    	volumeText = null;

    	qualityRow = null;

    	aboutRow = null;
    	feedbackRow = null;
    	rateRow = null;
    	shareRow = null;
    	backButton = null;
    	qualitySpinner = null;
    	
    	super.onDestroy();
    }
}
