package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SplashScreenBase;
import net.dorrilin.rewrite.util.SdkUtil;

/**
 * The launcher: shows the splash image while SplashScreenBase checks the device and the server,
 * then opens the district choice, the login or the home screen.
 */
public class SplashScreen extends SplashScreenBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The image is set before it becomes the content view.
        iv.setImageResource(R.drawable.splash);
        setContentView(iv);
    }

    @Override
    protected void setup()
    {
        // Push setup has read the version of the last start; this start's version is kept for the
        // next one.
        SettingsManager.setString(Setting.AppVersion, PLUtil.getVersionName());
    }

    @Override
    protected Boolean checkNeedsLogin()
    {
        // The same rule as ChooseDistrict.organizationRequiresLogin.
        return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
    }

    @Override
    protected void goToChooseDistrict()
    {
        // None of these navigation methods finishes the splash screen itself.
        startActivity(new Intent(this, ChooseDistrict.class));
    }

    @Override
    protected void goToLogin()
    {
        startActivity(new Intent(this, Login.class));
    }

    @Override
    protected void goToHomeScreen()
    {
        // As ChooseDistrict does, the SDK gets the host and token before the home screen opens.
        SdkUtil.INSTANCE.setHostName(PLUtil.getVirtualHost());
        SdkUtil.INSTANCE.setLoginToken(PLUtil.getAuthToken());
        startActivity(new Intent(this, BottomBarActivity.class));
    }
}
