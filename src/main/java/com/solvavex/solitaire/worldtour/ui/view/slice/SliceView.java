/*
 * Shows a set of cities as child views laid over a slice of a map. Each child carries its CityInfo
 * as its tag, so one shared click listener can hand that CityInfo to the registered IOnFinish
 * callback. setCities stores the cities, the user level, the last unlocked country and a reference
 * width, then calls addCityViews. addCityView reuses or inflates the child for a city, sizes its
 * images from the stored width and leaves it invisible. updateCityViewPosition then picks its
 * icons from the city's state, places it by the slice's laid-out size and shows it.
 */
package com.solvavex.solitaire.worldtour.ui.view.slice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvavex.async.IOnFinish;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.worldtour.model.CityInfo;

import net.zenvevik.android.utils.Logger;

public class SliceView extends FrameLayout {

    public final static boolean DRAW_CITIES = false;

    /**
     * Image sizes as fractions of the width given to setCities; a width of 640 gives a city image
     * of 58 by 47 pixels and a stars image of 58 by 25.
     */
    private final static float WIDTH_FACTOR = 0.090625f;
    private final static float HEIGHT_FACTOR = 0.0734375f;
    private final static float WIDTH_FACTOR_STARS = 0.090625f;
    private final static float HEIGHT_FACTOR_STARS = 0.0390625f;
    private final static float TOP_MARGIN_FACTOR_STARS = 0.7f;

    LayoutInflater inflater;

    private int onFinish;

    /**
     * Receives the CityInfo of a clicked city; while it is null a click is only logged.
     */
    IOnFinish<CityInfo> onClick;

    CityInfo[] cities;
    private int lastUnlockedCountry;

    /**
     * Reference width from setCities, used only to size the images in addCityView; positions use
     * this view's own laid-out size instead.
     */
    private int width;
    private int userLevel;

    public void registerListener(IOnFinish<CityInfo> onClick) {
        this.onClick = onClick;
    }

