/*
 * Offers free magic. Once the view is created, both action buttons are hidden, and each onResume
 * shows either the Facebook connect button or the claim button, based on whether the stored user
 * is Facebook-connected. The message greets the user by name, or with "Hey". Claiming opens the
 * magic store when isIabAvailable is true, and otherwise claims directly and closes the screen.
 */
package com.solvavex.solitaire.ui.modals;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvavex.solitaire.R;
import com.solvavex.solitaire.models.User;

public class FreeMagicFragment extends AnalyticsFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_freemagic;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        // Both buttons stay hidden until onResume picks one, so a stale choice is never shown.
        findViewById(R.id.btnFbConnect).setVisibility(View.GONE);
        findViewById(R.id.btnFreeMagic).setVisibility(View.GONE);

        findViewById(R.id.btnFbConnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performFacebookConnect();
            }
        });
        View button=findViewById(R.id.btnClose);
        // The layout may have no close button, hence the null check.
        if(button!=null)button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View.OnClickListener claimAction=new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(getNavManager().getMagicHelper().isIabAvailable()) {
                    getNavManager().showMagicStore(false);
                }
                else{
                    // Without in-app purchase, the magic is claimed at once and the screen closes.
                    getNavManager().getMagicHelper().claimFreeMagic();


                    onBackPressed();

                }
            }
        };

        findViewById(R.id.btnFreeMagic).setOnClickListener(claimAction);



    }

    @Override
    public void onResume() {
        super.onResume();

        User user=new User(getActivity());
        TextView txt=(TextView)findViewById(R.id.txtMessage);
        if(user.isFacebookConnected()){
            findViewById(R.id.btnFbConnect).setVisibility(View.GONE);
            findViewById(R.id.btnFreeMagic).setVisibility(View.VISIBLE);
            User u=new User(getActivity());
            String name=u.getName();
            // Falls back to "Hey" when the name is null, empty, or equals the anonymous
            // player-name string.
            if(name==null|| TextUtils.isEmpty(name)||name.equals(getString(R.string.player_name_anonymous))){
                name="Hey";
            }
            Spannable text = new SpannableString(name+", "+getString(R.string.free_magic_dialog_body));
            // Colors the name plus the comma: for "Sam" the span runs from 0 to 4, covering
            // "Sam,".
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.button_teal)), 0, name.length()+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            txt.setText(text);
        }
        else{

            findViewById(R.id.btnFbConnect).setVisibility(View.VISIBLE);
            findViewById(R.id.btnFreeMagic).setVisibility(View.GONE);
            txt.setText("Hey, "+getString(R.string.free_magic_dialog_body));
        }
    }

    @Override
    public String getScreenName() {
        return "Free Magic";
    }
}
