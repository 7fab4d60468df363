/*
 * Runs a four-page intro pager whose pages each inflate their own layout, and starts a service
 * through SupportServiceHelper when created. Each page selection goes through onPageChanged, which
 * redraws the four page indicators. Selecting page index 2 fills a container with randomly placed,
 * staggered bubble images, and any other page removes them. Page index 3 fades out the logo and
 * fades in a start button that opens MxLockMainTabActivity and finishes this activity. The
 * parentBubble field is both the bubble container and the flag that stops bubbles from being built
 * twice.
 */
package com.syvalin.mxlock;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralbetro.copier_lib.util.AnimationHelper;
import com.ralbetro.tialock.SupportServiceHelper;
import com.ralbetro.tialock.util.DisplayHelper;

public class TeemoIntroFragment extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teemo_intro_fragment_main);
        // FragmentPagerAdapter keeps its page fragments in the support fragment manager, so the
        // pager reuses them instead of asking getItem again.
        PagerAdapter mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
        ViewPager mPager = (ViewPager) super.findViewById(R.id.viewpager);

        mPager.setAdapter(mPagerAdapter);
        // Only onPageSelected does anything, so indicators and page effects change when a page is
        // selected, not while a swipe is in progress.
        mPager.setOnPageChangeListener(mOnPageChangeListener);

        SupportServiceHelper.StartService(this);
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            onPageChanged(arg0);
        }
    };
    /**
     * Indexed by page position, so it needs one id for each of the adapter's four pages;
     * onPageChanged reads pagenum_ids[currentpage] with no bounds check.
     */
    private int[] pagenum_ids = {R.id.intro_pagenum_0, R.id.intro_pagenum_1, R.id.intro_pagenum_2, R.id.intro_pagenum_3};

    /**
     * Stays null until page 3 is first shown; it holds the button of the page 3 view that the
     * setup last ran on.
     */
    Button nStartButton = null;

    private void onPageChanged(int currentpage) {

        // All indicators are reset first so the one highlighted next is the only selected image.
        for (int i = 0; i < pagenum_ids.length; i++) {
            ImageView imageView = (ImageView) findViewById(pagenum_ids[i]);
            imageView.setImageResource(R.drawable.tialock_lockscreen_btnpage);
        }

        ImageView selected = (ImageView) findViewById(pagenum_ids[currentpage]);
        selected.setImageResource(R.drawable.tialock_lockscreen_btnpage_f);
        // Leaving page 2 clears the bubbles, so coming back to it builds a fresh random set.
        if (currentpage == 2)
            showBubble();
        else
            clearBubble();
        // Runs once per page 3 view: returning to the same view does not restart the fade or add
        // another click listener, but a view the pager made again gets its button set up.
        if (currentpage == 3 && nStartButton != findViewById(R.id.intro_btn)) {
            ImageView logo = (ImageView) findViewById(R.id.intro_logo);
            nStartButton = (Button) findViewById(R.id.intro_btn);
            // Both animations start after a 500 ms offset; setFillAfter keeps the logo in the
            // animation's end state instead of snapping back when it ends.
            Animation out = AnimationHelper.outAlpha(160);
            out.setFillAfter(true);
            out.setStartOffset(500);
            logo.setAnimation(out);

            Animation in = AnimationHelper.inAlpha(320);
            nStartButton.setVisibility(View.VISIBLE);
            nStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starting from the application context, which is not an activity, requires
                    // FLAG_ACTIVITY_NEW_TASK; finish() then removes the intro so Back does not
                    // return to it.
                    Intent intent = new Intent(getApplicationContext(), MxLockMainTabActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                    finish();
                }
            });
            in.setStartOffset(500);
            nStartButton.setAnimation(in);

        }
    }

    public int[] bubbleResIds = {
            R.drawable.intro_bubble0,
            R.drawable.intro_bubble1,
            R.drawable.intro_bubble2,
            R.drawable.intro_bubble3,
            R.drawable.intro_bubble4,
            R.drawable.intro_bubble5
    };
    private RelativeLayout parentBubble = null;

    /**
     * Returns early while bubbles are shown, so reselecting page 2 before clearBubble runs does
     * not add another 15 images.
     */
    private void showBubble() {
        if (parentBubble != null)
            return;

        parentBubble = (RelativeLayout) findViewById(R.id.intro_bubble);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        // Height leaves out the status bar. The top margin falls in [height/20, height/20 +
        // height/2); with height 1000 that is 50 to 549, and the left margin is 0 to width-1.
        int height = metrics.heightPixels - DisplayHelper.getStatusBarHeight(this);
        int animOffset = 0;
        for (int i = 0; i < 15; i++) {

            ImageView imageview = new ImageView(this);
            // Math.random() is below 1, so the index is 0 to 5 and stays inside the six drawables.
            int resId = bubbleResIds[(int) (Math.random() * bubbleResIds.length)];
            imageview.setImageResource(resId);
            parentBubble.addView(imageview);

            // The params come from the RelativeLayout during addView, which is why they can be
            // cast and edited after the view is added.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageview.getLayoutParams();
            if (params != null) {
                int topMargin = (int) (Math.random() * (height / 2)) + (height / 20);
                int leftMargin = (int) (Math.random() * width);
                params.topMargin = topMargin;
                params.leftMargin = leftMargin;
                imageview.setLayoutParams(params);
                // Only on API levels above 10. Each bubble starts 200 ms after the previous one,
                // so the fifteenth starts at 2800 ms.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.intro_bubble);
                    animation.setStartOffset(animOffset);
                    animation.setFillAfter(true);
                    animOffset += 200;
                    imageview.startAnimation(animation);
                }
            }
        }

    }

    /**
     * Animations are cleared before the views are removed, and the field is set to null so the
     * next showBubble builds again.
     */
    private void clearBubble() {
        if (parentBubble == null)
            return;
        int len = parentBubble.getChildCount();
        for (int i = 0; i < len; i++) {
            View child = parentBubble.getChildAt(i);
            child.clearAnimation();
        }
        parentBubble.removeAllViews();
        parentBubble = null;

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Four layouts, so getCount returns 4, which matches the four indicator ids.
         */
        private int resIds[] = {
                R.layout.teemo_intro_fragment_page0,
                R.layout.teemo_intro_fragment_page1,
                R.layout.teemo_intro_fragment_page2,
                R.layout.teemo_intro_fragment_page3
        };

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // each page inflates its own layout resource
            return new IntroFragmentPage(resIds[position]);
        }

        @Override
        public int getCount() {
            return resIds.length;
        }


    }

    /**
     * Static with a public no-argument constructor so the framework can recreate it; the layout id
     * is kept in the arguments bundle and read back in onCreateView.
     */
    public static class IntroFragmentPage extends Fragment {
        private int res = 0;

        public IntroFragmentPage() {
        }

        public IntroFragmentPage(int id) {
            res = id;
            Bundle args = new Bundle();
            args.putInt("res", id);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // With no container there is no parent to inflate into, so no view is made.
            if (container == null)
                return null;
            LinearLayout layout = null;
            res = getArguments().getInt("res");
            // The root of each page layout must be a LinearLayout or the cast throws; attach is
            // false because the pager adds the view itself.
            layout = (LinearLayout) inflater.inflate(res, container, false);
            return layout;
        }
    }

}
