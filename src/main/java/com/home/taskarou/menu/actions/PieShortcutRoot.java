/*
 * Lists a second set of pie shortcut actions. It matches PieShortcut constant for constant, with
 * the same labels and icons, and adds MENU, SCROLL and SOFTKEYS. Each constant builds a new
 * PieItem from its icon on every getPieItem call, always passing 1 as the level. The label id
 * stored by the constructor serves both getLabel, through the caller's Context, and toString,
 * through AppContext. MenuActions.flattenMenuAction checks this enum first and keys it by name(),
 * so constant names must stay stable.
 */
package com.home.taskarou.menu.actions;

import android.content.Context;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;

/**
 * The order of constants sets values() and ordinal(). Inserting MENU after RECENT puts every later
 * constant at a different ordinal than its PieShortcut namesake.
 */
public enum PieShortcutRoot implements MenuAction {
	CAMERA(R.string.shutter_button) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_camera_alt_white_36dp, 1);
		}
	},
	HOME(R.string.home) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_home_white_36dp, 1);
		}
	},
	BACK(R.string.back) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx,
					R.drawable.ic_keyboard_backspace_white_36dp, 1);
		}
	},
	RECENT(R.string.recent_app) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx,
					R.drawable.assistant_menu_edit_icon_recent_app_list, 1);
		}
	},
	/**
	 * MENU has no counterpart in PieShortcut, so the key MENU can only come from this enum.
	 */
	MENU(R.string.menu_button_root_) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_menu_white_36dp, 1);
		}
	},
	SCREEN(R.string.screen_off) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_lock_white_36dp, 1);
		}
	},
	POWER(R.string.power_menu) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_settings_power_white_36dp, 1);
		}
	},
	SEARCH(R.string.search) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_search_white_36dp, 1);
		}
	},
	INPUT(R.string.input_method) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_keyboard_white_36dp, 1);
		}
	},
	ALTTAB(R.string.alt_tab) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_repeat_white_36dp, 1);
		}
	},
	KILL(R.string.kill_app) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_close_white_36dp, 1);
		}
	},
	STATUS(R.string.status_bar) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx,
					R.drawable.ic_format_list_bulleted_white_36dp, 1);
		}
	},
	CUSTOMTOGGLES(R.string.quick_toggles) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx,
					R.drawable.ic_settings_applications_white_36dp, 1);
		}
	},
	SCREENSHOT(R.string.screen_shot) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_photo_white_36dp, 1);
		}
	},
	VOLUME(R.string.volume) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_volume_up_white_36dp, 1);
		}
	},
	BRIGHTNESS(R.string.brightness) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_brightness_low_white_36dp, 1);
		}
	},
	MUSIC(R.string.music_control) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_play_circle_outline_white_36dp, 1);
		}
	},
	/**
	 * SCROLL pairs the scroll_to_top label with the download icon. Label and icon are chosen
	 * separately for each constant, so changing one does not affect the other.
	 */
	SCROLL(R.string.scroll_to_top) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_file_download_white_36dp, 1);
		}
	},
	HIDE(R.string.immersive_mode) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_crop_free_white_36dp, 1);
		}
	},
	/**
	 * SOFTKEYS pairs the disable_soft_keys label with the dnd_on icon, and it also exists only in
	 * this enum.
	 */
	SOFTKEYS(R.string.disable_soft_keys) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_dnd_on_white_36dp, 1);
		}
	},
	PAUSE(R.string.pause_service) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_pause_white_36dp, 1);
		}
	},
	/**
	 * Kept as a full entry with its own label and icon, like the others, so it is listed and drawn
	 * the same way.
	 */
	NOACTION(R.string.no_action) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx,
					R.drawable.ic_remove_circle_outline_white_36dp, 1);
		}
	};

	/**
	 * Label string resource id, fixed for each constant at construction.
	 */
	private int mLabel;

	private PieShortcutRoot(int label) {
		mLabel = label;
	}

	/**
	 * Resolved through the caller's Context, so the text follows that context's resources.
	 */
	@Override
	public String getLabel(Context ctx) {
		return ctx.getString(mLabel);
	}

	/**
	 * Uses the global context from AppContext, so it fails if that context is not yet available
	 * when a constant is printed or shown.
	 */
	@Override
	public String toString() {
		return AppContext.getAppContext().getString(mLabel);
	}
	
	/**
	 * Forces each constant to supply a body that builds its icon.
	 */
	@Override
    public abstract PieItem getPieItem(Context ctx);

}
