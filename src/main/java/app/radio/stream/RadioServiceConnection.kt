/*
 * Connects a bound RadioService to MainActivity. On connect it stores the service on the activity,
 * sets a MenuActionHandler as the service's state listener and refreshes the activity. On
 * disconnect it clears the reference and refreshes again.
 */
package app.radio.stream

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import one.kessel.kmcomm.radio.MainActivity

class RadioServiceConnection(val activity: MainActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The binder must be a RadioBinder; any other binder throws ClassCastException here.
        val service = (binder as RadioBinder).service
        activity.service = service
        service.stateListener = MenuActionHandler(activity, 3)
        MainActivity.refresh(activity)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        activity.service = null
        MainActivity.refresh(activity)
    }
}
