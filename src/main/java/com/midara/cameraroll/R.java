package com.midara.cameraroll;

/**
 * Wrapper class for resource IDs.
 */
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

		public static final int circleBottomOffset = 2130903172, circleTopOffset = 2130903174;

	}

	public static final class color
	{
		private color()
		{
		}

		public static final int cropBackground = 2131034239;

	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static final int ico_back = 2131165480,
				ico_change_camer = 2131165481,
				ico_flash_auto = 2131165482,
				ico_flash_off = 2131165483,
				ico_flash_on = 2131165484,
				ico_ok = 2131165485,
				ico_take_photo = 2131165486;

	}

	public static final class id
	{
		private id()
		{
		}

		public static final int accept_button = 2131230726,
				adjust_label = 2131230799,
				back_button = 2131230833,
				change_camera_button = 2131230875,
				container = 2131231006,
				crop_overlay = 2131231013,
				flash_auto_button = 2131231066,
				flash_off_button = 2131231067,
				flash_on_button = 2131231068,
				image_scroll = 2131231169,
				image_view = 2131231170,
				image_view_container = 2131231171,
				take_photo_button = 2131231418;

	}

	public static final class layout
	{
		private layout()
		{
		}

		public static final int activity_avatar_image_picker = 2131427356,
				fragment_avatar_image_crop = 2131427415,
				fragment_camera_controller = 2131427416;

	}

	public static final class styleable
	{
		private styleable()
		{
		}

		public static final int CropOverlay_circleBottomOffset = 0, CropOverlay_circleTopOffset = 1;

		public static final int[] CropOverlay = { 2130903172, 2130903174 };

	}

	public static final class xml
	{
		private xml()
		{
		}

		public static final int file_paths = 2131951618;

	}

}
