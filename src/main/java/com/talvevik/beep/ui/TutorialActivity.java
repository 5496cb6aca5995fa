/*
 * Runs a four-page intro in a ViewPager with a dot indicator, and a button that opens the login
 * screen and finishes. Each page is a BaseTutorialFragment whose start() plays Rebound spring
 * animations on images it hid at view creation. Selecting a page calls start() on the fragment the
 * pager holds at that position.
 */
package com.talvevik.beep.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvevik.beep.R;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.rd.PageIndicatorView;
import com.rd.animation.type.AnimationType;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    private ViewPager pager;

    /**
     * Html.fromHtml turns the string's tags into styled text.
     */
    public static CharSequence getFixedText(String html) {
        return Html.fromHtml(html);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        pager = findViewById(R.id.pager);
        adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        PageIndicatorView indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setUnselectedColor(0xFFD8D8D8);
        indicator.setSelectedColor(0xFF9B9B9B);
        indicator.setRadius(3);
        indicator.setAnimationType(AnimationType.WORM);
        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(TutorialActivity.this, LoginActivity.class));
                finish();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Fires only when the page changes, so the first page's start() is not called from
            // here when the screen opens.
            @Override
            public void onPageSelected(int position) {
                ((BaseTutorialFragment) adapter.instantiateItem(pager, position)).start();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private PagerAdapter adapter;

    private class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Created once up front and handed out by getItem. After a restore the pager shows the
         * restored fragments instead, so onPageSelected asks instantiateItem for the shown one.
         * getCount must stay equal to this length.
         */
        Fragment[] fragments = new Fragment[4];

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragments[0] = new TutorialFragment1();
            fragments[1] = new TutorialFragment2();
            fragments[2] = new TutorialFragment3();
            fragments[3] = new TutorialFragment4();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 return the prebuilt fragments; any higher position yields null.
            if ( position < fragments.length) {
                return fragments[position];
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    public static abstract class BaseTutorialFragment extends Fragment {

        /**
         * Each fragment owns its spring system, used by its start().
         */
        protected SpringSystem springSystem = SpringSystem.create();
        /**
         * Called each time its page is selected, so it can run more than once.
         */
        abstract void start();
    }


    public static class TutorialFragment1 extends BaseTutorialFragment {


        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.tutorial_1, container, false);
            TextView text = root.findViewById(R.id.title);
            text.setText(getFixedText(getString(R.string.tutorial_1)));
            return root;
        }

        @Override
        void start() {

        }
    }

    public static class TutorialFragment2 extends BaseTutorialFragment {

        /**
         * Queue of image IDs still to reveal; each animateView call takes the head. Once all three
         * are taken, later start() calls do nothing, so the reveal plays once.
         */
        List<Integer> targets = new ArrayList<>();
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.tutorial_2, container, false);
            TextView text = root.findViewById(R.id.title);
            text.setText(getFixedText(getString(R.string.tutorial_2)));
            root.findViewById(R.id.img1).setAlpha(0);
            root.findViewById(R.id.img2).setAlpha(0);
            root.findViewById(R.id.img3).setAlpha(0);
            targets.add(R.id.img1);
            targets.add(R.id.img2);
            targets.add(R.id.img3);
            return root;
        }

        /**
         * Takes the next ID and drives that image's alpha and scale toward 1; with an empty queue
         * it returns at once.
         */
        protected void animateView() {
            if (targets.size() == 0) {
                return;
            }
            final Integer id = targets.remove(0);

            final Spring spring = springSystem.createSpring();
            spring.addListener(new SimpleSpringListener() {

                @Override
                public void onSpringUpdate(Spring spring) {
                    // The view can be gone by the time a spring update arrives, so the image is
                    // looked up on each update instead of being held.
                    if (getView() != null) {
                        View image = getView().findViewById(id);
                        float val = (float) spring.getCurrentValue();
                        image.setAlpha(val);
                        image.setScaleX(val);
                        image.setScaleY(val);
                    }
                }
            });

            // Setting the end value starts the motion; the listener applies each value between.
            spring.setEndValue(1);
        }

        @Override
        public void start() {
            // start() can run when no view exists; then there is nothing to animate.
            if (getView() == null) {
                return;
            }
            animateView();
            // Staggers the three reveals at 0, 300 and 600 ms; each delayed call takes the next
            // queued ID.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateView();
                }
            }, 300);
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateView();
                }
            }, 600);
        }
    }

    public static class TutorialFragment3 extends BaseTutorialFragment {

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.tutorial_3, container, false);
            TextView text = root.findViewById(R.id.title);
            text.setText(getFixedText(getString(R.string.tutorial_3)));
            final View image = root.findViewById(R.id.img);
            image.setAlpha(0);
            return root;
        }

        @Override
        public void start() {

            if (getView() == null) {
                return;
            }
            // Each start() makes a new spring, so returning to this page replays the reveal from
            // the spring's start value.
            final Spring spring = springSystem.createSpring();
            // Found once, unlike fragment 2, so the listener keeps this view even if the
            // fragment's view is later rebuilt.
            final View image = getView().findViewById(R.id.img);
            spring.addListener(new SimpleSpringListener() {

                @Override
                public void onSpringUpdate(Spring spring) {
                    float val = (float) spring.getCurrentValue();
                    image.setAlpha(val);
                    image.setScaleX(val);
                    image.setScaleY(val);
                }
            });

            spring.setEndValue(1);
        }
    }

    public static class TutorialFragment4 extends BaseTutorialFragment {

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.tutorial_4, container, false);
            TextView text = root.findViewById(R.id.title);
            text.setText(getFixedText(getString(R.string.tutorial_4)));
            root.findViewById(R.id.img).setAlpha(0);
            return root;
        }

        @Override
        public void start() {

            if (getView() == null) {
                return;
            }
            final Spring spring = springSystem.createSpring();
            final View image = getView().findViewById(R.id.img);
            spring.addListener(new SimpleSpringListener() {

                @Override
                public void onSpringUpdate(Spring spring) {
                    float val = (float) spring.getCurrentValue();
                    image.setAlpha(val);
                    image.setScaleX(val);
                    image.setScaleY(val);
                    // Rotation runs from 180 degrees at 0 down to upright at 1, e.g. 0.5 gives 90;
                    // a value above 1 turns it past upright, so 1.05 gives -9 degrees.
                    image.setRotation((1 - val) * 180);
                }
            });

            spring.setEndValue(1);
        }
    }
}
