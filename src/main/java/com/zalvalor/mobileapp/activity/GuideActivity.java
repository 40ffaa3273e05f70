/*
 * Shows a four-page intro in a ViewPager, with a row of indicator images below it, one per page.
 * Three pages share one layout and the last uses a separate layout. GuidePageAdapter adds and
 * removes these prebuilt views, and GuidePageChangeListener sets each page's picture when it is
 * selected. On the last page, a tap opens WelcomeActivity and closes the guide.
 */
package com.zalvalor.mobileapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalvalor.mobileapp.R;

import java.util.ArrayList;

public class GuideActivity extends Activity {

    private static final String TAG = "GuideActivity";
    private ViewPager viewPager;
    private ArrayList<View> pageViews;
    private ImageView imageView;
    private ImageView[] imageViews;
    private ViewGroup viewPics;
    private ViewGroup viewPoints;


    /**
     * Attached only to the last page, and only once that page is selected.
     */
    private View.OnClickListener Button_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent();
            mIntent.setClass(GuideActivity.this, WelcomeActivity.class);
            GuideActivity.this.startActivity(mIntent);
            GuideActivity.this.finish();
        }

    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();

        pageViews = new ArrayList<View>();
        //创建四个视图对象，并添加到pageviews中
        for(int i=0; i<3; i++){
            pageViews.add(inflater.inflate(R.layout.activity_guide_page, null));
        }
        // Three generic pages plus this final page give four, which matches cases 0 to 3 in
        // onPageSelected.
        pageViews.add(inflater.inflate(R.layout.activity_guide_over_page, null));

        imageViews = new ImageView[pageViews.size()];
        viewPics = (ViewGroup) inflater.inflate(R.layout.activity_guide, null);
        viewPoints = (ViewGroup)viewPics.findViewById(R.id.viewGroup);
        viewPager = (ViewPager) viewPics.findViewById(R.id.guidePages);

        for(int i=0; i<pageViews.size(); i++){
            imageView = new ImageView(this);
            // 25 by 25 pixels with side padding. The first indicator starts with close_icon and
            // the others with close_press_icon.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(25,25));
            imageView.setPadding(25, 0, 25, 0);
            imageViews[i] = imageView;
            viewPoints.addView(imageViews[i]);
            if(i==0){
                imageViews[i].setBackgroundResource(R.drawable.close_icon);
            }else{
                imageViews[i].setBackgroundResource(R.drawable.close_press_icon);
            }
        }

        // viewPics is inflated by hand, so viewPager and viewPoints are found on it before it
        // becomes the content view.
        setContentView(viewPics);

        viewPager.setAdapter(new GuidePageAdapter());
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    class GuidePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. pageViews keeps it, so instantiateItem adds the same view
            // back later.
            container.removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as the key.
            return view == object;
        }
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {}
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageSelected(int position) {
            // Each page layout has guide_pic. Its picture is set when the page is selected, not
            // when the page is inflated.
            ImageView imageView = (ImageView)pageViews.get(position).findViewById(R.id.guide_pic);
            switch(position) {
                case 0:
                    imageView.setBackgroundResource(R.drawable.guide_page_1);
                    break;
                case 1:
                    imageView.setBackgroundResource(R.drawable.guide_page_2);
                    break;
                case 2:
                    imageView.setBackgroundResource(R.drawable.guide_page_3);
                    break;
                case 3:
                    imageView.setBackgroundResource(R.drawable.guide_page_4);
                    break;
                default:
                    break;
            }
            // With four pages this is index 3, so only the final page gets the tap listener.
            if(position == pageViews.size()-1){
                pageViews.get(position).setOnClickListener(Button_OnClickListener);
            }
        }
    }
}
