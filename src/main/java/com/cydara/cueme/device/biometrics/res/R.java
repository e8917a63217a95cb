package com.cydara.cueme.device.biometrics.res;

public class R {

	public static final class id {
		public static final int bottom = 2131165313;
		public static final int center = 2131165309;
		public static final int fingerprint_cancel = 2131165317;
		public static final int fingerprint_description = 2131165311;
		public static final int fingerprint_fallback = 2131165314;
		public static final int fingerprint_icon = 2131165308;
		public static final int fingerprint_status = 2131165318;
		public static final int fingerprint_title = 2131165310;
		public static final int layout_dialog = 2131165306;
		public static final int sensor = 2131165190;
		public static final int top = 2131165307;
	}

	public static final class string {
		
	}
}
