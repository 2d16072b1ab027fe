/*
 * Hosts the start screen. onCreate inflates the layout, wires the tile views to handleClick with
 * small integer ids, and registers the activity both in ActionQueue and in a static instance, so
 * other code can finish it through execute. A navigation drawer is set up only when the app config
 * asks for one and the storage hooks supply a list controller; otherwise mainFrame stays null,
 * which turns openDrawer and closeDrawer into no-ops. Drawer moves, the registration prompt and
 * the region download are posted to a Handler with short delays. The download and update callbacks
 * reload the adventure list, store its bounding box in preferences and zoom the map to it, and may
 * start a background service.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.UserAccount;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StartMenu;
import sollerix.lib.controls.VerticalTextView;
import sollerix.lib.download.BoundingBox;
import sollerix.lib.download.DataImporter;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.VersionChecker;
import sollerix.lib.hooks.ActivityHooks;
import sollerix.lib.hooks.HookConsumer;
import sollerix.lib.help.AppInfoLauncher;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureChooserDialog;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AppTagInfo;
import sollerix.lib.maps.data.adventures.NamedItemList;
import sollerix.lib.nav.DrawerToggleV4;
import sollerix.lib.nav.DrawerToggleV7;
import sollerix.lib.nav.NavDrawerListener;
import sollerix.lib.navigation.ActionQueue;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.LocaleDefaults;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class ActivityStart extends FragmentActivity
	implements ActionQueue.Action, AvailableUpdatesButton.UpdatesHost,
		StartMenu.OnStartMenuClickListener, DownloadDialog.DownloadListener {
	/**
	 * handleClick dispatches on these ids 1 to 5 and on the literal ids 1001, 1002, 1003 and 1005;
	 * any other id goes to the storage hooks' onTabSelected, so a new id must not reuse any of
	 * these values.
	 */
	private final int SPONSOR = 1, FAVORITES = 2, DATA = 3, NEAR_ME = 4, REGION = 5;
	private DrawerLayout drawerLayout;
	private RelativeLayout mainFrame;
	/**
	 * Set only by the drawer toggle callback; onBackPressed reads it to choose between closing the
	 * drawer and finishing the activity.
	 */
	private boolean drawerOpen;
	/**
	 * Handed to wrapAdventures as the filter each time the tag selector opens.
	 */
	private NamedItemList adventureFilter;
	/**
	 * handler and pendingRunnable are cleared together by cancelPendingRunnable, which runs before
	 * every click dispatch.
	 */
	private Handler handler;
	private Runnable pendingRunnable;
	/**
	 * Set in onCreate and reset to null in execute and onBackPressed, so getInstance returns null
	 * once the screen has been closed by either path.
	 */
	@SuppressLint("StaticFieldLeak")
	private static ActivityStart instance;

	/**
	 * The theme is applied in the constructor, so it is in place before onCreate calls
	 * setContentView.
	 */
	public ActivityStart() {
		LocaleDefaults.applyTheme(this);
	}

	/**
	 * mainFrame is non-null only after setupNavMenu succeeded, so without a drawer this does
	 * nothing.
	 */
	private void closeDrawer() {
		if (mainFrame == null) {
			return;
		}
		drawerLayout.closeDrawer(mainFrame);
	}

	/**
	 * A non-empty short application text wins. An empty one falls back to a string resource chosen
	 * by provider: Api gets app_name, every other provider gets app_name_start. The label may be
	 * missing from the inflated layout, hence the null check.
	 */
	private void updateAppName() {
		String appName = Shared.AppConfig.getApplicationTextShort();
		if (appName.length() == 0) {
			appName = super.getString(Shared.AppConfig.getProvider() == Shared.ProviderType.Api ? R.string.app_name : R.string.app_name_start);
		}
		VerticalTextView lblAppName = (VerticalTextView) super.findViewById(R.id.lblAppName);
		if (lblAppName == null) {
			return;
		}
		lblAppName.setText(appName);
	}

	/**
	 * Folds every adventure into a bounding box that starts as null. An empty list leaves the box
	 * null, so nothing is stored or zoomed. Otherwise the box becomes the adventure boundary, the
	 * saved map position is reset, and then the map is zoomed to the box.
	 */
	private void loadAdventures() {
		// The list and its extent are built on a worker thread, so ActivityMap.zoomToBounds is called
		// from that thread too.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdventureList list = new AdventureList();
				BoundingBox extent = null;
				for (Adventure adventure : list) {
					extent = BoundingBox.extendWithAdventure(extent, adventure);
				}
				if (extent == null) {
					return;
				}
				Preferences.getInstance().setAdventureBoundary(extent);
				Preferences.resetMapPosition();
				ActivityMap.zoomToBounds(extent);
			}
		}).start();
	}

	public static ActivityStart getInstance() {
		return instance;
	}

	/**
	 * Marks the intent with start_from_start=true; openMap, openPois and openAdventures use the
	 * plain createIntent and do not get this flag.
	 */
	private Intent createStartIntent(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("start_from_start", true);
		return intent;
	}

	/**
	 * The config is applied first so that updateAppName reads the new short text; the list reload
	 * and the updates refresh then follow.
	 */
	private void applyAdventure(AppTagInfo info) {
		Shared.AppConfig.applyAppTagInfo(info);
		updateAppName();
		loadAdventures();
		refreshUpdates();
	}

	private void openUrl(String tag) {
		Intent intent = AppBase.getInstance().getServices().createIntent(this, tag);
		super.startActivity(intent);
	}

	private void setDrawerOpen(boolean drawerOpen) {
		this.drawerOpen = drawerOpen;
	}

	private Intent createIntent(Class<?> cls) {
		return new Intent(this, cls);
	}

	private void openHelp() {
		AppInfoLauncher.openAppInfo(this);
	}

	/**
	 * A drawer close is posted 150 ms ahead and pending work is cancelled before dispatch. For
	 * REGION, openDrawerDelayed then posts an open with the same 150 ms delay, queued after the
	 * close, so the drawer ends up open.
	 */
	private void handleClick(int itemId) {
		closeDrawerDelayed();
		cancelPendingRunnable();
		if (itemId == SPONSOR) {
			openSponsor();
		} else if (itemId == FAVORITES) {
			openFavorites();
		} else if (itemId == DATA) {
			openData();
		} else if (itemId == NEAR_ME) {
			openNearMe();
		} else if (itemId == 1001) {
			openSettings();
		} else if (itemId == 1002) {
			openHelp();
		} else if (itemId == 1003) {
			openStore();
		} else if (itemId == 1005) {
			showTagSelector();
		} else if (itemId == REGION) {
			openDrawerDelayed();
		} else {
			AppBase.getInstance().getStorage().onTabSelected(this, itemId);
		}
	}

	/**
	 * The message is padded with a blank line above and below it, and the OK button has a null
	 * listener, so it only dismisses the dialog.
	 */
	private void showMessage(String msg) {
		View v = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
		new AlertDialog.Builder(this)
				.setMessage("\n" + msg + "\n")
				.setPositiveButton(R.string.label_ok, null)
				.setCustomTitle(v)
				.show();
	}

	private void openFavorites() {
		Intent intent = createStartIntent(ActivityFavorites.class);
		super.startActivity(intent);
	}

	private void openData() {
		Intent intent = createStartIntent(ActivityData.class);
		super.startActivity(intent);
	}

	/**
	 * Reuses the favorites screen and adds is_near=true.
	 */
	private void openNearMe() {
		Intent intent = createStartIntent(ActivityFavorites.class);
		intent.putExtra("is_near", true);
		super.startActivity(intent);
	}

	private void openSettings() {
		super.startActivity(createStartIntent(ActivityPreference.class));
	}

	private void openSponsor() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(super.getString(R.string.http_sponsor)));
		super.startActivity(intent);
	}

	private void openAppInfo() {
		openUrl(Shared.AppConfig.getApplicationTag());
	}

	private void openMap() {
		super.startActivity(createIntent(ActivityMap.class));
	}

	/**
	 * The Sites app type opens ActivitySites; every other type opens ActivityPois.
	 */
	private void openPois() {
		Intent intent = createIntent(Shared.AppConfig.getAppType() == Shared.AppType.Sites ? ActivitySites.class : ActivityPois.class);
		super.startActivity(intent);
	}

	private void openAdventures() {
		Intent intent = createIntent(ActivityAdventures.class);
		super.startActivity(intent);
	}

	/**
	 * Returns silently when network use is not allowed. If the adventures path already exists it
	 * is deleted so the download starts fresh; otherwise its parent directories are created.
	 * Orientation is locked here and unlocked again in onDownloadComplete, onDownloadError or
	 * disablePermanentMenuKey.
	 */
	private void startAdventureDownload() {
		if (!Preferences.getInstance().canUseNetwork()) {
			return;
		}
		File file = StorageDirs.getDirectory("adventures");
		if (file.exists()) {
			file.delete();
		} else if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		DownloadType downloadType = new DownloadType(DownloadType.Type.Adventures, super.getString(R.string.label_downloading_adventures), file.getAbsolutePath(), 0, LocaleDefaults.getDefaultLocale().getLanguage());
		Shared.lockOrientation(this);
		DownloadDialog dlg = new DownloadDialog();
		dlg.setDownloadType(downloadType);
		dlg.show(super.getSupportFragmentManager(), "DownloadAdventures");
	}

	private void openStore() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
		startActivity(i);
	}

	/**
	 * Does nothing unless both the handler and the runnable are set; afterwards both are null, so
	 * a second call is harmless.
	 */
	private void cancelPendingRunnable() {
		if (handler == null || pendingRunnable == null) {
			return;
		}
		handler.removeCallbacks(pendingRunnable);
		handler = null;
		pendingRunnable = null;
	}

	/**
	 * Called from onCreate when the stored account is not valid; the dialog appears 400 ms later.
	 */
	private void scheduleRegister() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showRegisterDialog();
			}
		}, 400);
	}

	/**
	 * A successful registration re-checks the updates button, because registration may change
	 * which updates are available.
	 */
	private void showRegisterDialog() {
		RegisterDialog dialog = new RegisterDialog();
		dialog.setInfoResId(R.string.label_register_desc);
		dialog.setListener(new RegisterDialog.RegisterListener() {
			@Override
			public void onRegistrationSucceeded() {
				refreshUpdates();
			}
		});
		dialog.show(super.getFragmentManager(), "Register");
	}

	/**
	 * Does nothing when the layout has no updates button.
	 */
	private void refreshUpdates() {
		AvailableUpdatesButton imgUpdates = (AvailableUpdatesButton) super.findViewById(R.id.imgAvailableUpdates);
		if (imgUpdates == null) {
			return;
		}
		imgUpdates.refresh();
	}

	/**
	 * The drawer is locked closed when the config disables the start navigation menu; in that case
	 * setupNavMenu is not even called because of short-circuit evaluation. It is also locked
	 * closed when setupNavMenu finds no list controller. SDK levels above 20 get the V7 toggle and
	 * lower levels get the V4 toggle; both are cast to DrawerLayout.DrawerListener. Only while the
	 * startup store-menu preference is false is that preference set to true and the drawer opened,
	 * after 500 ms plus the further 150 ms of openDrawerDelayed.
	 */
	private void setupDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (!Shared.AppConfig.isStartNavigationMenu() || !setupNavMenu()) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			return;
		}
		drawerLayout.setScrimColor(ColorUtils.getColor(this, R.color.nav_dim));
		NavDrawerListener listener;
		if (Build.VERSION.SDK_INT > 20) {
			listener = new DrawerToggleV7(this, drawerLayout);
		} else {
			listener = new DrawerToggleV4(this, drawerLayout);
		}
		listener.setCallback(new NavDrawerListener.Callback() {
			@Override
			public void onDrawerVisibilityChanged(int newState, boolean validStateChange) {
			}

			@Override
			public void onDrawerToggled(int newState, boolean isOpen) {
				setDrawerOpen(isOpen);
			}
		});
		drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) listener);
		if (Preferences.getInstance().isShowStartUpStoreMenu()) {
			return;
		}
		Preferences.getInstance().setShowStartUpStoreMenu(true);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openDrawerDelayed();
					}
				});
			}
		}, 500);
	}

	/**
	 * The chosen tag goes through applyAdventure, which updates the config, the name label, the
	 * adventure list and the updates button.
	 */
	private void showTagSelector() {
		AdventureChooserDialog dlg = new AdventureChooserDialog();
		dlg.setGroupsAndListener(AppBase.getInstance().getStorage().wrapAdventures(this, adventureFilter), new AdventureChooserDialog.SelectionListener() {
			@Override
			public void onItemSelected(AppTagInfo info) {
				applyAdventure(info);
			}
		});
		dlg.show(getFragmentManager(), "SelectTag");
	}

	/**
	 * Returns false when the hooks provide no controller, leaving mainFrame null. The controller
	 * receives an empty anonymous HookToken. Only a successful setup binds mainFrame and the close
	 * button, which schedules a delayed close.
	 */
	private boolean setupNavMenu() {
		ListView list = (ListView) findViewById(R.id.list_slidermenu);
		ActivityHooks provider = AppBase.getInstance().getStorage();
		HookConsumer consumer = provider.createListController(this, list);
		if (consumer == null) {
			return false;
		}
		HookConsumer.HookToken hooks = new HookConsumer.HookToken() {
		};
		consumer.setHooks(hooks);
		mainFrame = (RelativeLayout) findViewById(R.id.main_frame);
		View imgClose = findViewById(R.id.imgNavClose);
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawerDelayed();
			}
		});
		return true;
	}

	/**
	 * The new Handler posts to the calling thread's looper; runOnUiThread then makes sure the
	 * drawer call runs on the UI thread.
	 */
	private void openDrawerDelayed() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openDrawer();
					}
				});
			}
		}, 150);
	}

	private void openDrawer() {
		if (mainFrame == null) {
			return;
		}
		drawerLayout.openDrawer(mainFrame);
	}

	private void closeDrawerDelayed() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeDrawer();
					}
				});
			}
		}, 150);
	}

	@Override
	public FragmentActivity getHostActivity() {
		return this;
	}

	@Override
	public boolean isReady() {
		return AppBase.isResumed();
	}

	@Override
	public void onItemClick(int itemId) {
		cancelPendingRunnable();
		if (itemId == R.id.action_adventures) {
			openAdventures();
		} else if (itemId == R.id.action_pois) {
			openPois();
		} else if (itemId == R.id.action_maps) {
			openMap();
		} else if (itemId == R.id.action_app_info) {
			openAppInfo();
		}
	}

	@Override
	public void execute() {
		instance = null;
		super.finish();
		ActionQueue.remove(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 10001) {
			String regionString = data.getStringExtra("args_region");
			if (regionString != null && regionString.length() > 0) {
				Handler handler = new Handler();
				handler.postDelayed(downloadRunnable, 500);
			}
		}
	}

	/**
	 * A single field instance, so every region result posts the same runnable.
	 */
	private final Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startAdventureDownload();
				}
			});
		}
	};

	@Override
	public void onBackPressed() {
		if (drawerOpen) {
			closeDrawerDelayed();
		} else {
			instance = null;
			super.finish();
			ActionQueue.remove(this);
			AppBase.getInstance().clearPreferencesLater();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ActivityMap.resetAppClosing();
		ActivityMap.refreshAfterDataChange();
		try {
			ActionBar ab = super.getActionBar();
			ab.hide();
		} catch (Exception ex) {
			// nop
		}
		super.setContentView(R.layout.activity_start);
		setupDrawer();
		ViewStub stub = (ViewStub) super.findViewById(R.id.viewStubStart);
		stub.inflate();
		boolean hide = Shared.AppConfig.getAppType() == Shared.AppType.TopoNavigator;
		View lblAppName = super.findViewById(R.id.lblAppName);
		if (lblAppName != null) {
			AppBase.getInstance().onViewAttached((VerticalTextView) lblAppName);
		}
		View v = super.findViewById(R.id.imgSponsor);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClick(SPONSOR);
				}
			});
		}
		v = super.findViewById(R.id.imgFavorites);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClick(FAVORITES);
				}
			});
		}
		v = super.findViewById(R.id.imgData);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClick(DATA);
				}
			});
		}
		v = super.findViewById(R.id.imgNearMe);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClick(NEAR_ME);
				}
			});
		}
		v = super.findViewById(R.id.imgSettings);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(1001);
			}
		});
		v = super.findViewById(R.id.imgAppInfo);
		if (v != null) {
			if (hide) {
				v.setVisibility(View.GONE);
			} else {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleClick(1002);
					}
				});
			}
		}
		v = super.findViewById(R.id.imgRegion);
		if (v != null) {
			if (hide) {
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleClick(REGION);
					}
				});
			} else {
				v.setVisibility(View.GONE);
			}
		}
		TextView marqueeSponsor = (TextView) super.findViewById(R.id.marqueeSponsor);
		if (marqueeSponsor != null) {
			marqueeSponsor.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			marqueeSponsor.setSelected(true);
			marqueeSponsor.setSingleLine(true);
			marqueeSponsor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleClick(SPONSOR);
				}
			});
		}
		StartMenu startMenu = (StartMenu) super.findViewById(R.id.startMenu);
		if (startMenu != null) {
			startMenu.setOnStartMenuOnClickListener(this);
		}
		updateAppName();
		final UserAccount ua = UserAccount.load();
		if (!ua.isValid()) {
			scheduleRegister();
		}
		ActionQueue.push(this);
		final ActivityHooks hooks = AppBase.getInstance().getStorage();
		hooks.onActivityCreated(this);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hooks.onActivityReady(ActivityStart.this);
			}
		}, 500);
	}

	@Override
	public void onUpdate(VersionChecker checker) {
		VersionChecker.UpdateFlags updates = checker.getFlags();
		if (!updates.hasAnyUpdate()) {
			return;
		}
		if (updates.hasNonDataUpdate()) {
			startAdventureDownload();
		} else if (updates.getDataUpdate()) {
			Intent dataIntent = AppBase.getInstance().newTileDownloadIntent();
			AppBase.toggleService(dataIntent, true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppBase.setCurrentActivity((Activity) null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppBase.setActivityType(Shared.AppActivityType.Start);
		ActionQueue.dropOldest();
		AppBase.setCurrentActivity(this);
	}

	@Override
	public void onDownloadComplete(DownloadType downloadType) {
		Shared.unlockOrientation(this);
		loadAdventures();
		Intent intent;
		if (downloadType.complete) {
			File file = new File(downloadType.sortKey);
			if (!file.exists()) {
				return;
			}
			if (downloadType.type != DownloadType.Type.Adventures) {
				return;
			}
			if (DataImporter.importFile(file) == null) {
				return;
			}
			intent = AppBase.getInstance().createMapIntent(downloadType.pending);
		} else if (AppBase.getInstance().getLoader().size() > 0) {
			intent = AppBase.getInstance().createMapIntent(downloadType.pending);
			intent.putExtra("photos", true);
		} else if (downloadType.pending) {
			intent = AppBase.getInstance().newTileDownloadIntent();
		} else {
			return;
		}
		AppBase.toggleService(intent, true);
	}

	@Override
	public void onDownloadError(String msg) {
		Shared.unlockOrientation(this);
		showMessage(msg);
	}

	@Override
	public void disablePermanentMenuKey() {
		Shared.unlockOrientation(this);
	}

	@Override
	public boolean isPersistent() {
		return true;
	}
}
