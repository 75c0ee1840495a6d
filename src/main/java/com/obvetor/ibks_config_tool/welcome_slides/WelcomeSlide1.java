/*
 * Inflates the first welcome slide and builds a two-part title: "Welcome to" at twice the size in
 * the light font, then the app name on a new line at three times the size in the bold font. The
 * description keeps its layout text but is switched to the light font. All font loading reads the
 * host activity's assets, so it needs an attached activity.
 */
package com.obvetor.ibks_config_tool.welcome_slides;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.utilities.CustomTypefaceSpan;

public class WelcomeSlide1 extends Fragment {

    TextView titleView;
    TextView descView;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_welcome_slide1, container, false);
        titleView = view.findViewById(R.id.slideTitle);
        descView = view.findViewById(R.id.desc);


        //set directly the title view
        SpannableString title = new SpannableString("Welcome to\niBKS Config Tool");
        //first text size
        title.setSpan (
                new RelativeSizeSpan(2f), 0, 10, 0);
        //first text style
        title.setSpan (
                //fontpath
                new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf")), 0, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        //second text
        title.setSpan (
                //size
                new RelativeSizeSpan(3f), 10, 27, 0);
        //second text style
        title.setSpan (
                //fontpath
                new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), 10, 27, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Span 0–10 covers "Welcome to" (10 characters); span 10–27 starts at the newline and runs
        // through "iBKS Config Tool", so 27 is the whole string length and any larger end index
        // would throw.
        titleView.setText(title);

        // Font paths are relative to the app's assets folder, and each createFromAsset call loads
        // a new Typeface.
        descView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf"));


        return view;
    }



}
