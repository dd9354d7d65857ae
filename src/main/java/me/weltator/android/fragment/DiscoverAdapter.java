/*
 * Adapter for the discovery list in RecommendPersonFragment. The paged base class loads the
 * "discovery" endpoint and caches it as discovery.json in the activity's cache directory. Each
 * entry is parsed into a DiscoverEntity, which a DiscoverItemHolder binds. Every load and loadMore
 * call also increments the fragment's refresh or load-more counter, and the fragment reports both
 * when it stops. The adapter also keeps a banner height shared by all holders and builds the
 * platform icon rows they ask for.
 */
package me.weltator.android.fragment;

import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.DiscoverEntity;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.LoadListener;
import me.weltator.android.framework.RefreshListener;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.util.ImageLoader;

class DiscoverAdapter extends PagedEntityAdapter {
    /**
     * Pixel height used for every row's banner. A value of 0 means it has not been worked out yet,
     * and the first DiscoverItemHolder to bind sets it.
     */
    int bannerHeight;
    final RecommendPersonFragment fragment;

    public DiscoverAdapter(RecommendPersonFragment fragment) {
        super("discovery", "discovery");
        this.fragment = fragment;
        this.bannerHeight = 0;
    }

    @Override
    protected String getCachePath() {
        // Dereferences getActivity(), so it is only usable while the fragment is attached.
        return new File(this.fragment.getActivity().getCacheDir(), "discovery.json").getAbsolutePath();
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry types) {
        types.registerType(Entity.ENTITY_TYPE_DISCOVER, R.layout.c_discovery);
    }

    @Override
    protected Entity parseEntity(DataMap data) {
        return new DiscoverEntity(data);
    }

    /**
     * Discovery requests get no parameters beyond those the base adapter adds.
     */
    @Override
    protected void configureRequest(RequestParams params) {
    }

    @Override
    protected void loadMore(LoadListener listener) {
        // The counter is bumped after the base call, whether or not the load succeeds.
        super.loadMore(listener);
        this.fragment.loadMoreCount = this.fragment.loadMoreCount + 1;
    }

    @Override
    public void load(RefreshListener listener) {
        super.load(listener);
        this.fragment.refreshCount = this.fragment.refreshCount + 1;
    }

    /**
     * Existing icons are cleared first so a recycled row does not pile up icons, and an empty list
     * leaves the row empty. Each icon gets wrap_content width (-2) and the fixed
     * platform_icon_height, and keeps its aspect ratio.
     */
    void showPlatformIcons(List<String> icons, LinearLayout platformsLayout) {
        platformsLayout.removeAllViews();
        for (int i = 0; i < icons.size(); i++) {
            ImageView imageView = new ImageView(this.fragment.getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, this.fragment.getActivity().getResources().getDimensionPixelSize(R.dimen.platform_icon_height));
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            ImageLoader.INSTANCE.displayImage(icons.get(i), imageView);
            platformsLayout.addView(imageView, params);
        }
    }

    @Override
    protected EntityViewHolder<?> createCell(int viewType) {
        // The same holder class serves every view type, so viewType is not consulted.
        return new DiscoverItemHolder(this, this.fragment.getActivity());
    }
}
