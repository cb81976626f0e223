/*
 * Shows a terms dialog whose content is an expandable list built by the inner adapter, with one
 * header row per entry of termsHeader and exactly one child view under each header. Header rows
 * are plain styled text views: tapping one opens a web page chosen by its position. Child rows are
 * inflated from a layout chosen by the same position. The child layout for positions 2 and above
 * holds a button that opens the User Messaging Platform privacy options form. Header and child
 * rows alternate between two background colours by even or odd position. getTextFromFile reads a
 * text asset into a string and works apart from the list.
 */
package com.solvavex.solitaire.ui.modals;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.solvavex.android.util.Utils;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.views.FontTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.zenvevik.android.utils.Logger;

public class TosDialogFragment extends ConfirmDialogFragment {

    /**
     * Titles of the header rows in list order; getGroupCount returns its length, so the number of
     * groups follows this array.
     */
    public static String [] termsHeader = { "Terms of Service", "Privacy Policy", };
    private ConsentInformation consentInformation;

    public TosDialogFragment() {
        // Builds the dialog arguments with the terms title string and the fragment_terms layout,
        // leaving the other slots 0 or null, and stores them as this fragment's arguments.
        Bundle params = ConfirmDialogFragment.getArgs(0,
                R.string.settings_title_terms,
                0, 0,
                0, 0, 0, 0, 0, 0, 0, R.layout.fragment_terms, null, null, null);
        setArguments(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view must exist in fragment_terms; the adapter is attached only after the base
        // class has created the view.
        ExpandableListView lstView = (ExpandableListView) findViewById(R.id.lstTerms);
        // Zero divider height and no group indicator, so rows butt together and are told apart
        // only by their alternating backgrounds.
        lstView.setDividerHeight(0);
        lstView.setGroupIndicator(null);
        lstView.setAdapter(new TosAdapter());
        consentInformation = UserMessagingPlatform.getConsentInformation(view.getContext());
    }

    /* methods */

    @Override
    public String getScreenName() {
        return "Terms";
    }

    private CharSequence getTextFromFile(String name) {

        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Opens the named file from the app's assets; getActivity() must be non-null here, so
            // this may only be called while the fragment is attached.
            reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(name)));
            // do reading, usually loop until end of file reading
            String line;
            while ((line = reader.readLine()) != null) {
                //process line
                text.append(line);
                // readLine drops the line terminator, so a newline is added after every line,
                // including the last.
                text.append('\n');
            }
        } catch (IOException e) {
            Logger.d("Error reading file tos.txt !");
            e.printStackTrace();
        } finally {
            // The reader stays null if open() threw, so close is attempted only when it was
            // opened.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return text;
    }

    /* inner classes */

    private class TosAdapter extends BaseExpandableListAdapter {

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean arg2, View arg3, ViewGroup parent) {
            // A new RelativeLayout is built for every call and the recycled view argument is
            // ignored, so each expansion inflates its layout again.
            RelativeLayout layout = new RelativeLayout(getActivity());
            View v;
            switch (groupPosition) {
                case 0:
                    v = getActivity().getLayoutInflater().inflate(R.layout.terms_of_service, layout, false);
                    layout.addView(v);
                    break;
                case 1:
                    v = getActivity().getLayoutInflater().inflate(R.layout.privacy_policy, layout, false);
                    layout.addView(v);
                    break;
                // Positions 2 and up share this branch and get the other_settings layout.
                case 2:
                default:
                    v = getActivity().getLayoutInflater().inflate(R.layout.other_settings, layout, false);
                    Button btnUMPConsentSettings = v.findViewById(R.id.btnUMPConsentSettings);
                    // The consent button is shown only when isPrivacyOptionsRequired returns true;
                    // otherwise it is INVISIBLE rather than GONE, so it still takes its space.
                    if (isPrivacyOptionsRequired()) {
                        btnUMPConsentSettings.setVisibility(View.VISIBLE);
                        SpannableString spannableString = new SpannableString(btnUMPConsentSettings.getText());
                        // Underlines the whole current button text by spanning from 0 to its
                        // length.
                        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                        btnUMPConsentSettings.setText(spannableString);

                        btnUMPConsentSettings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The form error callback does nothing, so a failure to show the
                                // form is not reported.
                                UserMessagingPlatform.showPrivacyOptionsForm(
                                        getActivity(),
                                        formError -> {});
                            }
                            });
                    } else {
                        btnUMPConsentSettings.setVisibility(View.INVISIBLE);
                    }

                    layout.addView(v);
                    break;
            }
            // Even positions use list_item_bg1 and odd ones list_item_bg2, e.g. position 1 gets
            // bg2; the colour goes on the inflated view, not on the wrapping layout.
            int color = (groupPosition % 2 == 0)?
                    ContextCompat.getColor(getContext(), R.color.list_item_bg1) :  ContextCompat.getColor(getContext(), R.color.list_item_bg2);
            v.setBackgroundColor(color);
            return layout;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Each group has one child, so this id is always 0.
            return childPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The adapter keeps no data objects; views are built directly from the position.
            return null;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group holds exactly one child view.
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            FontTextView view = new FontTextView(getActivity());
            // Row height is 48dp and left padding 32dp, both converted to pixels with the display
            // density.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics())));
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics()), 0, 0, 0);
            view.setTypeface(null, Typeface.BOLD);
            // Uses the same even/odd colour choice as the child rows, so a header matches its
            // content.
            int color = (groupPosition % 2 == 0)?
                    ContextCompat.getColor(getContext(), R.color.list_item_bg1) :  ContextCompat.getColor(getContext(), R.color.list_item_bg2);
            view.setBackgroundColor(color);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_brown_text_color));
            view.setTextSize(20.0f);
            // groupPosition must be below termsHeader.length or this throws.
            view.setText(termsHeader[groupPosition]);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Defaults to the share link; positions 0 and 1 replace it with the terms or
                    // privacy URL, and position 2 or any other keeps the default.
                    String url = getString(R.string.share_link_universal);
                    switch (groupPosition) {
                        case 0:
                            url = getString(R.string.terms_of_service_url);
                            break;
                        case 1:
                            url = getString(R.string.privacy_policy_url);
                            break;
                        case 2:
                            break;
                    }
                    Utils.launchUrlInGame(url, getContext());
                }
            });
            return view;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return termsHeader.length;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows cannot be selected; interaction happens only through views inside them.
            return false;
        }
    }

    public boolean isPrivacyOptionsRequired() {
        // Returning true makes getChildView show and wire the consent button.
        return true;
    }
}
