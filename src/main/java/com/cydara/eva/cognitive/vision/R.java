package com.cydara.eva.cognitive.vision;

public final class R
{
	private R()
	{
	}

	public static final class attr
	{
		private attr()
		{
		}

		public static final int camera_id = 0x7f03005d;

		public static final int show_fps = 0x7f030191;
	}

	public static final class id
	{
		private id()
		{
		}

		public static final int any = 0x7f08001f;

		public static final int back = 0x7f080022;

		public static final int front = 0x7f080050;
	}

	public static final class string
	{
		private string()
		{
		}

		public static final int app_name = 0x7f0c0027;
	}

	public static final class styleable
	{
		private styleable()
		{
		}

		public static final int[] CameraBridgeViewBase =
			{
				0x7f03005d, 0x7f030191
			};

		public static final int CameraBridgeViewBase_camera_id = 0;

		public static final int CameraBridgeViewBase_show_fps = 1;
	}
}
