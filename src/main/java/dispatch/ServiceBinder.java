package dispatch;

import android.os.Binder;

/**
 * The binder the services return from onBind; binding only keeps them running.
 */
public class ServiceBinder extends Binder {
}
