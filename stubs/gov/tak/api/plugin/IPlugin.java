// Stand-in for the ATAK host: the plug-in entry type that ATAK 5.x constructs and starts.
package gov.tak.api.plugin;

public interface IPlugin {
    void onStart();

    void onStop();
}
