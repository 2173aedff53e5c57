package com.calvibex.unsabiodijo;

import android.app.Application;

/**
 * The application the manifest names; getInstance returns the running one.
 */
public class AndromoApplication extends Application
{

	private static AndromoApplication instance;

	public static AndromoApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set only in onCreate, so getInstance returns null until the application has been
		// created.
		instance = this;
	}

}
