package app.radio.stream

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import one.kessel.kmcomm.radio.MainActivity

class RadioServiceConnection(val activity: MainActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The binder must be a LocalBinder; any other binder throws ClassCastException here.
        val service = (binder as LocalBinder).service
        activity.radioService = service
        service.stateListener = MenuActionHandler(activity, 3)
        MainActivity.updateState(activity)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Drop the reference so the activity stops calling a dead service.
        activity.radioService = null
        MainActivity.updateState(activity)
    }
}