    /**
     * Shared by every city child; the cast works because addCityView stores each child's CityInfo
     * as its tag.
     */
    View.OnClickListener cityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.d(" clicked city index " + v.getTag());
            if (onClick != null) {
                onClick.onFinish((CityInfo) v.getTag());
            }
        }
    };

    public SliceView(Context context) {
        super(context);
        init(context);
    }

    public SliceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SliceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called from all three constructors; clipping is turned off so children may draw beyond this
     * view's bounds.
     */
    public void init(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setClipChildren(false);
    }

    /**
     *
     * @param cities
     * @param userLevel
     * @param lastUnlockedCountry
     * @param width
     */
    public void setCities(CityInfo[] cities, int userLevel, int lastUnlockedCountry, int width) {
        // Keeps the caller's array rather than a copy; the level, country and width stored here
        // are read later when icons and image sizes are set.
        this.cities = cities;
        this.userLevel = userLevel;
        this.lastUnlockedCountry = lastUnlockedCountry;
        this.width = width;

        addCityViews();
    }

    /**
     * @param cityId the city id to look for
     * @return true if one of the cities has the given id
     */
    public boolean shouldDraw(int cityId) {
        boolean result = false;
        CityInfo[] cities = this.cities;
        // Keeps scanning after a match, so every call walks the whole array; before setCities has
        // run, cities is null and this loop throws.
        for (int i = 0; i < cities.length; i++) {
            if (cityId == cities[i].id) {
                result = true;
            }
        }
        return result;
    }

    public void addCityViews() {
    }

    private void updateCityViewPosition(View view) {

        // Expects a child built by addCityView, with a CityInfo tag and FrameLayout params.
        CityInfo cityInfo = (CityInfo) view.getTag();

        // sets the local icon for the city
        if (cityInfo.isCleared()) {
            ((ImageView) view.findViewById(R.id.imgCity)).setImageResource(R.drawable.wt_city_finished);
        } else if ((cityInfo.id == userLevel) && (cityInfo.getCountryIndex() == lastUnlockedCountry)) {
            ((ImageView) view.findViewById(R.id.imgCity)).setImageResource(R.drawable.wt_city_current);
        } else {
            ((ImageView) view.findViewById(R.id.imgCity)).setImageResource(R.drawable.wt_city_inactive);
        }

        // sets the stars for the city
        ((ImageView) view.findViewById(R.id.imgStars)).setImageResource(R.drawable.wt_city_stars_0);
        // The zero-star image is set first, so a null star count or any value outside 1 to 3 keeps
        // it.
        if (cityInfo.stars != null) {
            switch (cityInfo.stars) {
                case 1:
                    ((ImageView) view.findViewById(R.id.imgStars)).setImageResource(R.drawable.wt_city_stars_1);
                    break;

                case 2:
                    ((ImageView) view.findViewById(R.id.imgStars)).setImageResource(R.drawable.wt_city_stars_2);
                    break;

                case 3:
                    ((ImageView) view.findViewById(R.id.imgStars)).setImageResource(R.drawable.wt_city_stars_3);
                    break;
            }
        }

        // positions the city relative to the slice size
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // x scales the height and y the width, so x is the fraction down the slice and y the
        // fraction across; x = 0.25 on a 400-pixel-high slice gives a top margin of 100. Before
        // the first layout both sizes are 0, so every margin is 0.
        params.topMargin = (int) (getHeight() * cityInfo.x);
        params.leftMargin = (int) (getWidth() * cityInfo.y);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        view.setVisibility(VISIBLE);

        // updates the parameters
        view.setLayoutParams(params);
    }

    private void addCityView(int cityIndex) {
        View view;
        // Reusing the child already at this index keeps repeated calls from adding duplicates; a
        // new view is inflated unattached so the parent check at the end adds it.
        if (getChildCount() > cityIndex) {
            view = getChildAt(cityIndex);
        } else {
            view = inflater.inflate(R.layout.wt_city, this, false);
        }

        CityInfo cityInfo = cities[cityIndex];

        // sets name
        ((TextView) view.findViewById(R.id.txtName)).setText(cityInfo.name);

        ImageView imgCity = ((ImageView) view.findViewById(R.id.imgCity));

        // adds the clickListener responsible for selecting the city
        view.setOnClickListener(cityListener);
        // Both cityListener and updateCityViewPosition read this tag back.
        view.setTag(cityInfo);

        // Only applied when the view is newly added; a reused child keeps the params it already
        // has.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // sets the width and height of view image
        RelativeLayout.LayoutParams relativeParams =
                (RelativeLayout.LayoutParams) view.findViewById(R.id.imgCity).getLayoutParams();
        // Derived from the width passed to setCities, so a width of 0 gives zero-sized images.
        relativeParams.width = (int) (this.width * WIDTH_FACTOR);
        relativeParams.height = (int) (this.width * HEIGHT_FACTOR);

        // sets the width and height of stars
        relativeParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.imgStars).getLayoutParams();
        relativeParams.width = (int) (this.width * WIDTH_FACTOR_STARS);
        relativeParams.height = (int) (this.width * HEIGHT_FACTOR_STARS);
        // Pulls the stars up by 70% of their own height; a height of 25 gives -(int) 17.5 = -17.
        relativeParams.topMargin = -(int)(relativeParams.height * TOP_MARGIN_FACTOR_STARS);

        // Stays hidden until updateCityViewPosition has placed it.
        view.setVisibility(View.INVISIBLE);

        if (view.getParent() == null) {
            addView(view, layoutParams);
        }
    }

    /**
     *
     * @param changed
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs before the superclass places the children, so layout params changed there take
        // effect in this same pass.
        updateCityPositions();
        super.onLayout(changed, left, top, right, bottom);
    }

    public void updateCityPositions() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
