// Stand-in for the ATAK host: a side pane holding a plug-in's view, built with PaneBuilder.
package gov.tak.api.ui;

import android.view.View;

public final class Pane {
    private final View view;

    Pane(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
