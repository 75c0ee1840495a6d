/*
 * Inflates the fifth welcome slide, replaces its title with fixed text at 32sp, and gives both the
 * title and the description the light font from the app's assets.
 */
package com.obvetor.ibks_config_tool.welcome_slides;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obvetor.ibks_config_tool.R;

public class WelcomeSlide5 extends Fragment {

    TextView titleView;
    TextView descView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_welcome_slide5, container, false);
        titleView = view.findViewById(R.id.slideTitle);
        descView = view.findViewById(R.id.desc);

        titleView.setText("Important!");
        // The single-argument setTextSize takes scaled pixels, so 32 follows the user's font-size
        // setting.
        titleView.setTextSize(32f);
        // getActivity() supplies the assets here, so this relies on the fragment being attached.
        descView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf"));
        titleView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf"));


        return view;
    }


}
