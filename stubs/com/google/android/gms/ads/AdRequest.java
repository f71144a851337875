/*
 * Stand-in for Google's ad request, whose ad service is not served here: it is built as the app
 * builds it and carries nothing. Only the members that WPMConfiguredNetwork calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {

		/**
		 * Ignores the id in this stub; the real builder records it as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
