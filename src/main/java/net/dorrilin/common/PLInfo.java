package net.dorrilin.common;

import android.os.Bundle;
import android.widget.TextView;

/**
 * About the app: its name, version and build, and the district chosen.
 */
public class PLInfo extends PLActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pl_info_screen);
		setTitle(R.string.pl_info_title);

		TextView version = findViewById(R.id.pl_info_version);
		version.setText(getString(R.string.pl_info_version, PLUtil.getVersionName(), PLUtil.getBuildNumber()));
		((TextView) findViewById(R.id.pl_info_district)).setText(PLUtil.getOrgName());
	}
}
