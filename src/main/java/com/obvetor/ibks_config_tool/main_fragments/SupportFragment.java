/*
 * Builds the support screen as one styled, clickable text. The message is assembled with the
 * installed app version, then spans at fixed character offsets set the size, fonts and colours and
 * make three ranges clickable. Those ranges open the support page, an email chooser or the
 * website, and each shows a toast when no app can handle its intent. LinkMovementMethod on the
 * TextView routes taps to the spans.
 */
package com.obvetor.ibks_config_tool.main_fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvetor.ibks_config_tool.R;
import com.obvetor.ibks_config_tool.utilities.CustomTypefaceSpan;

public class SupportFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_support, container, false);

        // Shown when the package lookup throws, for example NameNotFoundException. The exception
        // is otherwise ignored.
        String versionName = "---";
        TextView textView = (TextView) v.findViewById(R.id.suppTV);

        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        // Every span offset below is a hard-coded character position in this string, so changing
        // any wording before a boundary shifts what each span covers. For example, "Do you need
        // help?\nCheck our " is 28 characters, so 28 to 32 covers the word FAQs.
        String support = "Do you need help?\nCheck our FAQs!\n\n Or contact us through email at:\n" +
                "help@sample-vendor.example\n\nApp designed and developed by:\n" +
                "Sample Company\n\nApp Version:\n" + versionName;

        SpannableString ss = new SpannableString(support);

        // Enlarges the whole text by 1.5 times, including the version at the end.
        ss.setSpan(new RelativeSizeSpan(1.5f), 0, support.length(), 0);
        // Each section follows the same pattern. Plain text gets the light font and dark grey,
        // while the clickable part after it gets the bold font and no colour span, so its colour
        // comes from the ClickableSpan.
        ss.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf")), 0, 28, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), 28, 32, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 0, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf")), 32, 67, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), 67, 94, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 32, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf")), 94, 126, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/Khand-Bold.ttf")), 126, 141, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 94, 126, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Ends at support.length(), so the tail, including the version string, is styled whatever
        // its length.
        ss.setSpan(new CustomTypefaceSpan("", Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf")), 141, support.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3a3c3e")), 141, support.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Opens the support page through ACTION_VIEW. ActivityNotFoundException means no installed
        // app handles that intent, and the user is told with a toast.
        ClickableSpan clickableSupport = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sample-vendor.example/support/"));
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(), "No web broser found in your device!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickableEmail = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try{
                    // Plain-text ACTION_SEND with the recipient in EXTRA_EMAIL and a fixed
                    // subject, wrapped in a chooser so the user picks the app.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@sample-vendor.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "iBKS App Support");
                    startActivity(Intent.createChooser(intent, "Send email..."));
                } catch(android.content.ActivityNotFoundException anfe){
                    Toast.makeText(getActivity(), "No email app found in your device!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // Same handling as the support link, but for the main website.
        ClickableSpan clickableWebsite = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://sample-vendor.example/"));
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(), "No web broser found in your device!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The clickable ranges match the bold ranges set above: 28 to 32, 67 to 94 and 126 to 141.
        ss.setSpan(clickableSupport, 28, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(clickableEmail, 67, 94, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(clickableWebsite, 126, 141, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(ss);
        // Without this movement method the spans would still show, but taps would never reach
        // their onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }
}
