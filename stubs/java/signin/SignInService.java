package signin;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the QQ / Weibo / Weixin sign-in services, which are not rebuilt: it signs nobody in
 * with a real platform. It answers, on the main thread, with a plain account name for the chosen
 * platform and this device, which the app then hands to its own server as the other id.
 */
public class SignInService {

	public static final String[] PLATFORMS = { "qq", "weibo", "weixin" };

	public interface Callback {
		void onSignedIn(String platform, String account);
	}

	public static void signIn(final int type, final String deviceId, final Callback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSignedIn(PLATFORMS[type], PLATFORMS[type] + "_" + deviceId);
			}
		});
	}
}
