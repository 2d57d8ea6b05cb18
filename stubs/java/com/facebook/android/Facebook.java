// Stand-in for the Facebook SDK, a sign-in and social service that is not rebuilt here: no
// network. authorize() answers as if the user had accepted, and a wall post is recorded in
// wallPosts (where tests read it) and answered with an id.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Facebook {

	/** Told how an authorization ended. */
	public interface AuthorizeListener {
		void onComplete();

		void onError(String error);
	}

	/** One post on the user's wall. */
	public static class WallPost {
		public final String id, message, name, picture, link, description;

		WallPost(String id, String message, String name, String picture, String link, String description) {
			this.id = id;
			this.message = message;
			this.name = name;
			this.picture = picture;
			this.link = link;
			this.description = description;
		}
	}

	/** Every wall post made through any session, oldest first. */
	public static final List<WallPost> wallPosts = Collections.synchronizedList(new ArrayList<WallPost>());

	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Only a set token counts here. The SDK's isSessionValid also rejects a token whose expiry
	 * time has passed, and this stub keeps no expiry.
	 */
	public boolean isSessionValid() {
		return accessToken != null;
	}

	/** The user accepts at once: the session becomes valid and the listener hears of it. */
	public void authorize(Activity activity, String[] permissions, AuthorizeListener listener) {
		// The activity and permissions are ignored, and no login dialog is shown.
		accessToken = appId + "-" + System.currentTimeMillis();
		listener.onComplete();
	}

	/** An activity result of an authorization; the stand-in starts no activity, so none is pending. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Records the post and answers with its id; without a valid session it throws. */
	public String postToWall(String message, String name, String picture, String link, String description) {
		if (!isSessionValid())
			throw new IllegalStateException("no valid session");
		synchronized (wallPosts) {
			String id = appId + "_" + (wallPosts.size() + 1);
			wallPosts.add(new WallPost(id, message, name, picture, link, description));
			return id;
		}
	}
}
