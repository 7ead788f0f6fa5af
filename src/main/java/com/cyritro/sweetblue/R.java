package com.cyritro.sweetblue;

public final class R
{
	private R() {}

	public static final class string
	{
		public static final int sb_accept = 0x7f1001d0;
		public static final int sb_app_needs_permission = 0x7f1001d1;
		public static final int sb_deny = 0x7f1001d2;
		public static final int sb_denying_location_access = 0x7f1001d3;
		public static final int sb_location_permission_toast = 0x7f1001d4;
		public static final int sb_location_services_needs_enabling = 0x7f1001d5;
		public static final int sb_location_services_toast = 0x7f1001d6;
		public static final int sb_ok = 0x7f1001d7;
		public static final int sb_requires_location_permission = 0x7f1001d8;
		public static final int sb_requires_location_permission_and_services = 0x7f1001d9;
		public static final int sweetblue_version = 0x7f10023d;

		private string() {}
	}
}
