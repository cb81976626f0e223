/*
 * Hosts map slices, per-slice views and animated clouds as children of one list view, telling each
 * layer's children apart by view class. The inherited list logic adds, removes and positions map
 * slices. The onChild hooks then add the views of every layer that has a child adapter, recycle
 * them into a per-layer cache on removal, and lay them out at fractional positions inside their
 * slice. Once the last slice is positioned, the small fixed set of cloud views is moved onto slice
 * edges. getChildCount and getChildAt(int) answer only the map layer, and getChildDrawingOrder
 * draws layer by layer. setWorldTour supplies the panel whose stars counter is refreshed as slices
 * arrive.
 */
package com.solvavex.solitaire.worldtour.ui.view.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.worldtour.WorldTour;
import com.solvavex.solitaire.worldtour.model.CloudProperty;
import com.solvavex.solitaire.worldtour.ui.adapter.IChildAdapter;
import com.solvavex.solitaire.worldtour.ui.adapter.RelativePositionedViewHolder;
import com.solvavex.solitaire.worldtour.ui.adapter.SliceAdapter;
import com.solvavex.solitaire.worldtour.ui.adapter.SliceViewHolder;
import com.solvavex.solitaire.worldtour.ui.view.CloudAnimatedView;
import com.solvavex.solitaire.worldtour.ui.view.city.CityView;
import com.solvavex.solitaire.worldtour.ui.view.slice.SliceHolderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.zenvevik.android.utils.Logger;

public class MultiLayerListView extends SegmentedListView {
    /**
     * Layer keys used by layerViewClasses, childAdapterMap and the view cache.
     * getChildDrawingOrder walks keys from 0 up to the map size, so layers must stay numbered
     * without gaps.
     */
    public static final int LAYER_MAP = 0;
    public static final int LAYER_CITY = 1;
    private static final int LAYER_CLOUD = 2;
    /**
     * Number of cloud views created in init. When more slices carry cloud properties than this,
     * the extra ones get no cloud.
     */
    public static final int MAX_CLOUD_VIEWS = 2;
    private static final boolean DEBUG_DISABLE_CITIES = false;
    /**
     * Scratch map from drawing slot to raw child index, rebuilt on every getChildDrawingOrder
     * call.
     */
    Map<Integer, Integer> drawingOrderMap = new HashMap<Integer, Integer>(30);
    /**
     * Class that marks a child as belonging to each layer. Counts and lookups match children by
     * isInstance, while drawing order matches the exact class.
     */
    Map<Integer, Class> layerViewClasses = new HashMap();
    Map<Integer, IChildAdapter> childAdapterMap = new HashMap<Integer, IChildAdapter>();
    /**
     * Recycled views per layer, handed out first-in first-out by getCachedView.
     */
    Map<Integer, LinkedList<View>> cachedViewsMap = new HashMap<Integer, LinkedList<View>>(4);
    /**
     * Slice index of the slice added most recently, as computed in onChildAdded. It stays -1 until
     * the first slice arrives and seeds it.
     */
    private int lastSliceIndex = -1;
    private boolean layoutReady = false;
    private View wtPanel;
    private WorldTour worldTour;

    public MultiLayerListView(Context context) {
        super(context);
    }

    public MultiLayerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLayerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void init() {
        // Drawing-order mode makes the view group ask getChildDrawingOrder for each drawing slot.
        setChildrenDrawingOrderEnabled(true);
        setLayerViewClass(SliceHolderView.class, LAYER_MAP);
        setLayerViewClass(CityView.class, LAYER_CITY);

        setLayerViewClass(CloudAnimatedView.class, LAYER_CLOUD);
        // Clouds are centred on slice edges and can reach past this view's bounds. Set before the
        // clouds are added: a change walks the children through getChildAt, which answers map
        // slices only (null for a cloud).
        setClipChildren(false);
        for (int ix = 0; ix < MAX_CLOUD_VIEWS; ix++) {
            CloudAnimatedView cloudView = new CloudAnimatedView(getContext());
            addCloudView(cloudView);
        }
    }

