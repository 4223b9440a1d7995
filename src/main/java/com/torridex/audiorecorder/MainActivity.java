/*
 * Drives the recorder's main screen: it asks for the record-audio permission, then hands
 * MainService a Messenger wrapping uiHandler with command 6. Messages that come back through that
 * handler switch the screen between the list panel and the recording panel, run initViews, close
 * the activity or show dialogs. Button taps go the other way as service intents, and the command
 * number depends on recordState, which only the handler changes once initViews has reset it to 0.
 * initViews looks up the views, creates the RecordStore, then starts consent gathering, which
 * loads the banner, rectangle and interstitial ads. The destroyed and permissionGranted flags
 * guard callbacks that arrive after teardown or before setup.
 */
package com.torridex.audiorecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.torridex.commonlib.ui.AppWallListActivity;

import dialog.DialogFactory;

public class MainActivity extends Activity {

	/*
	 * State
	 */
	private int recordState;

	/*
	 * UI
	 */
	private LinearLayout adContainer;
	/**
	 * Each view field stays null until initViews runs, which happens only when uiHandler receives
	 * message 5; onDestroy nulls them again.
	 */
	private ImageButton recordButton = null;
	private ImageButton stopButton = null;
	private Button settingsButton = null;
	private TextView statusText = null;
	private TextView timeText = null;
	private TextView countText = null;
	private RelativeLayout recordingPanel = null;
	private RelativeLayout listPanel = null;

	/**
	 * animTarget and animTargetInner only supply layout coordinates for playIntroAnimation;
	 * flyingIcon is the view that actually moves.
	 */
	private RelativeLayout animTarget = null;
	private RelativeLayout animTargetInner = null;
	private ImageView logoImage = null;
	private ImageView micImage = null;
	private ImageView flyingIcon = null;

	/**
	 * Set first in onDestroy; uiHandler checks it so that messages still queued, or sent through
	 * the Messenger after teardown, never touch the nulled views.
	 */
	private boolean destroyed = false;

	/*
	 * Service
	 */
	private Messenger serviceMessenger = null;

	/*
	 * Ads 
	 */
	private InterstitialAd interstitialAd = null;
	private AdView bannerAd = null;
	/**
	 * Created in initViews and closed in onDestroy. updateCount reads its record count, so
	 * onResume checks for null before refreshing.
	 */
	private RecordStore recordStore = null;

	/** The rectangle ad. */
	private AdView rectangleAd = null;

	/** The exit dialog. */
	private AlertDialog exitDialog = null;

	/** Whether the record list was opened; checked on resume for the rate prompt. */
	private boolean returningFromList = false;

	/*
	 * UMP: consent related
	 */
	private ConsentInformation consentInfo;

	/*
	 * Others
	 */
	/** The visualizer. */
	private VisualizerView visualizer;

	/*
	 * Record permission
	 */
	/** Whether record permission is granted. */
	private boolean permissionGranted = false;

	/** The dialog to guide user to re-grant the permission.*/
	private AlertDialog permissionDialog = null;

	/** Show Rate dialog. */
	private AlertDialog rateDialog = null;


