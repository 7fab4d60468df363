package com.syvalin.mxlock;

import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralbetro.tialock.MoveMarketDialog;
import com.ralbetro.tialock.SupportServiceHelper;
import com.ralbetro.tialock.TiaLockMainEventListener;
import com.ralbetro.tialock.TiaLockMainTap;
import com.ralbetro.tialock.util.AppliftHelperData;
import com.ralbetro.tialock.util.DisplayHelper;
import com.zalvedor.costperlib.base.McoreCP;

import java.util.ArrayList;

/**
 * The main screen. The "my theme", "theme setting" and "lock setting" screens run as embedded
 * child activities above the TiaLockMainTap bar, over a background this screen owns; the "help"
 * tab opens the intro pages. Only one instance lives at a time (getTabActivity).
 */
public class MxLockMainTabActivity extends ActivityGroup {
	/**
	 * Other screens send these actions to open this screen on a given tab; see getTabForAction.
	 */
	public static final String ACTION_THEME_CHANGE = "android.intent.action.THEME_CHANGE";
	public static final String ACTION_THEME_SETTING = "android.intent.action.THEME_SETTING";

	private static final int TAB_MYTHEME = 0;
	private static final int TAB_THEMESETTING = 1;
	/**
	 * The positions match the TiaLockMainTap bar. Position 2 is lock setting, and position 3,
	 * help, has no child activity.
	 */
	private static final int TAB_HELP = 3;
	// Tabs 0 to 2 are child activities, kept by the LocalActivityManager under these ids.
	private static final String[] TAB_IDS = { "mytheme", "themesetting", "locksetting" };
	/**
	 * This array is in the same order as TAB_IDS, so the index is the tab number.
	 */
	private static final Class<?>[] TAB_CLASSES = { ThemeGridList.class, MxThemeSettings.class, MxLockSetting.class };

	/**
	 * The field is static so children can reach the single live instance. It holds the activity
	 * only until onDestroy.
	 */
	private static MxLockMainTabActivity mTabActivity = null;

	private ImageView mBackgroundView;
	private FrameLayout mContentView;
	private TiaLockMainTap mTap;
	private int mCurrentTab = TAB_MYTHEME;
	/**
	 * The Handler is created on the main thread, so resetTab's runnable runs there.
	 */
	private final Handler mHandler = new Handler();

	private final ArrayList<TiaLockMainEventListener> mEventListeners = new ArrayList<TiaLockMainEventListener>();
	private AppliftHelperData mAppliftHelperData = null;
	private SupportServiceHelper mSupportServiceHelper = null;

	private McoreCP mMcoreCP = null;
	private ImageView mEcoreCPImageView = null;

	public static MxLockMainTabActivity getTabActivity() {
		return mTabActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any child exists, because the children reach this screen through
		// getTabActivity() from their own onCreate and onResume.
		mTabActivity = this;

		setContentView(R.layout.main_tab);
		mBackgroundView = (ImageView) findViewById(R.id.main_tab_background);
		mContentView = (FrameLayout) findViewById(R.id.main_tab_content);
		mTap = (TiaLockMainTap) findViewById(R.id.main_tab_tap);
		mTap.setOnClickTapListener(mOnClickTapListener);

		updateBackground();

		mSupportServiceHelper = new SupportServiceHelper(this, mCallBackListener, SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO);

		// THEME_SETTING opens the theme setting tab; every other start opens my theme.
		showTab(getTabForAction(getIntent(), TAB_MYTHEME));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this intent instead of the first one.
		setIntent(intent);
		// A start without one of the two actions (the intro's start button, the notification)
		// keeps the tab that was open.
		showTab(getTabForAction(intent, mCurrentTab));
	}

	@Override
	protected void onDestroy() {
		// A posted reset is dropped so that it cannot rebuild tabs while the screen goes away.
		mHandler.removeCallbacks(mResetTabRunnable);
		if (mSupportServiceHelper != null) {
			mSupportServiceHelper.finish();
			mSupportServiceHelper = null;
		}
		// The children are destroyed in super.onDestroy, and they still call getTabActivity()
		// there, so the instance is cleared only afterwards.
		super.onDestroy();
		// The field is cleared only if it still points here, because a newer instance may already
		// have set itself.
		if (mTabActivity == this) {
			mTabActivity = null;
		}
	}

