// Stand-in for the ATAK host: builds a Pane around a plug-in's view.
package gov.tak.api.ui;

import android.view.View;

public final class PaneBuilder {
    private final View view;

    public PaneBuilder(View view) {
        this.view = view;
    }

    public Pane build() {
        return new Pane(view);
    }
}