	/** The handler. */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}

			// recordState follows the replies. State 0 shows the list panel with the rec
			// drawables. State 1 shows the recording panel with the pause drawable. State 2 keeps
			// the recording panel, puts the rec drawable back and shows statusText. The record and
			// stop buttons read this value to choose their command.
			switch (msg.what) {
			// Enters state 1 from the list screen: hides the list, ads and settings, and resets
			// the time text to a zero duration.
			case 0: {
				recordState = 1;
				listPanel.setVisibility(View.GONE);
				adContainer.setVisibility(View.GONE);
				settingsButton.setVisibility(View.INVISIBLE);
				recordingPanel.setVisibility(View.VISIBLE);

				recordButton.setBackgroundResource(R.drawable.btn_pause);
				stopButton.setBackgroundResource(R.drawable.btn_stop);

				timeText.setText(FormatUtils.formatDuration(0));
				statusText.setVisibility(View.GONE);
				break;
			}

			// Returns to the list screen; playIntroAnimation refreshes the record count when it
			// ends.
			case 1: {
				listPanel.setVisibility(View.VISIBLE);
				adContainer.setVisibility(View.VISIBLE);
				settingsButton.setVisibility(View.VISIBLE);
				recordingPanel.setVisibility(View.GONE);

				recordButton.setBackgroundResource(R.drawable.btn_rec);
				stopButton.setBackgroundResource(R.drawable.btn_rec_stop);

				timeText.setText("");
				statusText.setVisibility(View.GONE);

				playIntroAnimation();

				recordState = 0;
				break;
			}

			// Progress tick. arg1 is the elapsed time passed to FormatUtils.formatDuration, and obj
			// may carry an FFT buffer for the visualizer. A null buffer leaves the visualizer on
			// its last frame, but the time is still updated.
			case 2: {
				byte[] fftBuffer = (byte[]) msg.obj;
				if (fftBuffer != null) {
					visualizer.setFftData(fftBuffer);
				}

				timeText.setText(FormatUtils.formatDuration(msg.arg1));

				break;
			}

			// State 2: the recording panel stays up with the rec drawable on the record button, so
			// the next tap sends command 5; statusText is visible only in this state.
			case 3: {
				recordState = 2;
				listPanel.setVisibility(View.GONE);
				adContainer.setVisibility(View.GONE);
				settingsButton.setVisibility(View.INVISIBLE);
				recordingPanel.setVisibility(View.VISIBLE);

				recordButton.setBackgroundResource(R.drawable.btn_rec);
				stopButton.setBackgroundResource(R.drawable.btn_stop);

				statusText.setVisibility(View.VISIBLE);

				break;
			}

			// Back to state 1 from state 2 without touching the panels, which message 3 already
			// left visible.
			case 4: {
				recordState = 1;
				recordButton.setBackgroundResource(R.drawable.btn_pause);
				stopButton.setBackgroundResource(R.drawable.btn_stop);
				statusText.setVisibility(View.GONE);
				break;
			}

			// The views are looked up only here, so every view-touching case in this switch relies
			// on this message having been handled first.
			case 5: {
				initViews();
				break;
			}

			// Closes the activity on the service's request; onDestroy then sets destroyed so later
			// messages are dropped.
			case 6: {
				finish();
				break;
			}

			// These four codes share one outcome: the same reset as message 1 but without the
			// intro animation, then dialog 2, the info dialog from createInfoDialog.
			case 34:
			case 35:
			case 39:
			case 40: {
				listPanel.setVisibility(View.VISIBLE);
				adContainer.setVisibility(View.VISIBLE);
				settingsButton.setVisibility(View.VISIBLE);
				recordingPanel.setVisibility(View.GONE);

				recordButton.setBackgroundResource(R.drawable.btn_rec);
				stopButton.setBackgroundResource(R.drawable.btn_rec_stop);

				timeText.setText("");
				statusText.setVisibility(View.GONE);

				recordState = 0;

				showDialog(2);

				break;
			}
			}
		}
	};

	/**
	 * The ads load straight away when consent from an earlier session still allows it, without
	 * waiting for the update callback. onConsentFormDismissed then calls loadAds again, which
	 * loads nothing once the banner exists.
	 */
	private void requestConsent() {

		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false).build();

		consentInfo = UserMessagingPlatform.getConsentInformation(this);
		// The success callback only asks the platform to show a form if one is required. The error
		// callback does nothing, so ads then depend on the canRequestAds check below.
		consentInfo.requestConsentInfoUpdate(this, params,
				() -> showConsentForm(),
				error -> onConsentInfoError(error));

		if (consentInfo.canRequestAds()) {
			loadAds();
		}
	}

	/**
	 * Create prompt2rate dialog.
	 *
	 * @return Dialog
	 */
	private Dialog createRateDialog() {
		// Dialog id 1. Later has no listener, hate turns the rate prompt off, and enjoy opens the
		// store page without changing the preference.
		return new DialogFactory.DialogBuilder(this)
				.setMessageResource(R.string.dialog_rate_title)
				.setStyle(1)
				.setPositiveButton(R.string.dialog_rate_later,
						null)
				.setNegativeButton(R.string.dialog_rate_hate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PreferenceHelper
										.setPromptRate(MainActivity.this,
												false);
							}
						})
				.setNeutralButton(R.string.dialog_rate_enjoy,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// startActivity throws ActivityNotFoundException when nothing
								// handles the market scheme; the catch drops it so a missing store
								// app does not crash the activity.
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ getPackageName())));
								} catch (Exception e) {
								}
							}
						}).create();
	}

	/**
	 * Creates the info dialog.
	 *
	 * @return Dialog
	 */
	private Dialog createInfoDialog() {
		// Dialog id 2, shown by uiHandler for messages 34, 35, 39 and 40; its OK button has no
		// listener.
		return new DialogFactory.DialogBuilder(this)
				.setMessageResource(R.string.recordlist_no_recording)
				.setStyle(0)
				.setPositiveButton(R.string.btn_ok,
						null).create();
	}

	/**
	 * Create error dialog.
	 *
	 * @param resId the res id
	 * @return Dialog
	 */
	private Dialog createErrorDialog(int resId) {
		// Dialog ids 3 and 4; OK finishes the whole activity rather than only closing the dialog.
		return new DialogFactory.DialogBuilder(this)
				.setMessageResource(resId)
				.setStyle(0)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								MainActivity.this.finish();
							}
						}).create();
	}

	/**
	 * Gets the adaptive ad size for different screen cfg.
	 *
	 * @return the the adaptive.
	 */
	private AdSize getAdaptiveAdSize() {
		// Width in density-independent pixels, truncated: a 1080 px wide display at density 2.75
		// gives 392.7, so 392 dp is passed to the anchored adaptive banner size for the current
		// orientation.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;
		float adWidthPixels = outMetrics.widthPixels;
		int adWidth = (int) (adWidthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Initiate views and create store.
	 */
	private void initViews() {
		// The store must exist before updateCount below reads from it.
		recordStore = new RecordStore(this, true);
		adContainer = (LinearLayout) findViewById(R.id.maincontent_ad_container);
		animTarget = (RelativeLayout) findViewById(R.id.main_rl_anim_target);
		animTargetInner = (RelativeLayout) findViewById(R.id.main_rl_inner_anim_target);
		recordingPanel = (RelativeLayout) findViewById(R.id.main_content_rec);
		listPanel = (RelativeLayout) findViewById(R.id.main_content_list);

		listPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logo is hidden here and shown again only at the end of playIntroAnimation,
				// when the list panel comes back.
				logoImage.setVisibility(View.GONE);
				// When an interstitial has loaded, the list only opens from
				// onAdDismissedFullScreenContent. Otherwise it opens here directly. Both paths set
				// returningFromList for the rate prompt.
				if (interstitialAd != null) {
					interstitialAd.show(MainActivity.this);
				} else {
					Intent intent = new Intent(MainActivity.this,
							RecordListActivity.class);
					startActivity(intent);
					returningFromList = true;
				}
			}
		});

		micImage = (ImageView) findViewById(R.id.main_ic_mic_bg);
		logoImage = (ImageView) findViewById(R.id.main_img_logo);
		countText = (TextView) findViewById(R.id.main_text_rec_count);
		flyingIcon = (ImageView) findViewById(R.id.main_img_flying_icon);

		visualizer = (VisualizerView) findViewById(R.id.rec_visualizer);

		recordButton = (ImageButton) findViewById(R.id.rec_btn_rec);
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Maps recordState to a service command: 0 sends 2, 1 sends 4, 2 sends 5, and any
				// other state sends nothing. The button never changes recordState itself; that
				// waits for the service's reply through uiHandler.
				int cmd;
				if (recordState == 0) {
					cmd = 2;
				} else if (recordState == 1) {
					cmd = 4;
				} else if (recordState == 2) {
					cmd = 5;
				} else {
					return;
				}
				Intent i = MainService.createIntent(MainActivity.this, cmd);
				startService(i);
			}
		});

		stopButton = (ImageButton) findViewById(R.id.rec_btn_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stop sends command 3 only from states 1 and 2; in state 0 the tap is ignored.
				if (recordState == 1 || recordState == 2) {
					Intent i = MainService.createIntent(MainActivity.this, 3);
					startService(i);
				}
			}
		});

		settingsButton = (Button) findViewById(R.id.main_btn_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						SettingsActivity.class);
				startActivity(intent);
			}

		});

		timeText = (TextView) findViewById(R.id.rec_text_time);
		statusText = (TextView) findViewById(R.id.rec_text_status);

		// recordState starts at 0 so the first record tap sends command 2. Consent gathering
		// starts after the views exist, because loadBannerAd adds to adContainer.
		updateCount();
		recordState = 0;

		requestConsent();
	}

	/**
	 * formError is ignored; ads load only if consent now allows them.
	 */
	private void onConsentFormDismissed(FormError formError) {
		if (consentInfo.canRequestAds()) {
			loadAds();
		}
	}

	private void showConsentForm() {
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
				loadAndShowError -> onConsentFormDismissed(loadAndShowError));
	}

	private static void onConsentInfoError(FormError requestInfoError) {
		// Consent info update failed; nothing to do.
	}

	private void loadAds() {
		// bannerAd is assigned at the start of loadBannerAd, so this check keeps the ads from
		// being requested twice when both consent paths call loadAds.
		if (bannerAd != null) {
			return;
		}

		try {
			loadBannerAd();
			loadRectangleAd();
		} catch (Exception e) {
		}

		try {
			// A loaded interstitial is kept for the next list-panel tap. On failure the field
			// stays null and that tap opens the list directly; no retry is made here.
			InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
					new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd ad) {
							interstitialAd = ad;
							setInterstitialCallback();
						}

						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							interstitialAd = null;
						}
					});
		} catch (Exception e) {
		}
	}

	private void loadBannerAd() {
		bannerAd = new AdView(this);
		bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		// The view is added to the container before it loads; its listener makes it visible once
		// an ad arrives.
		adContainer.addView(bannerAd);

		bannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				bannerAd.setVisibility(View.VISIBLE);
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		AdSize adSize = getAdaptiveAdSize();
		bannerAd.setAdSize(adSize);
		bannerAd.loadAd(adRequest);

	}

	/**
	 * Load the rectangle ad.
	 */
	private void loadRectangleAd() {
		try {
			rectangleAd = new AdView(this);
			rectangleAd.setAdUnitId("YOUR_RECTANGLE_AD_UNIT_ID");
			rectangleAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					rectangleAd.setVisibility(View.VISIBLE);
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			// The rectangle view is not attached anywhere here; showExitDialog adds it to the exit
			// dialog's layout.
			rectangleAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
			rectangleAd.loadAd(adRequest);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the interstitial callback.
	 */
	private void setInterstitialCallback() {
		if (interstitialAd == null) {
			return;
		}

		// The interstitial is used once. Both the dismiss path and the show-failure path clear the
		// field, and nothing here reloads it, so later list taps open RecordListActivity directly.
		interstitialAd.setFullScreenContentCallback(
				new FullScreenContentCallback() {

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						interstitialAd = null;
					}

					@Override
					public void onAdClicked() {

					}

					@Override
					public void onAdDismissedFullScreenContent() {
						interstitialAd = null;

						// The list opens only after the ad is closed. returningFromList lets the
						// next onResume run the rate-prompt count.
						Intent intent = new Intent(MainActivity.this,
								RecordListActivity.class);
						startActivity(intent);
						returningFromList = true;
					}

					@Override
					public void onAdImpression() {

					}

					@Override
					public void onAdShowedFullScreenContent() {


					}
				});
	}

	/**
	 * Called once the record permission is granted; hooks the UI up to the service.
	 */
	private void onPermissionGranted() {
		// permissionGranted gates onPause and onResume, so they skip ad and count work until the
		// service has been started.
		permissionGranted = true;
		startRecordingService();
	}

	/**
	 * Play intro animation.
	 */
	private void playIntroAnimation() {
		flyingIcon.setVisibility(View.VISIBLE);

		// Edge sums are halved below to get centres. fromX is the mic image's horizontal centre
		// and fromY the list panel's vertical centre. toX is animTarget's horizontal centre, and
		// toY is the inner target's centre plus animTarget's top.
		int fromX = micImage.getLeft() + micImage.getRight();
		int fromY = listPanel.getTop() + listPanel.getBottom();

		int toX = animTarget.getLeft() + animTarget.getRight();
		int toY = animTargetInner.getTop()
				+ animTargetInner.getBottom();

		fromX = fromX / 2;
		fromY = fromY / 2;

		toX = toX / 2;
		toY = animTarget.getTop() + toY / 2;

		AnimationSet as = new AnimationSet(true);

		// The translation starts at the icon's layout position and ends offset by (fromX - toX,
		// fromY - toY). With the mic centre at x=200 and animTarget's centre at x=500, it ends 300
		// px to the left. The scale grows from 0.3 to full size about the icon's centre over the
		// same 1000 ms.
		TranslateAnimation translate = new TranslateAnimation(0.0f,
				fromX - toX, 0.0f, fromY
				- toY);
		translate.setInterpolator(new ExponentialInterpolator(0));
		translate.setDuration(1000);
		as.addAnimation(translate);

		ScaleAnimation scale = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.50f, Animation.RELATIVE_TO_SELF,
				0.50f);
		scale.setDuration(1000);
		as.addAnimation(scale);

		as.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation anim) {
				// Restores the logo hidden by the list-panel tap, then hides the flying icon and
				// refreshes the count text.
				if (logoImage.getVisibility() == View.VISIBLE) {
					logoImage.invalidate();
				} else {
					logoImage.setVisibility(View.VISIBLE);
				}

				flyingIcon.clearAnimation();
				flyingIcon.setVisibility(View.INVISIBLE);

				updateCount();

				if (adContainer != null
						&& adContainer.getVisibility() == View.VISIBLE) {
					adContainer.invalidate();
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationStart(Animation anim) {
			}
		});
		flyingIcon.startAnimation(as);
	}

	/**
	 * Update count text.
	 */
	private void updateCount() {
		// Reads recordStore, so it must not run before initViews or after onDestroy has closed the
		// store.
		int count = recordStore.getCount();
		String str = String.format(getString(R.string.main_rec_count), count);
		countText.setText(str);
	}

	/**
	 * Start recording service.
	 */
	private void startRecordingService() {

		// The Messenger wraps uiHandler, so each reply the service sends through it lands in
		// handleMessage on the main thread; command 6 carries it in MESSENGER_EXTRA.
		serviceMessenger = new Messenger(uiHandler);

		Intent i = MainService.createIntent(this, 6);
		i.putExtra(MainService.MESSENGER_EXTRA, serviceMessenger);
		startService(i);
	}

	/**
	 * Show permission denied dialog to guide user to re-grant the permission.
	 */
	private void showPermissionDeniedDialog() {
		// Any earlier copy is dismissed first so repeated denials do not stack dialogs.
		if (permissionDialog != null) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}

		permissionDialog = new AlertDialog.Builder(this).create();
		permissionDialog.setCanceledOnTouchOutside(false);
		// show() runs before the window is customised because AlertDialog builds its own content
		// when first shown; setting the layout afterwards replaces it.
		permissionDialog.show();
		Window window = permissionDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0.45f;
		window.setAttributes(lp);

		window.setContentView(R.layout.dialog_permission_denied);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView permissionExplanation = (TextView) window
				.findViewById(R.id.permission_denied_explain);
		permissionExplanation.setText(R.string.permission_explanation);

		// OK opens this app's system details page and finishes the activity; cancel only finishes
		// it. Either way the permission is checked again by the next onCreate.
		Button okButton = (Button) window.findViewById(R.id.btn_permission_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				permissionDialog.dismiss();
				permissionDialog = null;
				Intent intent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
				finish();
			}
		});

		Button cancelButton = (Button) window
				.findViewById(R.id.btn_permission_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				permissionDialog.dismiss();
				permissionDialog = null;
				finish();
			}
		});
	}

	/**
	 * The prompt to rate of play dialog.
	 */
	private void showRateDialog() {
		// Dismisses any earlier copy, then uses the same show-then-customise order as the
		// permission dialog; unlike that one, a touch outside closes it.
		if (rateDialog != null) {
			rateDialog.dismiss();
			rateDialog = null;
		}

		rateDialog = new AlertDialog.Builder(this).create();
		rateDialog.setCanceledOnTouchOutside(true);
		rateDialog.show();
		Window window = rateDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0.45f;
		window.setAttributes(lp);

		window.setContentView(R.layout.dialog_rate);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ImageView closeBtn = (ImageView) window
				.findViewById(R.id.dialog_rate_close);
		// The close icon behaves like OK: both try to open the store page, close the dialog and
		// turn the rate prompt off.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + getPackageName())));
				} catch (Exception e) {
				}
				rateDialog.dismiss();
				rateDialog = null;
				PreferenceHelper.setPromptRate(MainActivity.this, false);
			}
		});

		Button okBtn = (Button) window.findViewById(R.id.btn_rate_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + getPackageName())));
				} catch (Exception e) {
				}
				rateDialog.dismiss();
				rateDialog = null;
				PreferenceHelper.setPromptRate(MainActivity.this, false);
			}
		});

		Button cancelBtn = (Button) window.findViewById(R.id.btn_rate_cancel);
		// Cancel leaves the preference alone, so onResume may offer the prompt again on a later
		// count.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rateDialog.dismiss();
				rateDialog = null;
			}
		});

	}

	/**
	 * Checks the record permission and requests it if it is missing.
	 */
	public void requestRecordPermission() {
		// Request code 102 must match the check in onRequestPermissionsResult. If the permission
		// is already granted, no request is made and the service starts at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO },
					102);
		} else {
			onPermissionGranted();
		}
	}

	/**
	 * Show Exit dialog.
	 */
	public void showExitDialog() {
		// The exit dialog is built once and reused: later calls only show it again. Back hides
		// rather than dismisses it, so the same window and its listeners survive.
		if (exitDialog == null) {
			exitDialog = new AlertDialog.Builder(this).create();
			exitDialog.setCanceledOnTouchOutside(true);
			exitDialog.show();
			Window window = exitDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			lp.gravity = Gravity.CENTER;
			lp.dimAmount = 0.45f;
			window.setAttributes(lp);

			window.setContentView(R.layout.dialog_about_app);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// rectangleAd is attached only if it exists when the dialog is first built; the dialog
			// is never rebuilt afterwards.
			if (rectangleAd != null) {

				LinearLayout bottomAdLayout = (LinearLayout) window
						.findViewById(R.id.maincontent_ad_container_bottom);

				bottomAdLayout.addView(rectangleAd);
			}

			Button exitBtn = (Button) window.findViewById(R.id.btn_exit_exit);
			exitBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Command 7 goes to the service before the activity finishes. A failure to
					// start the service is ignored, so exit still happens.
					try {
						Intent i = MainService.createIntent(MainActivity.this,
								7);
						startService(i);
					} catch (Exception e) {
					}
					finish();
				}
			});

			Button backBtn = (Button) window
					.findViewById(R.id.btn_exit_back);
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (exitDialog != null) {
							exitDialog.hide();
						}
					} catch (Exception e) {
					}
				}
			});
		} else {
			exitDialog.show();
		}
	}

	public void onClickAppWallIcon(View v) {
		Intent intent = new Intent(this, AppWallListActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Everything else, including the views, waits for the permission result and then the
		// service's reply.
		requestRecordPermission();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		Dialog dialog = null;

		switch (id) {
		case 1: {
			dialog = createRateDialog();
			break;
		}

		case 2: {
			dialog = createInfoDialog();
			break;
		}

		case 3: {
			dialog = createErrorDialog(R.string.msg_start_mic_error);
			break;
		}

		case 4: {
			dialog = createErrorDialog(R.string.msg_start_store_error);
			break;
		}
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Set before anything is released so uiHandler ignores messages that arrive while or after
		// the fields below are nulled; the service may still hold the Messenger.
		destroyed = true;

		if (rateDialog != null) {
			rateDialog.dismiss();
			rateDialog = null;
		}

		if (exitDialog != null) {
			exitDialog.dismiss();
			exitDialog = null;
		}

		if (bannerAd != null) {
			bannerAd.destroy();
			bannerAd = null;
		}

		if (rectangleAd != null) {
			rectangleAd.destroy();
			rectangleAd = null;
		}

		visualizer = null;
		serviceMessenger = null;
		uiHandler = null;
		settingsButton = null;
		recordButton = null;
		stopButton = null;
		timeText = null;
		statusText = null;
		countText = null;
		logoImage = null;
		micImage = null;
		flyingIcon = null;
		animTarget = null;
		animTargetInner = null;
		listPanel = null;
		recordingPanel = null;

		// The store is closed last, after the views that show its count are released.
		if (recordStore != null) {
			recordStore.close();
			recordStore = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back always opens the exit dialog instead of closing the activity; leaving goes through
		// that dialog's exit button.
		case KeyEvent.KEYCODE_BACK:
			showExitDialog();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		// Without the permission the service was never started, so initViews and the ads never ran
		// and only the superclass is called.
		if (!permissionGranted) {
			super.onPause();
			return;
		}

		if (bannerAd != null) {
			bannerAd.pause();
		}

		if (rectangleAd != null && rectangleAd.getVisibility() == View.VISIBLE) {
			rectangleAd.pause();
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults, as when the request is interrupted, counts as a denial and shows
		// the guide dialog.
		if (requestCode == 102) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted();
			} else {
				showPermissionDeniedDialog();
				return;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!permissionGranted) {
			return;
		}

		// countText is null until initViews has run, so the count is refreshed only once the views
		// exist.
		if (recordStore != null && countText!=null && countText.getVisibility() == View.VISIBLE) {
			updateCount();
		}

		if (bannerAd != null) {
			bannerAd.resume();
		}

		if (rectangleAd != null && rectangleAd.getVisibility() == View.VISIBLE) {
			rectangleAd.resume();
		}

		// Each return from the list stores count + 1 while prompting is on. The dialog shows when
		// the count read here is 0, 3 or 6, that is on the 1st, 4th and 7th return. At count 7,
		// the 8th return, prompting is switched off without a dialog.
		if (returningFromList) {
			if (PreferenceHelper
					.getPromptRate(MainActivity.this)) {
				int count = PreferenceHelper
						.getPromptRateChanceCount(MainActivity.this);
				PreferenceHelper.setPromptRateChanceCount(
						MainActivity.this, count + 1);
				if (count > 6) {
					PreferenceHelper.setPromptRate(
							MainActivity.this, false);
				} else {
					if (count % 3 == 0) {
						showRateDialog();
					}
				}
			}
		}


		// Cleared on every resume, so only the resume that directly follows opening the list is
		// counted.
		returningFromList = false;
	}

}
