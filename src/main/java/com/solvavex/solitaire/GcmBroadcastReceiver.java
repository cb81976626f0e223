package com.solvavex.solitaire;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM messages and hands them to GcmIntentService, holding a partial wake lock until the
 * service calls completeWakefulIntent (or for at most a minute).
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "com.solvavex.solitaire.wakelockid";
	private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
		synchronized (activeWakeLocks) {
			int id = nextId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			if (context.startService(service) == null) {
				return;
			}
			PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "solitaire:gcm");
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
			activeWakeLocks.put(id, wakeLock);
		}
	}

	/**
	 * Releases the wake lock taken for this intent; false when it holds none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (activeWakeLocks) {
			PowerManager.WakeLock wakeLock = activeWakeLocks.get(id);
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			activeWakeLocks.remove(id);
			return true;
		}
	}
}
