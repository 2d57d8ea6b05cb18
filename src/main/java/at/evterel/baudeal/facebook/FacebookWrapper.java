/*
 * Holds one Facebook object for an app id and runs login and wall posting through it. login starts
 * authorization from the stored activity, with the stored permissions. Its outcome reaches other
 * code only through SessionEvents, not through a return value. The activity's result has to be
 * handed to authorizeCb so that the flow can finish.
 */
package at.evterel.baudeal.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import at.evterel.baudeal.util.DebugLog;

import com.facebook.android.Facebook;

/**
 * Logs the user in to Facebook with the given permissions and posts to the user's wall.
 */
public class FacebookWrapper {

	private final Facebook facebook;
	private final Activity activity;
	private final String[] permissions;

	public FacebookWrapper(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/**
	 * Authorizes; each SessionEvents.AuthListener hears how it ended.
	 */
	public void login() {
		// The outcome arrives in this listener later, and SessionEvents passes it to every
		// registered AuthListener. Listeners should therefore be registered before login is
		// called.
		facebook.authorize(activity, permissions, new Facebook.AuthorizeListener() {
			@Override
			public void onComplete() {
				DebugLog.log("FacebookWrapper", "login succeeded");
				SessionEvents.onLoginSuccess();
			}

			@Override
			public void onError(String error) {
				DebugLog.logE("FacebookWrapper", "login failed: " + error);
				SessionEvents.onLoginError(error);
			}
		});
	}

	/**
	 * Passes the activity result unchanged to authorizeCallback, which ends the authorization that
	 * login started.
	 */
	public void authorizeCb(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Posts the message with a link and its name, picture and description; returns the post's id.
	 */
	public String postMessageOnWall(String msg, String name, String picture, String link, String description) {
		// The id comes straight from postToWall and is only logged here before being returned.
		String id = facebook.postToWall(msg, name, picture, link, description);
		DebugLog.log("FacebookWrapper", "posted to wall: " + id);
		return id;
	}
}