	private int getTabForAction(Intent intent, int defaultTab) {
		// A null intent or a null action falls through to defaultTab.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_THEME_CHANGE.equals(action)) {
			return TAB_MYTHEME;
		} else if (ACTION_THEME_SETTING.equals(action)) {
			return TAB_THEMESETTING;
		}
		return defaultTab;
	}

	private TiaLockMainTap.OnClickTapListener mOnClickTapListener = new TiaLockMainTap.OnClickTapListener() {
		@Override
		public void onClickTap(int position) {
			if (position == TAB_HELP) {
				// The intro runs as its own screen; its start button brings this one back. The bar
				// has already moved its focus to help, so it is moved back to the open tab.
				startActivity(new Intent(MxLockMainTabActivity.this, TeemoIntroFragment.class));
				mTap.setCurrentTapFocus(mCurrentTab);
			} else {
				showTab(position);
			}
		}
	};

	/**
	 * Starts (or brings back) the tab's child activity and shows its window in the content area.
	 */
	private void showTab(int index) {
		// Help (3) and any out-of-range index are ignored here; help goes through the tap
		// listener.
		if (index < 0 || index >= TAB_IDS.length) {
			return;
		}
		mCurrentTab = index;
		mTap.setCurrentTapFocus(index);

		Intent intent = new Intent(this, TAB_CLASSES[index]);
		Window window = getLocalActivityManager().startActivity(TAB_IDS[index], intent);

		// The area is cleared first, so only the chosen tab shows, and it stays empty if no window
		// comes back.
		mContentView.removeAllViews();
		if (window != null) {
			// The child's own window background is cleared so its lists lie over this screen's
			// background.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			View decor = window.getDecorView();
			// A view can have only one parent, so the decor is detached from wherever it still
			// hangs before it is added here.
			if (decor.getParent() != null) {
				((ViewGroup) decor.getParent()).removeView(decor);
			}
			// The decor takes focus only when none of its descendants wants it, so keys reach the
			// child's own views first.
			decor.setVisibility(View.VISIBLE);
			decor.setFocusableInTouchMode(true);
			((ViewGroup) decor).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			mContentView.addView(decor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			decor.requestFocus();
		}
	}

	/**
	 * Rebuilds the tab contents after a theme or theme package changed. It runs on the next turn
	 * of the main loop, because a child (the theme list) calls it in the middle of its own work.
	 */
	public void resetTab() {
		// Removing before posting means that several calls within one turn cause a single rebuild.
		mHandler.removeCallbacks(mResetTabRunnable);
		mHandler.post(mResetTabRunnable);
	}

	private Runnable mResetTabRunnable = new Runnable() {
		@Override
		public void run() {
			// A reset that was posted just before finish must not start children on a finishing
			// screen.
			if (isFinishing()) {
				return;
			}
			mContentView.removeAllViews();
			for (String id : TAB_IDS) {
				// Passing true also finishes each child, so showTab then starts a fresh one that
				// reads the current theme.
				getLocalActivityManager().destroyActivity(id, true);
			}
			showTab(mCurrentTab);
		}
	};

	public void updateBackground() {
		mBackgroundView.setImageBitmap(DisplayHelper.getBackgroundImage(this));
	}

	// ---------------------------------------------------------------------
	// Applift data from the support service, handed to the listeners
	public void addEventListener(TiaLockMainEventListener listener) {
		// Null and duplicates are ignored, so a child that adds itself on every resume is held
		// only once.
		if (listener == null || mEventListeners.contains(listener)) {
			return;
		}
		mEventListeners.add(listener);
		// The service sends its data once, when this screen registers; a listener added later
		// (the children add theirs on resume) gets the last data right away.
		if (mAppliftHelperData != null) {
			// The listener is called at once, on the caller's thread, before this method returns.
			listener.onAppLiftUpdate(mAppliftHelperData);
		}
	}

	public void removeEventListener(TiaLockMainEventListener listener) {
		mEventListeners.remove(listener);
	}

	public boolean hasEventListener(TiaLockMainEventListener listener) {
		return mEventListeners.contains(listener);
	}

	private SupportServiceHelper.CallBackListener mCallBackListener = new SupportServiceHelper.CallBackListener() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onError() {
		}

		@Override
		public void onSusscesBoundService(boolean result) {
		}

		@Override
		public void onResult(Message msg) {
			// Other request types are ignored.
			if (msg.what == SupportServiceHelper.FLAG_REQUEST_APPLIFT_INFO) {
				// The data is kept for listeners that register later.
				mAppliftHelperData = new AppliftHelperData(msg.getData());
				// A copy is walked, since a listener may remove itself while it is called.
				for (TiaLockMainEventListener listener : new ArrayList<TiaLockMainEventListener>(mEventListeners)) {
					listener.onAppLiftUpdate(mAppliftHelperData);
				}
			}
		}
	};

	public void onClickAppliftItem(String clickUrl) {
		new MoveMarketDialog(this, clickUrl).show();
	}

	// ---------------------------------------------------------------------
	// The media core (costperlib) rolling ad shown in the theme list's first ad slot
	public void startEcoreCP() {
		// The module is made on first use, which only the Korean-locale ad slot asks for.
		if (mMcoreCP == null) {
			mMcoreCP = new McoreCP(this);
			mMcoreCP.createModule(getPackageName(), 1, new String[] { "pic3" });
		}
		// Rolling is stopped before the view is set and started again, so every call restarts from
		// a stopped state.
		mMcoreCP.stopRollingCPC();
		mMcoreCP.setView(getEcoreCPImageView());
		mMcoreCP.startRollingCPC_3_4();
	}

	public void stoptEcoreCP() {
		if (mMcoreCP != null) {
			mMcoreCP.stopRollingCPC();
		}
	}

	public void destroyEcoreCPImageView() {
		// Rolling stops first, so nothing is drawn into a view that is being removed.
		stoptEcoreCP();
		if (mEcoreCPImageView != null) {
			if (mEcoreCPImageView.getParent() != null) {
				((ViewGroup) mEcoreCPImageView.getParent()).removeView(mEcoreCPImageView);
			}
			// The field is cleared so the next getEcoreCPImageView makes a new view with no
			// parent.
			mEcoreCPImageView = null;
		}
	}

	public View getEcoreCPImageView() {
		if (mEcoreCPImageView == null) {
			// The view is made lazily and kept, so the ad slot gets the same view each time until
			// it is destroyed.
			mEcoreCPImageView = new ImageView(this);
		}
		return mEcoreCPImageView;
	}
}
