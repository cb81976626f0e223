/*
 * Remembers when each Facebook friend was last invited, as an 8-byte epoch-millisecond timestamp
 * in a Volley disk cache of up to 512 KB under the app's cache directory. A friend counts as on
 * cooldown for one day after an invite. The one shared instance is built on the first get call.
 */
package com.solvavex.solitaire.social.facebook;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class InviteFriendsCache {
	public static final String FILE_NAME = "inviteFriendsCache";

	public static final long COOLDOWN_INVITE = TimeUnit.DAYS.toMillis(1);
	
	Cache cache;
	// singleton wrapping cache
	private static InviteFriendsCache instance;
	public static InviteFriendsCache get(Context context) {
		if (instance == null) {
			instance = new InviteFriendsCache(context);
		}
		return instance;
	}

	/**
	 * Initialise the cache
	 */
	private InviteFriendsCache(Context context) {
		this.cache = new DiskBasedCache(new File(context.getCacheDir(), FILE_NAME), 1024 * 512);
		// initialize loads entries already on disk, so cooldowns survive a restart.
		this.cache.initialize();
	}

	/**
	 * Register a list of fb friend ids as just invited
	 */
	public void onInvitedFriends(Set<String> ids) {
		for (String id : ids) {
			Cache.Entry entry = new Cache.Entry();
			// timestamp as long
			entry.data = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
			// Inviting an id again overwrites its entry with the new time.
			cache.put(id, entry);
		}
	}

	public boolean isOnCooldown(String fbId) {
		if (fbId == null) return false;
		final Cache.Entry entry = cache.get(fbId);
		if (entry != null) {
			try {
				final long timestamp = ByteBuffer.wrap(entry.data).getLong();
				// The test is strictly later: a friend invited at time T stays on cooldown until
				// just before T plus 24 hours. Data that cannot be read as a long counts as no
				// cooldown.
				if (timestamp + COOLDOWN_INVITE > System.currentTimeMillis()) {
					return true;
				}
			} catch (Exception ex) {}
		}
		return false;
	}
}
