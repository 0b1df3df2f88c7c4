/*
 * Plays a timed splash animation, makes sure station data is loaded, then launches Check and acts
 * on its result. If ItineraryInput.stationsMap already holds entries, the end of the animation
 * starts Check. Otherwise a Deserializing task is started with the handler, and its OK message
 * starts Check while NOK shows the error dialog. An OK result from Check opens ItineraryInput, a
 * canceled one shows the expired dialog, and any other result finishes the screen. Failures append
 * version and detail lines to errorReport, which the error dialog can send by email.
 */
package com.alvinor.parisiti.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvinor.parisiti.demo.deserial.Deserializing;

public class SplashScreen extends Activity {

	/**
	 * Receives Deserializing's OK or NOK message; it is created before the try so the catch block
	 * can post the error dialog through it.
	 */
	private Handler handler;

	private final static int WAITING_DIALOG = 0;
	private final static int ERROR_DIALOG = 1;
	private final static int EXPIRED_DIALOG = 2;
	/**
	 * Each generateBugReport call appends to it and nothing clears it, so several failures end up
	 * in one report.
	 */
	private String errorReport = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Deserializing.OK:

					setProgressBarIndeterminateVisibility(false);
					startItineraryActivity();

					break;
				case Deserializing.NOK:
					generateBugReport("SplashScreen-DeserializingNOK");
					setProgressBarIndeterminateVisibility(false);
					showDialog(ERROR_DIALOG);
					break;
				default:
					break;
				}
			}
		};

		// Window features must be requested before setContentView, which the platform enforces by
		// throwing, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setTitle(getString(R.string.waitingMsg));
		setContentView(R.layout.splash);

		try {
			if (ItineraryInput.stationsMap != null
					&& !ItineraryInput.stationsMap.isEmpty()) {
				Animation.AnimationListener animListener = new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						startItineraryActivity();
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}

				};
				// Data is already present, so the only task left is the animation, whose last fade
				// starts Check when it ends.
				animation(animListener);
			} else {

				// Use of a thread to use animation under load
				Deserializing deserializing = new Deserializing(this, handler);
				deserializing.start();

				// On this path Check is started by the handler's OK message, not by the animation;
				// the animation end only shows a loading toast and turns on the progress spinner,
				// which the handler turns off again.
				Animation.AnimationListener animListener = new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						Toast toast = Toast.makeText(SplashScreen.this,
								R.string.loadingMsg, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						setProgressBarIndeterminateVisibility(true);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}

				};
				animation(animListener);
			}

		} catch (Throwable t) {
			t.printStackTrace();
			generateBugReport(t);

			// Posted through the handler, so the dialog is shown on a later pass of the main
			// thread's message loop after onCreate returns.
			handler.post(new Runnable() {

				@Override
				public void run() {
					showDialog(ERROR_DIALOG);
				}
			});
		}
	}

	/**
	 * Staggers five image animations by start offset: splash1 at 0 with a 1000 ms duration,
	 * splash2 at 1500 ms, the move of splash3 at 1600 ms, splash4 at 3000 ms and splash5 at 3400
	 * ms. The listener goes only on the splash5 fade, so it fires once, when that latest-starting
	 * animation ends; a null listener means no callback.
	 */
	private void animation(Animation.AnimationListener animationListener) {

		Animation splashFade1 = AnimationUtils.loadAnimation(this, R.anim.alpha1);
		splashFade1.setDuration(1000);
		ImageView splashImg1 = ((ImageView) findViewById(R.id.splash1));
		splashImg1.startAnimation(splashFade1);

		Animation splashFade2 = AnimationUtils.loadAnimation(this, R.anim.alpha1);
		splashFade2.setStartOffset(1500);
		ImageView splashImg2 = ((ImageView) findViewById(R.id.splash2));
		splashImg2.startAnimation(splashFade2);

		Animation splashMove = AnimationUtils.loadAnimation(this,
				R.anim.horizontaltranslate);
		splashMove.setStartOffset(1600);
		ImageView splashImgMove = ((ImageView) findViewById(R.id.splash3));
		splashImgMove.startAnimation(splashMove);

		Animation splashFade4 = AnimationUtils.loadAnimation(this, R.anim.alpha1);
		splashFade4.setStartOffset(3000);
		ImageView splashImg4 = ((ImageView) findViewById(R.id.splash4));
		splashImg4.startAnimation(splashFade4);

		Animation splashFade5 = AnimationUtils.loadAnimation(this, R.anim.alpha1);
		splashFade5.setStartOffset(3400);
		ImageView splashImg5 = ((ImageView) findViewById(R.id.splash5));

		if (animationListener != null)
			splashFade5.setAnimationListener(animationListener);
		splashImg5.startAnimation(splashFade5);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Replays the splash with no listener, so coming back to this screen does not start Check
		// again.
		animation(null);
	}

	private void startItineraryActivity() {

		Intent i = new Intent(SplashScreen.this, Check.class);
		// Request code 0 is the one onActivityResult checks for.
		startActivityForResult(i, 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case WAITING_DIALOG: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.waitingMsg));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog = progress;
			break;
		}
		case ERROR_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.unexpectedErrorMsg)
					.setMessage(R.string.sendBugMessage)
					.setPositiveButton(R.string.close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									SplashScreen.this.finish();
								}
							})
					.setNegativeButton(getString(R.string.sendButton),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String emailBody = "";
									// An empty report still sends the text extra, just with an
									// empty body.
									if (errorReport != null
											&& !"".equals(errorReport))
										emailBody = errorReport;
									Intent emailIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									emailIntent.setType("text/plain");
									emailIntent
											.putExtra(
													android.content.Intent.EXTRA_EMAIL,
													new String[] { "bugreport@mail.example" });
									emailIntent.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											"BugReport");
									emailIntent
											.putExtra(
													android.content.Intent.EXTRA_TEXT,
													emailBody);

									startActivity(Intent.createChooser(
											emailIntent, "Email"));
									// Finishes right after launching the chooser, so the splash is
									// gone when the user comes back.
									finish();
								}
							});
			dialog = builder.create();
			break;
		case EXPIRED_DIALOG:
			AlertDialog.Builder buds = new AlertDialog.Builder(this);
			dialog = buds
					.setTitle(R.string.expiredDialogTitle)
					.setMessage(R.string.expiredDialogMessage)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent i = new Intent(Intent.ACTION_VIEW, Uri
											.parse("market://search?q=pname:com.alvinor.parisiti"));

									startActivity(i);

								}

							}).setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}

							}).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode 0 equals RESULT_CANCELED, so a Check that finishes without setting a result
		// leads to the expired dialog; any result other than RESULT_OK and 0 finishes the splash.
		if (requestCode == 0) {

			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(SplashScreen.this,
						ItineraryInput.class);

				startActivity(intent);

			} else if (resultCode == 0) {
				showDialog(EXPIRED_DIALOG);
			} else if (resultCode == 2) {
				finish();
			} else {
				finish();
			}

		}
	}

	/**
	 * Every report starts with the version line from addVersionBugReport; a NOK message, for
	 * example, adds "Version: " with the version code and then "SplashScreen-DeserializingNOK",
	 * each ending in a newline.
	 */
	private void generateBugReport(String report) {
		addVersionBugReport();
		errorReport += report + "\n";
	}

	/**
	 * Appends the throwable's class, message, cause and one line per stack frame; a null message
	 * or cause is written as "null".
	 */
	private void generateBugReport(Throwable t) {
		addVersionBugReport();
		errorReport += t.getClass() + "\n";
		errorReport += "Msg: " + t.getMessage() + "\n";
		errorReport += "Cause: " + t.getCause() + "\n";
		for (StackTraceElement e : t.getStackTrace()) {

			errorReport += e.toString() + "\n";
		}
	}

	private void addVersionBugReport() {
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			errorReport += "Version: " + info.versionCode + "\n";
		} catch (PackageManager.NameNotFoundException e1) {
			// A failed lookup is only logged, so the report then lacks its version line.
			Log.e("SplashScreen", e1.getMessage(), e1);
		}catch(Exception e2){
			Log.e("SplashScreen", e2.getMessage(), e2);
		}

	}

}
