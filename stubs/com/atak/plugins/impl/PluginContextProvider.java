// Stand-in for the ATAK host: the service that hands a plug-in its own (plug-in APK) context.
package com.atak.plugins.impl;

import android.content.Context;

public interface PluginContextProvider {
    Context getPluginContext();
}
