/*
 * First-launch guide: if the "first_start" preference is already false, the activity forwards
 * straight to LoginActivity. Otherwise it shows a four-page ViewPager of splash images with a row
 * of dot indicators. Paging updates which dot is focused and shows the start button only on the
 * last page; tapping the button opens LoginActivity, stores first_start as false so later launches
 * skip the guide, and closes this screen. The adapter takes its page count from mImagePaths, while
 * the picture on each page comes from a switch on the position.
 */
package com.welranex.changyou.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导界面
 */
public class WelcomeActivity extends Activity {

    private ViewPager mWelcomePager;//引导页面
    private WelcomeAdapter mWelcomeAdapter;//适配器
    private List<String> mImagePaths;//图片地址
    private ImageView[] mTips;//动态改变的图片
    private LinearLayout mLinearLayout;//设置轮播指示器容器
    private Button mStartButton;//开始进入的按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default of true means a fresh install with no stored value shows the guide.
        // Returning before setContentView means no layout is built on the skip path.
        if (!PrefUtils.getPrefBoolean(this, "first_start", true)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        initData();
        initView();
    }

    /**
     * 数据初始化
     */
    private void initData() {
        // Only the size of this list is used: it sets the adapter's page count and the number of
        // indicator dots. The adapter never reads the entries themselves when building pages.
        mImagePaths = new ArrayList<>();
        mImagePaths.add("drawable://2130837902");
        mImagePaths.add("drawable://2130837903");
        mImagePaths.add("drawable://2130837904");
        mImagePaths.add("drawable://2130837905");
    }

    /**
     * 控件初始化
     */
    private void initView() {
        mLinearLayout = (LinearLayout) findViewById(R.id.welcome_viewGroup);
        /**
         * 这个按钮只在最后一个引导界面中可见
         */
        mStartButton = (Button) findViewById(R.id.welcome_start);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                PrefUtils.setPrefBoolean(WelcomeActivity.this, "first_start", false);
                finish();
            }
        });

        mWelcomePager = (ViewPager) findViewById(R.id.welcome_pager);
        mWelcomeAdapter = new WelcomeAdapter(WelcomeActivity.this, mImagePaths);
        mWelcomePager.setAdapter(mWelcomeAdapter);
        /**
         * 初始化轮播图片的指示器
         */
        mTips = new ImageView[mImagePaths.size()];
        for (int i = 0; i < mImagePaths.size(); i++) {
            ImageView mImageView = new ImageView(WelcomeActivity.this);
            mTips[i] = mImageView;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            params.rightMargin = 10;
            params.leftMargin = 10;
            if (i == 0) {
                mImageView.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                mImageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
            mLinearLayout.addView(mImageView, params);
        }

        /**
         * 设置按钮显示与否
         */
        mWelcomePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions never exceed the list size, so the modulo leaves the position
                // unchanged (for example, 2 % 4 = 2), and that dot becomes the focused one.
                setImageBackground(position % mImagePaths.size());
                // Position 3 is the last of the four pages added in initData. Any other page hides
                // the button again, and INVISIBLE keeps the button's layout space.
                if (position == 3) {
                    mStartButton.setVisibility(View.VISIBLE);
                    mStartButton.setEnabled(true);
                } else {
                    mStartButton.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * 方法：设置轮播指示器循环改变
     *
     * @param selectItems
     */
    private void setImageBackground(int selectItems) {
        // Exactly one dot gets the focused background and all the others get the unfocused one. An
        // index outside 0..length-1 leaves every dot unfocused.
        for (int i = 0; i < mTips.length; i++) {
            if (i == selectItems) {
                mTips[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                mTips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
        }
    }

    /**
     * 适配器
     */
    class WelcomeAdapter extends PagerAdapter {

        private LayoutInflater mInflater;
        private List<String> mImageUrls;

        /**
         * 常规初始化
         *
         * @param context
         * @param imageUrls
         */
        public WelcomeAdapter(Context context, List<String> imageUrls) {
            this.mInflater = LayoutInflater.from(context);
            this.mImageUrls = imageUrls;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // attachToRoot is false because the page is added to the container explicitly below
            // and returned as the page key.
            View imageLayout = mInflater.inflate(R.layout.adapter_welcome, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.splash1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.splash2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.splash3);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.splash4);
                    break;
            }
            // Returning the inflated layout itself as the key lets isViewFromObject match by plain
            // equality and lets destroyItem remove it by casting back to View.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public int getCount() {
            return mImageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
}
