package androidx.browser.customtabs;

import android.content.Intent;

/**
 * The custom tab intent the launch-app component opens: built by the served
 * {@link CustomTabsIntent.Builder}, tied to the warmed-up session of CuemeCustomTabManager when
 * there is one, so the caller can still set the package and data of {@link #intent} itself.
 */
public final class CuemeCustomTabsIntent {

	public final Intent intent;

	/**
	 * Package-private, so only the Builder below creates one.
	 */
	CuemeCustomTabsIntent(Intent intent) {
		this.intent = intent;
	}

	public static final class Builder {

		private final CustomTabsIntent.Builder mBuilder_;

		/** A null session (service not connected yet) builds a plain custom tab intent. */
		public Builder(CustomTabsSession session) {
			mBuilder_ = (session != null) ? new CustomTabsIntent.Builder(session) : new CustomTabsIntent.Builder();
		}

		public Builder setShowTitle(boolean showTitle) {
			mBuilder_.setShowTitle(showTitle);
			return this;
		}

		public Builder setToolbarColor(int color) {
			mBuilder_.setToolbarColor(color);
			return this;
		}

		public CuemeCustomTabsIntent build() {
			// Only the built intent is kept. The caller sets its package and data before starting
			// it.
			return new CuemeCustomTabsIntent(mBuilder_.build().intent);
		}
	}
}
