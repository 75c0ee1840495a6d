package com.obvetor.ibks_config_tool;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.obvetor.ibks_config_tool.welcome_slides.WelcomeSlide1;
import com.obvetor.ibks_config_tool.welcome_slides.WelcomeSlide2;
import com.obvetor.ibks_config_tool.welcome_slides.WelcomeSlide3;
import com.obvetor.ibks_config_tool.welcome_slides.WelcomeSlide4;
import com.obvetor.ibks_config_tool.welcome_slides.WelcomeSlide5;
import com.github.paolorotolo.appintro.AppIntro;

/**
 * Five-slide welcome screen; skip hides and the progress button enables only on the last slide.
 */
public class WelcomeActivity extends AppIntro {

    @Override
    public void init(Bundle savedInstanceState) {
        // Order matters: onSlideChanged treats pager index 4, the fifth slide added here, as the
        // last one.
        addSlide(new WelcomeSlide1());
        addSlide(new WelcomeSlide2());
        addSlide(new WelcomeSlide3());
        addSlide(new WelcomeSlide4());
        addSlide(new WelcomeSlide5());

        // Leading "00" alpha in #AARRGGBB makes the bar and separator fully transparent.
        setBarColor(Color.parseColor("#003F51B5"));
        setSeparatorColor(Color.parseColor("#002196F3"));
        setIndicatorColor(Color.parseColor("#EBC340"),Color.parseColor("#FFE076"));
        setColorSkipButton(Color.parseColor("#EBC340"));
        setColorDoneText((Color.parseColor("#EBC340")));

        showStatusBar(false);
        showSkipButton(true);
        showDoneButton(false);
        setCustomTransformer(new FadeAnimation());
    }

    @Override
    public void onSkipPressed() {
        finish();
    }

    @Override
    public void onDonePressed() {
        finish();
    }

    @Override
    public void onSlideChanged() {
        // Index 4 is hard-wired as the last slide; change it when adding or removing slides.
        if(getPager().getCurrentItem() == 4){
            showSkipButton(false);
            setProgressButtonEnabled(true);
        } else {
            showSkipButton(true);
            setProgressButtonEnabled(false);
        }
    }

    @Override public void onNextPressed() {

    }



    public class FadeAnimation implements ViewPager.PageTransformer {
        /**
         * Apply a property transformation to the given page.
         *
         * @param page     Apply the transformation to this page
         * @param position Position of page relative to the current front-and-center
         *                 position of the pager. 0 is front and center. 1 is one full
         *                 page position to the right, and -1 is one page position to the left.
         */
        @Override
        public void transformPage(View page, float position) {
            // Pages a full width or more away are hidden; translating by -position otherwise holds
            // a page in place, so pages cross-fade instead of sliding.
            if (position <= -1F || position >= 1F) {
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(0F);
            } else if (position == 0F) {
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(1F);
            } else {

                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                page.setTranslationX(page.getWidth() * -position);
                // Alpha falls linearly with distance, e.g. position 0.25 or -0.25 gives 0.75.
                page.setAlpha(1.0F - Math.abs(position));
            }
        }
    }
}
