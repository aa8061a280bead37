/*
 * Holds at most one process-wide Android wake lock, created on demand and kept in static state.
 * acquireLock and releaseLock use double-checked locking on the volatile field, so each returns
 * true only for the call that actually took or gave up the lock.
 */
package com.miveria.platform;

import android.content.Context;
import android.os.PowerManager;

import com.miveria.BaseApplication;

public class PartialWakeLock 
{
	private static final String TAG = PartialWakeLock.class.getName();
	
	private static final Object _syncRoot = new Object();
	private static volatile PowerManager.WakeLock _wakeLock = null;
	
	//Block only cpu on phone
	public static boolean acquireLock() {
		if (_wakeLock == null) {
			synchronized (_syncRoot) {
				if (_wakeLock == null) {
					PowerManager powerManager = (PowerManager)BaseApplication.getContext().getSystemService(Context.POWER_SERVICE);
                    _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
					_wakeLock.acquire();
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean releaseLock() {
		if (_wakeLock != null) {
			synchronized (_syncRoot) {
				if (_wakeLock != null) {
					_wakeLock.release();
					// Clearing the field lets the next acquireLock create a fresh lock.
					_wakeLock = null;
					return true;
				}
			}
		}
		return false;
	}

}
