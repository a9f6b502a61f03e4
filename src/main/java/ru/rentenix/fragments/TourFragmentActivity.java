/*
 * Shows five tour pages in a ViewPager and keeps two buttons in step with the selected page: on
 * the last page the next button reads Done and Skip is hidden. Any page change, by swiping or by
 * the next button, passes through onPageSelected to updateButtons, so the labels follow both.
 */
package ru.rentenix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import ru.rentenix.R;
import ru.rentenix.util.NumberUtils;

/**
 * The product tour: its pages one after another, the last one offering the demo trip. Skip, Done
 * and Back all leave it; the first two with RESULT_OK.
 */
public class TourFragmentActivity extends SherlockFragmentActivity implements View.OnClickListener {

    /**
     * Request code of the demo order started from the last page.
     */
    public static final int DEMO_REQUEST_CODE = NumberUtils.generateNextRequestCode();

    protected ViewPager pager;
    protected Button skipBtn;
    protected Button nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_activity);

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be set before updateButtons runs, since isLastPage reads the adapter's
        // count.
        pager.setAdapter(new TourPagerAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        skipBtn = (Button) findViewById(R.id.skipBtn);
        skipBtn.setOnClickListener(this);
        nextBtn = (Button) findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(this);
        // The page listener fires only on a change, so the first page's labels are set here; on
        // item 0 of five the button shows Next and Skip is visible.
        updateButtons();
    }

    private boolean isLastPage() {
        // With a count of 5 the last page is item 4; this stays right only while getCount matches
        // the cases in getItem.
        return pager.getCurrentItem() == pager.getAdapter().getCount() - 1;
    }

    private void updateButtons() {
        nextBtn.setText(isLastPage() ? R.string.done : R.string.next);
        // INVISIBLE keeps Skip's space in the layout, unlike GONE, so the other button does not
        // shift on the last page.
        skipBtn.setVisibility(isLastPage() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextBtn:
                if (!isLastPage()) {
                    // setCurrentItem triggers onPageSelected, which relabels the buttons for the
                    // new page.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    break;
                }
                // The last page's button finishes like Skip.
            case R.id.skipBtn:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * The pages in the order they are shown.
     */
    private static class TourPagerAdapter extends FragmentPagerAdapter {

        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MapFragment();
                case 1:
                    return new DriverRouteFragment();
                case 2:
                    return new BonusFragment();
                case 3:
                    return new SupportFragment();
                default:
                    // Only position 4, the last page, reaches default, since getCount limits
                    // positions to 0 through 4.
                    return new DemoRunFragment();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
