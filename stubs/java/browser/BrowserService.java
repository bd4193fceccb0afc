// Stand-in for the browser app's custom tabs service, which the host lacks. It warms up, opens
// sessions and accepts prewarming; everything else it declines. It keeps the last session, so
// that it can send navigation events through that session's callback, as a browser does.
package browser;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

public class BrowserService extends CustomTabsService {
	public CustomTabsSessionToken session;

	@Override
	protected boolean warmup(long flags) {
		return true;
	}

	@Override
	protected boolean newSession(CustomTabsSessionToken sessionToken) {
		session = sessionToken;
		return true;
	}

	/**
	 * mayLaunchUrl reports success but loads nothing ahead, unlike a browser, which may start
	 * connecting to the URL.
	 */
	@Override
	protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
		return true;
	}

	@Override
	protected Bundle extraCommand(String commandName, Bundle args) {
		return null;
	}

	@Override
	protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
		return false;
	}

	@Override
	protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
		return false;
	}

	@Override
	protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
		return RESULT_FAILURE_DISALLOWED;
	}

	@Override
	protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
		return false;
	}

	@Override
	protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
		return false;
	}
}
