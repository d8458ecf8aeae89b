/*
 * Runs a splash screen's start-up checks on a background thread and routes to district choice,
 * login or home. On each resume with no live run, a thread waits a second and checks Play
 * services, showing an exit-only alert if they are unusable. Otherwise it sets up push, runs the
 * subclass setup and, when online with a stale check, asks whether this build is deprecated,
 * offering the store page. A null login check ends in an error alert; otherwise the route is taken
 * at once, or after the privacy policy screen broadcasts agreement.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.dorrilin.common.services.FirebaseMessageServiceBase;
import net.dorrilin.common.tos.PrivacyPolicyActivity;

public abstract class SplashScreenBase extends PLActivity
{
	protected ImageView iv;

	/** The start-up run; a resume while it is under way starts no second one. */
	private Thread startupThread;

	/** Waits on the application context for the privacy policy's agreement; released at destroy. */
	private BroadcastReceiver privacyPolicyReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		iv = new ImageView(this);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		iv.setLayoutParams(flp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		Handler uiThreadCallback = new Handler();

		final Context activity = this;
		
		Runnable startupRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					// An interrupt only ends the pause early; the checks still run.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				ENUM_GOOGLEPLAY_STATUS playStatus = getGoogleAPIStatus(activity);
				if (playStatus != ENUM_GOOGLEPLAY_STATUS.VALID)
				{
					final int fAlertMsgId;
					
					if (playStatus == ENUM_GOOGLEPLAY_STATUS.UPDATE_REQUIRED)
					{
						fAlertMsgId = R.string.ModalDialog_Alert_Prompt_GooglePlayRequiredUpdate;
					}
					else if (playStatus == ENUM_GOOGLEPLAY_STATUS.MISSING)
					{
						fAlertMsgId = R.string.ModalDialog_Alert_Prompt_GooglePlayRequired;
					}
					else
					{
						fAlertMsgId = R.string.ModalDialog_Alert_Prompt_GooglePlayOther;
					}
					
					// Dialogs are built on the UI thread, so the worker posts them and then ends;
					// the activity stays open until Exit is tapped.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder adBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
							
							adBuilder.setMessage(fAlertMsgId).setNegativeButton(R.string.ModalDialog_Button_Exit, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									SplashScreenBase.this.finish();
								}
							});
							
							adBuilder.show();
						}
					});
				}
				else
				{
					// register push
					FirebaseMessageServiceBase.setupPushNotifications(activity);

					setup();
					
					// When validateString rejects the host, routing goes to district choice and
					// the deprecation check is skipped.
					boolean hasValidEnvironment = PLUtil.validateString(PLUtil.getVirtualHost());
					PLUtil.analyticsSetVirtualHost();
					
					if (hasValidEnvironment && PLUtil.isNetworkOn() && PLUtil.isResourceStale(PLUtil.Resource.DEPRECATED))
					{
						// The time is recorded before the call, so the check counts as done even
						// when the answer is false.
						PLUtil.setUpdatedTime(PLUtil.Resource.DEPRECATED);
						
						if (Api.Deprecated())
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									PLUtil.getAlertDialogBuilder(SplashScreenBase.this)
											.setTitle(R.string.ModalDialog_Alert_Title_RequiredUpdate)
											.setMessage(R.string.ModalDialog_Alert_Prompt_RequiredUpdate)
											.setNegativeButton(R.string.ModalDialog_Button_Exit,
													new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													finish();
												}
											})
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													try
													{
														// The market URI opens the store app; if nothing
														// handles it, the same package's store web page
														// opens instead, and the splash then closes either
														// way.
														startActivity(new Intent(Intent.ACTION_VIEW,
																Uri.parse("market://details?id=" + getPackageName())));
													}
													catch (ActivityNotFoundException anfe)
													{
														startActivity(new Intent(Intent.ACTION_VIEW,
																Uri.parse("https://play.google.com/store/apps/details?id="
																		+ getPackageName())));
													}
													
													finish();
												}
											})
											.show();
								}
							});
							// Ending the run here means no route is taken while the update dialog
							// is up.
							return;
						}
					}
					
					boolean isLoggedIn = PLUtil.isLoggedIn();
					final boolean needsLogin;
					// The Boolean can be null to signal failure, which shows an error alert whose
					// OK closes the activity.
					Boolean returned = checkNeedsLogin();
					
					if (returned == null)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								PLUtil.getAlertDialogBuilder(SplashScreenBase.this)
										.setTitle(R.string.error)
										.setMessage(getString(R.string.error_occurred))
										.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								})
										.show();
							}
						});
						
						return;
					}
					else
					{
						needsLogin = returned.booleanValue();
					}

					
					// Under tests the privacy policy step is skipped and the route is taken
					// directly.
					if (PLUtil.getIsTestRunning())
					{
						if(hasValidEnvironment == false)
						{
							goToChooseDistrict();
						}
						else if(needsLogin && (isLoggedIn == false))
						{
							goToLogin();
						}
						else
						{
							goToHomeScreen();
						}
						
						finish();
					}
					//privacy policy not yet accepted: show it before anything else
					else if(PLUtil.getPrivacyPolicyAcceptStatus() == false)
					{
						//set up a responder intent - when the privacy policy is agreed to,
						//we will then run the relevant intent.
						final boolean isEnv = hasValidEnvironment;
						
						//setup the broadcast receiver
						IntentFilter filter = new IntentFilter();
						filter.addAction("BROADCAST_PRIVACY_POLICY_AGREE");
						
						// Registered on the application context while the policy screen is shown,
						// in place of the one an earlier run left; not exported, so only this app's
						// broadcasts reach it.
						if (privacyPolicyReceiver != null)
						{
							// Drops the receiver an earlier run registered, so only one waits for
							// agreement.
							getApplicationContext().unregisterReceiver(privacyPolicyReceiver);
						}
						// needsLogin, isLoggedIn and isEnv are effectively final locals, so the
						// receiver can capture them. The route order is the same as below: with no
						// environment, district choice; else login if needed and not logged in;
						// else home. For example, a valid host with needsLogin true and a
						// logged-in user goes home.
						ContextCompat.registerReceiver(getApplicationContext(), privacyPolicyReceiver = new BroadcastReceiver()
						{
							@Override
							public void onReceive(Context context, Intent intent)
							{
								if((intent.getAction() != null) && intent.getAction().equalsIgnoreCase("BROADCAST_PRIVACY_POLICY_AGREE"))
								{
									if(isEnv == false)
									{
										goToChooseDistrict();
									}
									else if(needsLogin && (isLoggedIn == false))
									{
										goToLogin();
									}
									else
									{
										goToHomeScreen();
									}
									
									finish();
								}
							}
						}, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
						
						//run the intent
						Intent intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
						startActivity(intent);
					}
					else
					{
						// Launch the app
						if (hasValidEnvironment == false)
						{
							goToChooseDistrict();
						}
						else if(needsLogin && (isLoggedIn == false))
						{
							goToLogin();
						}
						else
						{
							goToHomeScreen();
						}
						
						finish();
					}
				}
			}
		};
		
		// A run still alive blocks a second one. A finished run is replaced, so a resume after it
		// has ended runs all the checks again.
		if (startupThread == null || !startupThread.isAlive())
		{
			startupThread = new Thread(startupRunnable);
			startupThread.start();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters from the application context, where the receiver was registered, so it does
		// not outlive this activity.
		if (privacyPolicyReceiver != null)
		{
			getApplicationContext().unregisterReceiver(privacyPolicyReceiver);
		}
		super.onDestroy();
	}

	protected abstract void setup();

	protected abstract Boolean checkNeedsLogin();

	protected abstract void goToChooseDistrict();

	protected abstract void goToLogin();

	protected abstract void goToHomeScreen();

	protected enum ENUM_GOOGLEPLAY_STATUS
	{
		VALID,
		UPDATE_REQUIRED,
		MISSING,
		OTHER
	}
	
	/**
	 * Maps the Play services result code to four cases: success is valid; an update needed or in
	 * progress is an update; invalid or missing is missing; and any other code is other.
	 */
	protected final ENUM_GOOGLEPLAY_STATUS getGoogleAPIStatus(Context context)
	{
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		
		int status = availability.isGooglePlayServicesAvailable(context);
		
		switch (status)
		{
			case ConnectionResult.SUCCESS:
				return ENUM_GOOGLEPLAY_STATUS.VALID;
				
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			case ConnectionResult.SERVICE_UPDATING:
				return ENUM_GOOGLEPLAY_STATUS.UPDATE_REQUIRED;
				
			case ConnectionResult.SERVICE_INVALID:
			case ConnectionResult.SERVICE_MISSING:
				return ENUM_GOOGLEPLAY_STATUS.MISSING;
				
			default:
				return ENUM_GOOGLEPLAY_STATUS.OTHER;
		}
	}
	
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "";
	}
}
