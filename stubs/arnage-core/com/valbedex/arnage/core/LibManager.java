// Stand-in for the arnage ad core: the ad service's code that com.valbedex.arnage.LibManager loads
// at run time (the asset stickyads-arnage.apk, a downloaded copy, or the update server). Built from
// stubs/arnage-core with the project's own com.valbedex.arnage.common into a jar at build time. It
// serves no campaign: its views answer as a core with no ad would (ready, complete, and an error
// for a call that needs an ad).
package com.valbedex.arnage.core;

import android.app.Activity;
import android.os.Bundle;

import com.valbedex.arnage.common.ObservableAction;
import com.valbedex.arnage.common.library.ICoreManager;
import com.valbedex.arnage.common.library.Manager;
import com.valbedex.arnage.common.library.ServerLibrary;

import java.net.HttpURLConnection;

/**
 * The core's manager: its version, its init with the host's activity and parameters, the update
 * (a newer core from the server into the downloaded file the host installs at its next load) and
 * dispose.
 */
public class LibManager extends Manager implements ICoreManager {

	public static final String VERSION = "2.0";

	public String getVersion() {
		return VERSION;
	}

	public void init(Activity activity, Bundle parameters) {
		setActivity(activity);
		setParameters(parameters);
	}

	public void updateProxy(Bundle parameters, Object listener) {
		update(parameters, HostProxy.wrap(listener, Manager.Listener.class));
	}

	/**
	 * Asks the server for the core with the host's parameters: 304 is up to date, 200 is saved as
	 * the downloaded library, anything else an error.
	 */
	public void update(final Bundle parameters, Manager.Listener listener) {
		Thread thread = new Thread(new ObservableAction(listener, mParameters.getInt("loadingTimeout", 15 * 1000)) {
			@Override
			public void execute() throws Exception {
				ServerLibrary server = getServerLibrary(parameters, null);
				try {
					int code = server.getResponseCode();
					if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
						return;
					if (server.getVersion() == null)
						throw new Exception("Update failed (" + code + ")");
					getDownloadedLibrary().replaceBy(server);
				} finally {
					server.disconnect();
				}
			}
		});
		thread.setName("sticky-arnage-update");
		thread.setDaemon(true);
		thread.start();
	}

	public void dispose(Activity activity) {
		CoreView.dispose(activity);
	}
}
