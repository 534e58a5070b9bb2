/*
 * Lists the shortcut actions offered in the pie menu, each constant pairing a label string
 * resource with an icon drawable. Each constant overrides getPieItem and builds a fresh PieItem
 * from its icon on every call, always passing 1 as the level. getLabel and toString share the
 * stored label id: getLabel resolves it through the caller's Context, and toString through the
 * context from AppContext. MenuActions.flattenMenuAction stores these constants by name(), so
 * renaming a constant changes the key it produces.
 */
package com.home.taskarou.menu.actions;

import android.content.Context;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;

/**
 * Holds the same constants as PieShortcutRoot, with the same labels and icons, except for MENU,
 * SCROLL and SOFTKEYS. The constant order fixes values() and ordinal().
 */
public enum PieShortcut implements MenuAction {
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
	HIDE(R.string.immersive_mode) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_crop_free_white_36dp, 1);
		}
	},
	PAUSE(R.string.pause_service) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx, R.drawable.ic_pause_white_36dp, 1);
		}
	},
	/**
	 * Built and shown like every other entry, with its own label and icon, rather than being left
	 * out of the list.
	 */
	NOACTION(R.string.no_action) {
		@Override
		public PieItem getPieItem(Context ctx) {
			return new PieItem(ctx,
					R.drawable.ic_remove_circle_outline_white_36dp, 1);
		}
	};

	/**
	 * String resource id of the label, fixed for each constant by its constructor argument.
	 */
	private int mLabel;

	private PieShortcut(int label) {
		mLabel = label;
	}

	/**
	 * Resolves through the given Context, so the text follows that context's resources and
	 * configuration.
	 */
	@Override
	public String getLabel(Context ctx) {
		return ctx.getString(mLabel);
	}

	/**
	 * Lets a constant be shown wherever toString is used without passing a Context. It requires
	 * AppContext.getAppContext() to return a usable context by the time it is called.
	 */
	@Override
	public String toString() {
		return AppContext.getAppContext().getString(mLabel);
	}
	
	/**
	 * Redeclared abstract so that every constant must supply its own icon; a constant without a
	 * body would not compile.
	 */
	@Override
    public abstract PieItem getPieItem(Context ctx);

}
