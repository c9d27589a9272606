/*
 * Adapts a MenuActionHandler to a view click listener, so each click runs the handler's execute
 * and ignores which view was clicked.
 */
package app.radio.stream;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final MenuActionHandler action;

    public ActionClickListener(MenuActionHandler menuActionHandler){
        this.action = menuActionHandler;
    }
    @Override
    public final void onClick(View view) {
        this.action.execute();
    }
}
