/*
 * Remembers bound connections per shadowed context; unbinding forgets one, so a later bind reaches
 * Robolectric again.
 */
package com.quadetor.stubs;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in filling a gap of the host (Robolectric): Android calls onServiceConnected once for a
 * ServiceConnection that a context has already bound, while Robolectric calls it again for every
 * bindService. Here a repeated bind of a bound connection only reports success, as on a device.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowContextImplStub extends ShadowContextImpl {

	private final Set<ServiceConnection> bound = new HashSet<ServiceConnection>();

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
		return !bound.add(connection) || super.bindService(service, connection, flags);
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		bound.remove(connection);
		super.unbindService(connection);
	}
}
