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

/**
 * Settings screen: quality choice, record volume, share, rate, feedback and about dialogs.
 */
public class SettingsActivity extends Activity {

    private Button backButton = null;

	private View languageRow = null;
    private View shareRow = null;
    private View rateRow = null;
    private View feedbackRow = null;
    private View aboutRow = null;

    private SeekBar qualitySeekBar = null;

    private TextView qualityText = null;
    private TextView languageText = null;

    private Spinner languageSpinner = null;
    /**
     * Set false here so the selection callback fired during the spinner's first layout is skipped.
     */
    private boolean spinnerReady = false;


    private void initViews() {

        backButton = (Button) findViewById(R.id.settings_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		spinnerReady = false;
		
	    languageSpinner = (Spinner) findViewById(R.id.settings_language_spinner);
	    
	    languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first call comes from the initial layout, not from the user
				if (! spinnerReady) {
					spinnerReady = true;
				} else {
					// The spinner position is stored as the quality index and written only when it
					// differs from the saved value.
					if (PreferenceHelper.getQualitySelected(SettingsActivity.this) != position) {
						PreferenceHelper.setQualitySelected(SettingsActivity.this, position);
						languageText.setText(EncoderPresets.getQualityLabel(SettingsActivity.this, position));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});

        languageRow = findViewById(R.id.settings_language_rowView);
		languageRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The spinner is synced to the saved value before it opens, so the list shows the
				// current choice.
				languageSpinner.setSelection(PreferenceHelper.getQualitySelected(SettingsActivity.this));
				languageSpinner.performClick();
			}
		});

        languageText = (TextView) findViewById(R.id.settings_language_textview);

        int selected = PreferenceHelper.getQualitySelected(this);

        languageText.setText(EncoderPresets.getQualityLabel(this, selected));

        shareRow = findViewById(R.id.settings_share_rowView);
		shareRow.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				
				shareIntent.setType("text/plain");
		        
				String appName = getResources().getString(R.string.app_name);
				
				String marketUrl = "market://details?id=" + SettingsActivity.this.getPackageName();
				
				shareIntent.putExtra(Intent.EXTRA_TEXT, (String)getResources().getString(R.string.invitation_share_text, appName, marketUrl));
				
				SettingsActivity.this.startActivity(Intent.createChooser(shareIntent, (String)getResources().getString(R.string.invitation_share_caption)));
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

        aboutRow = (View) findViewById(R.id.settings_about_rowView);
		aboutRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDialog(3);
			}
		});

        int quality = PreferenceHelper.getRecordVolume(SettingsActivity.this);

        qualityText = (TextView) findViewById(R.id.settings_quality_textview);

        // The stored volume starts at 0 and the label starts at 1, so a progress of 4 shows 5.
        String text = String.format(getString(R.string.settings_quality_label), quality + 1);
        qualityText.setText(text);

        qualitySeekBar = (SeekBar) findViewById(R.id.settings_quality_seekbar);

		qualitySeekBar.setProgress(quality);
		
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {

        		// Only user moves are stored; the setProgress call during setup does not write the
        		// preference back.
        		if (fromUser) {
        			PreferenceHelper.setRecordVolume(SettingsActivity.this, progresValue);
                    String text = String.format(getString(R.string.settings_quality_label), progresValue + 1);
                    qualityText.setText(text);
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
								// Starting the activity throws when nothing can handle the URI;
								// that case is ignored.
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
							
							try {

								Uri recipient = Uri.parse("mailto:" + "contact@app.example");
								
								Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO, recipient);
								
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
				
				String titleStr = String.format(getString(R.string.about_message), appName, (String)version, "contact@app.example");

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
    
    @Override
    protected void onDestroy() {

    	qualitySeekBar = null;
    	qualityText = null;

    	languageRow = null;

    	aboutRow = null;
    	feedbackRow = null;
    	rateRow = null;
    	shareRow = null;
    	backButton = null;
    	languageSpinner = null;
    	
    	super.onDestroy();
    }
}
