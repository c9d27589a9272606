package app.radio.stream;

import android.view.View;

import one.kessel.kmcomm.radio.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final MenuActionHandler action;

    public ActionClickListener(MenuActionHandler menuActionHandler){
        this.action = menuActionHandler;
    }
    @Override
    public final void onClick(View view) {
        int flag = MainActivity.STABLE;
        // Every click is passed to the handler on the UI thread.
        this.action.execute();
    }
}
