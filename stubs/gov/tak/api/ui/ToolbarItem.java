// Stand-in for the ATAK host: a toolbar item that a plug-in adds through IHostUIService.
package gov.tak.api.ui;

import android.graphics.drawable.Drawable;

public final class ToolbarItem {
    /** Called by the host when the item is pressed. */
    public interface Listener {
        void onClick(ToolbarItem item);
    }

    private final String title;
    private final Drawable icon;
    private final Listener listener;

    private ToolbarItem(String title, Drawable icon, Listener listener) {
        this.title = title;
        this.icon = icon;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    /** What the host does when a person presses the item. */
    public void click() {
        if (listener != null) listener.onClick(this);
    }

    public static final class Builder {
        private final String title;
        private final Drawable icon;
        private Listener listener;

        public Builder(String title, Drawable icon) {
            this.title = title;
            this.icon = icon;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public ToolbarItem build() {
            return new ToolbarItem(title, icon, listener);
        }
    }
}
