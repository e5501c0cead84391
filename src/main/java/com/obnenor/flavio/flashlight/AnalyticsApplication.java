package com.obnenor.flavio.flashlight;

import android.app.Application;

/**
 * The app's Application class. MainActivity casts getApplication() to it.
 */
public class AnalyticsApplication extends Application {
}