    public void addCloudView(CloudAnimatedView cloudView) {
        cloudView.attachView(this);
        cloudView.animateClouds();
    }

    //public access to addViewInLayout for attached helper views
    public void _addViewInLayout(View child, final int index, ViewGroup.LayoutParams params,
                                 boolean preventRequestLayout) {
        addViewInLayout(child, index, params, preventRequestLayout);
    }

    public void setAdapter(Adapter adapter) {
        // init runs after the superclass has taken the adapter, and again each time an adapter is
        // set.
        super.setAdapter(adapter);
        init();
    }

    //called to add the overlay panel of worldtour
    public void setWorldTour(WorldTour wt, View wtPanel){
        this.worldTour=wt;
        this.wtPanel=wtPanel;
    }

    //city layer views go to the bottom of the stack, others on top
    private void addAndMeasureChild(View child, int layer) {
        final ViewGroup.LayoutParams params = child.getLayoutParams();
        // Passes preventRequestLayout so adding does not request a new layout pass. Children
        // without layout params get wrap-content ones.
        addViewInLayout(child, layer == LAYER_CITY ? 0 : -1, params == null ? new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : params, true);
        // Measured with no constraint, so the measured size is the view's natural size, which
        // onChildPositioned uses for its layout box.
        child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onChildAdded(View child, int pos, int layer) {
        super.onChildAdded(child, pos, layer);
        SliceViewHolder holder = (SliceViewHolder) child.getTag();
        // For each layer with a child adapter, asks for the index range belonging to this slice
        // and adds one view per index, reusing that layer's cached views. Child adapters count
        // slices in reverse: with 10 slices, position 0 is passed as 9.
        for (int layerType : childAdapterMap.keySet()) {
            IChildAdapter adapter = childAdapterMap.get(layerType);
            int startIndex = adapter.getStartIndex(getAdapter().getCount() - pos - 1);
            int endIndex = adapter.getEndIndex(getAdapter().getCount() - pos - 1);
            for (int ix = startIndex; ix <= endIndex; ix++) {
                View v = adapter.getView(ix, getCachedView(layerType), this);
                addAndMeasureChild(v, layer);
            }
            // One higher than the value passed to the child adapters: with 10 slices, position 0
            // gives 10.
            int sliceIndex = getAdapter().getCount() - pos;

            // The first slice added seeds the tracker, so the comparison below starts from a known
            // slice, and sets the counter.
            boolean firstSlice = lastSliceIndex < 0;
            if (firstSlice)
                lastSliceIndex = sliceIndex; //since we haven't reached a boundary yet.

            if (this.worldTour != null && this.wtPanel != null) {
                //refresh the stars counter shown on the panel
                if (firstSlice || this.worldTour.getCountryIndexForSlice(lastSliceIndex) != this.worldTour.getCountryIndexForSlice(sliceIndex) || Math.abs(lastSliceIndex - sliceIndex) >= 2) {
                    String strToSet="";

                    TextView textView = (TextView) wtPanel.findViewById(R.id.starsPanelButton);
                    // With the country-stars feature, the counter shows earned over total stars
                    // for the new slice's country; otherwise it shows them for the whole tour, as
                    // in 12/45.
                    if(Config.enabled(FeatureDef.FT_WORLD_TOUR_COUNTRY_STARS)){
                        int countryIndex = this.worldTour.getCountryIndexForSlice(sliceIndex);
                        int starsEarned = this.worldTour.getStarsForCountryIndex(countryIndex);
                        int starsInTotal = this.worldTour.getTotalStarsForCountryIndex(countryIndex);
                        strToSet= Integer.toString(starsEarned) + "/" + Integer.toString(starsInTotal);
                    }else{

                        int starsEarned = this.worldTour.getTotalStarsEarned();
                        int starsInTotal = this.worldTour.getTotalStarsAvailable();
                        strToSet= Integer.toString(starsEarned) + "/" + Integer.toString(starsInTotal);
                    }

                    textView.setText(strToSet);
                }
                lastSliceIndex=sliceIndex;
            }
        }
    }


    @Override
    protected void onChildRemoved(View child, int pos) {
        super.onChildRemoved(child, pos);
        SliceViewHolder holder = (SliceViewHolder) child.getTag();
        List<View> toCacheViews = new ArrayList<View>();
        // Views of each layer whose adapter index falls in the removed slice's range are detached
        // and cached for reuse.
        for (int layerType : childAdapterMap.keySet()) {
            IChildAdapter adapter = childAdapterMap.get(layerType);
            int startIndex = adapter.getStartIndex(getAdapter().getCount() - pos - 1);
            int endIndex = adapter.getEndIndex(getAdapter().getCount() - pos - 1);
            for (int childIndex = 0; childIndex < getChildCount(layerType); childIndex++) {
                View v = getChildAt(childIndex, getViewClass(layerType));
                int adapterIndex = ((RelativePositionedViewHolder) v.getTag()).getAdapterIndex();
                if (adapterIndex >= startIndex && adapterIndex <= endIndex) {
                    toCacheViews.add(v);
                }
            }
            // Removal waits until the scan ends. getChildAt(index, class) counts matching
            // children, so removing during the scan would shift later ones down and skip them.
            for (View cacheView : toCacheViews) {
                removeViewInLayout(cacheView);
                cacheView(cacheView, layerType);
            }
            toCacheViews.clear();
        }
    }

    @Override
    protected void onChildPositioned(View child, AtomicInteger top, int pos, int count) {
        super.onChildPositioned(child, top, pos, count);
        SliceViewHolder holder = (SliceViewHolder) child.getTag();
        for (int layerType : childAdapterMap.keySet()) {
            IChildAdapter adapter = childAdapterMap.get(layerType);
            // Uses the same reversed numbering as onChildAdded, read from the slice holder's
            // adapter index.
            int startIndex = adapter.getStartIndex(getAdapter().getCount() - holder.getAdapterIndex() - 1);
            int endIndex = adapter.getEndIndex(getAdapter().getCount() - holder.getAdapterIndex() - 1);

            for (int ix = 0; ix < getChildCount(layerType); ix++) {
                View v = getChildAt(ix, getViewClass(layerType));
                RelativePositionedViewHolder childHolder = (RelativePositionedViewHolder) v.getTag();
                if (childHolder.getAdapterIndex() >= startIndex && childHolder.getAdapterIndex() <= endIndex) {
                    int w = v.getMeasuredWidth();
                    int h = v.getMeasuredHeight();
                    // The holder's X and Y are fractions of the slice size. X scales the slice
                    // width and is added to its left edge to give the left of the layout box, and
                    // Y does the same for the top. A slice at left 0 of width 1000 with X 0.25
                    // puts the view's left at 250. The box takes the view's measured size.
                    int childTop = child.getLeft() + (int) (childHolder.getX() * child.getWidth());
                    int childLeft = child.getTop() + (int) (childHolder.getY() * child.getHeight());
                    v.layout(childTop, childLeft, childTop + w, childLeft + h);
                }
            }
        }

        //put all active clouds at their place
        if (pos == count - 1) {
            // Runs only when the last slice has been positioned, so every slice edge is already
            // set.
            int cloudIx = 0;
            for (int ix = 0; ix < count; ix++) {
                View sliceView = getChildAt(ix);
                SliceViewHolder sliceViewHolder = (SliceViewHolder) sliceView.getTag();
                // Cloud properties are looked up by the slice's adapter index. A null property
                // means this slice has no cloud.
                CloudProperty property = (CloudProperty) ((SliceAdapter) getAdapter()).getCloudProperties().get(sliceViewHolder.getAdapterIndex());
                if (property != null) {
                    CloudAnimatedView cloudView = (CloudAnimatedView) getChildAt(cloudIx, getViewClass(LAYER_CLOUD));
                    if (cloudView != null) {
                        TextView v = cloudView.getCloudText();
                        v.setText(property.getText());
                        // Text containing the coming-soon string is aligned to the bottom of the
                        // cloud; other text is centred.
                        if (property.getText().contains(getContext().getResources().getString(R.string.coming_soon_text)))
                            v.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        else
                            v.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                        // The cloud sits on the slice's top edge when the property names this
                        // slice as its top index, otherwise on its bottom edge.
                        positionCloud(cloudView, property.getAdapterIndexTop() == (sliceViewHolder.getAdapterIndex()) ?
                                sliceView.getTop() : sliceView.getBottom());
                    }
                    // cloudIx advances even when no cloud view was left. ix also steps past the
                    // following slice, which is then not checked for a cloud.
                    cloudIx++;
                    ix++;
                }
            }
            //remaining clouds are moved below the visible area
            for (; cloudIx < getChildCount(LAYER_CLOUD); cloudIx++) {
                CloudAnimatedView cloudView = (CloudAnimatedView) getChildAt(cloudIx, getViewClass(LAYER_CLOUD));
                // Passing the view height plus the cloud's height puts the cloud's top at height
                // plus half its height, fully below the view.
                positionCloud(cloudView, getHeight() + cloudView.getMeasuredHeight());
            }
        }
    }

    protected void positionCloud(CloudAnimatedView cv, int absoluteCloudBottom) {
        // Centres the cloud vertically on the given y and pins it to the left edge. With a cloud
        // height of 200 and y of 500, the cloud spans 400 to 600.
        int w = cv.getMeasuredWidth();
        int h = cv.getMeasuredHeight();
        int cloudTop = absoluteCloudBottom - h / 2; //relative to the bottom/top node.
        cv.layout(0, cloudTop, w, cloudTop + h);
        Logger.d("positionCLoud " + cv + " at " + cloudTop);
    }

    protected void positionItems() {
        super.positionItems();
    }

    public int getChildCount() {
        // Counts only map-layer children, so callers of the plain count see slices only. The raw
        // total stays reachable through super.getChildCount.
        return getChildCountFirstLayer();    //will regress to just one layer
    }

    public View getChildAt(int index) {
        // The index counts map slices only, so a child of another layer is never returned here.
        return getChildAt(index, getViewClass(LAYER_MAP));    //will regress to just one layer
    }

    public View getChildAt(int index, Class viewClass) {
        // Walks the raw children in order and returns the index-th one that is an instance of the
        // class, or null when fewer children match.
        int ix = 0;
        for (int childIndex = 0; childIndex < super.getChildCount(); childIndex++) {
            View v = super.getChildAt(childIndex);
            if (viewClass.isInstance(v)) {
                if (ix == index)
                    return v;
                else

                    ix++;
            }
        }
        return null;
    }

    protected Class getViewClass(int layer) {
        // Null for a layer that was never registered.
        return layerViewClasses.get(layer);
    }

    public void setLayerViewClass(Class viewClass, int layer) {
        layerViewClasses.put(layer, viewClass);
    }

    public void setChildAdapter(IChildAdapter adapter, int layer) {
        // Only layers given an adapter here get views added, cached and positioned by the onChild
        // hooks.
        childAdapterMap.put(layer, adapter);
    }

    public int getChildCountFirstLayer() {
        return getChildCountOfType(getViewClass(LAYER_MAP));
    }

    public int getChildCount(int layer) {
        return getChildCountOfType(getViewClass(layer));
    }

    public int getChildCountOfType(Class viewClass) {
        int count = 0;
        for (int ix = 0; ix < super.getChildCount(); ix++) {
            View v = super.getChildAt(ix);
            if (viewClass.isInstance(v))
                count++;
        }

        return count;
    }

    //children are drawn layer by layer, in ascending layer order
    protected int getChildDrawingOrder(int childCount, int i) {
        // Rebuilds the whole mapping for each slot asked. Slots are filled first with map children
        // in raw order, then city, then cloud, so later layers draw on top. A child whose exact
        // class matches no layer gets no slot, and any unmapped slot draws child 0.
        drawingOrderMap.clear();
        int childNum = 0;
        for (int layers = 0; layers < layerViewClasses.size(); layers++) {
            for (int ix = 0; ix < childCount; ix++) {
                // super.getChildAt is needed here because the override answers map slices only.
                final View v = super.getChildAt(ix);
                if (v.getClass().equals(layerViewClasses.get(layers))) {
                    drawingOrderMap.put(childNum, ix);
                    childNum++;
                }
            }
        }

        if (drawingOrderMap.containsKey(i)) {
            return drawingOrderMap.get(i);
        } else {
            return 0;
        }
    }

    protected View getCachedView() {    //map layer cache used by SegmentedListView
        return getCachedView(0);
    }

    protected View getCachedView(int layer) {
        // Returns null when the layer has no cache yet or it is empty, so onChildAdded passes null
        // to the adapter as the view to reuse.
        if (cachedViewsMap.get(layer) == null || cachedViewsMap.get(layer).size() == 0)
            return null;

        return cachedViewsMap.get(layer).removeFirst();
    }

    protected void cacheView(View v) { //map layer cache used by SegmentedListView
        cacheView(v, 0);
    }

    protected void cacheView(View v, int layer) {
        // Creates the layer's list on first use.
        if (cachedViewsMap.get(layer) == null) {
            cachedViewsMap.put(layer, new LinkedList<View>());
        }

        cachedViewsMap.get(layer).addLast(v);
    }

    public int getCityLayerChildBottom(int adapterIndex) {
        // Finds the position ix of the visible slice whose city range holds the adapter index,
        // then the city view with that index. It returns that view's height plus (Y + ix) slice
        // heights, using the first slice's height for every slice. A city height of 80, Y of 0.5,
        // ix of 2 and slice height of 1000 give 80 + 2500 = 2580. Returns 0 when no slice or no
        // city view matches.
        int ix = 0;
        IChildAdapter cityAdapter = childAdapterMap.get(LAYER_CITY);
        int totalChildren = getChildCount();
        for (ix = 0; ix < totalChildren; ix++) {
            View v = getChildAt(ix);
            SliceViewHolder holder = (SliceViewHolder) v.getTag();
            int startIndex = cityAdapter.getStartIndex(getAdapter().getCount() - holder.getAdapterIndex() - 1);
            int endIndex = cityAdapter.getEndIndex(getAdapter().getCount() - holder.getAdapterIndex() - 1);
            if (adapterIndex >= startIndex && adapterIndex <= endIndex) {
                break;
            }
        }

        // ix reaches totalChildren only when the loop ends without a break, meaning no visible
        // slice owns the index.
        if (ix >= totalChildren || totalChildren == 0) {
            Logger.d("no child found from total child count " + totalChildren);
            return 0;
        }

        View parentChildView = getChildAt(0);
        int adapterIx = 0;
        for (int childIx = 0; childIx < getChildCount(LAYER_CITY); childIx++) {
            View child = getChildAt(childIx, getViewClass(LAYER_CITY));
            RelativePositionedViewHolder childViewHolder = (RelativePositionedViewHolder) child
                    .getTag();
            adapterIx = childViewHolder.getAdapterIndex();
            Logger.d("child info " + child.toString());
            if (adapterIx == adapterIndex) {
                int parentTop = child.getHeight();
                int totalTop = parentTop + (int) ((childViewHolder.getY() + ix)
                        * parentChildView.getHeight());
                Logger.d(String.format("child location %d", totalTop));
                return totalTop;
            }
        }

        return 0;
    }

    public boolean isLayoutReady() {
        // Ready once the superclass has marked its children filled and at least one map slice is
        // attached.
        return isChildFilled && getChildCount() > 0;
    }

}
