/*
 * Paged list adapter for the feed. It parses each DataMap into an attention, post, vote or batch
 * entity, maps every view type to a layout and a holder, and reshapes the entity list around them.
 * Batches are flattened on arrival so that their first three games sit before the batch row; the
 * holders then expand and collapse batches by editing entities directly. While showProgress is
 * set, each notifyDataSetChanged rebuilds upload progress rows at the top from the two receivers'
 * maps. Holders report measured heights through postFooterPadding so FooterPaddingTask can pad a
 * short list.
 */
package me.weltator.android.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.FeedAttentEntity;
import me.weltator.android.bean.FeedBatchAttendsEntity;
import me.weltator.android.bean.FeedPostEntity;
import me.weltator.android.bean.FeedVoteEntity;
import me.weltator.android.bean.PostProgressEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.LoadListener;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RefreshListener;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.receiver.PostReadyReceiver;
import me.weltator.android.receiver.ReplyReadyReceiver;
import me.weltator.android.util.FileUtils;

@SuppressLint("InflateParams") public class FeedAdapter extends PagedEntityAdapter {
	Context context;
	/**
	 * Handed to BatchAttentsItem and SplitLineItem when they are created. Holders created before
	 * setClickListener is called keep a null.
	 */
	private me.weltator.android.fragment.FeedListFragment clickListener;

	/**
	 * Counts calls to loadMore, and progressCount counts calls to load. Neither counter is reset
	 * in this class.
	 */
	private int addedCount = 0;
	private int progressCount = 0;
	/**
	 * Turns on the rebuild of progress rows in notifyDataSetChanged. While it is false, any
	 * existing progress rows are left in place.
	 */
	public boolean showProgress;

	/**
	 * Measured height per position, appended in order by FooterPaddingTask. While it is null, no
	 * holder queues a measurement.
	 */
	protected List<Integer> itemHeights = null;

	/**
	 * Height the measured rows are padded up to. FooterPaddingTask reads it together with
	 * listView, and keeps its single spacer view in footerView.
	 */
	protected int listHeight;
	protected ListView listView;
	protected View footerView;

	public FeedAdapter(String cellUrl, String cacheKey, Context context) {
		super(cellUrl, cacheKey);
		this.context = context;
		setPlaceholderEnabled(true);
	}

	public void setClickListener(me.weltator.android.fragment.FeedListFragment clickListener) {
		this.clickListener = clickListener;
	}

	public int getAddedCount() {
		return addedCount;
	}

	public int getProgressCount() {
		return progressCount;
	}

	@Override
	public void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
	}

	@Override
	protected void loadMore(LoadListener listener) {
		super.loadMore(listener);
		addedCount++;
	}

	@Override
	public void load(RefreshListener listener) {
		super.load(listener);
		progressCount++;
	}

	@Override
	protected void registerCellTypes(CellTypeRegistry registry) {
		registry.registerType(Entity.ENTITY_TYPE_ATTENT, R.layout.c_attent);
		registry.registerType(Entity.ENTITY_TYPE_USER_GAME, R.layout.c_batch_attent_item);
		registry.registerType(Entity.ENTITY_TYPE_POST, R.layout.c_post);
		registry.registerType(Entity.ENTITY_TYPE_POST_IMG1, R.layout.c_post);
		registry.registerType(Entity.ENTITY_TYPE_POST_IMG2, R.layout.c_post);
		registry.registerType(Entity.ENTITY_TYPE_POST_IMG3, R.layout.c_post);
		registry.registerType(Entity.ENTITY_TYPE_VOTE, R.layout.c_vote);
		registry.registerType(Entity.ENTITY_TYPE_VOTE_IMG1, R.layout.c_vote);
		registry.registerType(Entity.ENTITY_TYPE_VOTE_IMG2, R.layout.c_vote);
		registry.registerType(Entity.ENTITY_TYPE_VOTE_IMG3, R.layout.c_vote);
		registry.registerType(Entity.ENTITY_TYPE_BATCH_ATTENTS, R.layout.c_batch_attents);
		registry.registerType(Entity.ENTITY_TYPE_POST_PROGRESS, R.layout.c_post_progress);
		registry.registerType(Entity.ENTITY_TYPE_POST_PROGRESS_ERROR, R.layout.c_post_progress_error);
		registry.registerType(Entity.ENTITY_TYPE_POST_PROGRESS_SUCCESS, R.layout.c_post_progress_success);
		registry.registerType(Entity.ENTITY_TYPE_EXPAND_ALL_STATUS, R.layout.c_batch_attents);
	}

	@Override
	public void addEntities(List<Entity> entities, boolean toTop) {
		// show the first 3 games of each batch inline
		for (int i = 0; i < entities.size(); ++i) {
			if (entities.get(i).getEntityType() == Entity.ENTITY_TYPE_BATCH_ATTENTS) {
				FeedBatchAttendsEntity entity = (FeedBatchAttendsEntity) entities.get(i);
				// Inserting at i + j pushes the batch entity to the right: games g0, g1, g2 and
				// batch B at i become g0 g1 g2 B. B then becomes the row that expands the rest.
				for (int j = 0; j < entity.userGames.size() && j < 3; ++j) {
					entities.add(i + j, entity.userGames.get(j));
				}
				// With more than three games, B stays at i + 3 and the loop's ++i steps past it.
				// The list passed in is modified in place.
				if (entity.userGames.size() > 3) {
					entity.nextCursor = 3;
					i += 3;
				} else {
					entity.nextCursor = entity.userGames.size();
					// With three or fewer games, B now sits at i + size and is removed. For 2
					// games, i += 1 plus ++i lands on the next record. For 0 games, B itself is
					// removed at i, and i steps back one.
					entities.remove(i + entity.userGames.size());
					i += entity.userGames.size() - 1;
				}
			}
		}
		// A top insert clears every current entity except load-more rows and then puts the new
		// ones before those rows. A refresh therefore replaces the content instead of stacking on
		// it.
		if (toTop) {
            int i = 0;
            while (i < this.entities.size()) {
                if (this.entities.get(i).getEntityType() != Entity.ENTITY_TYPE_LOAD_MORE) {
                    this.entities.remove(i);
                    continue;
                }
                i++;
            }
            Log.d("debug", "size_totop " + this.entities.size());
			this.entities.addAll(0, entities);
			notifyDataSetChanged();
		} else {
			super.addEntities(entities, toTop);
		}
	}

	@Override
	public void notifyDataSetChanged() {
        if (showProgress) {
            // rebuild the publishing progress entries at the top of the list
            int i = 0;
            // Old progress rows are removed first so that repeated calls never duplicate them. i
            // is not advanced after a removal because the next entry shifts into that index.
            while (i < entities.size()) {
                if (entities.get(i) instanceof PostProgressEntity) {
                    entities.remove(i);
                    continue;
                }
                i++;
            }
            for (String filePath : PostReadyReceiver.progressByUri.keySet()) {
                if (new File(filePath).exists()) {
                    Double progress = PostReadyReceiver.progressByUri.get(filePath);
                    if (progress != null) {
                        // Each row goes to index 0, so later map entries end up above earlier
                        // ones. The reply rows added below also end up above all post rows.
                        entities.add(0, new PostProgressEntity(filePath, progress));
                        Log.d("ShareQQHelper", "progress_post " + progress);
                    }
                } else {
                    Log.w("Progress", "file not exists " + filePath);
                }
            }
            for (String filePath : ReplyReadyReceiver.progressByUri.keySet()) {
                if (new File(filePath).exists()) {
                    Double progress = ReplyReadyReceiver.progressByUri.get(filePath);
                    if (progress != null) {
                        entities.add(0, new PostProgressEntity(filePath, progress));
                        Log.d("ShareQQHelper", "progress_reply " + progress);
                    }
                } else {
                    Log.w("Progress", "file not exists " + filePath);
                }
            }
        }
		super.notifyDataSetChanged();
	}

	@Override
	protected Entity parseEntity(DataMap data) {
		Entity entity = null;
		// Read as an int, as the entity constructors read it; an unknown type returns null.
		// Server type codes are not the view types registered above.
		switch (data.getInt("type")) {
			// Codes 1 to 3 share one entity class and codes 7 to 9 share another; code 6 has no
			// case.
			case 1:
			case 2:
			case 3:
				entity = new FeedAttentEntity(data);
				break;
			case 4:
				entity = new FeedPostEntity(data);
				break;
			case 5:
				entity = new FeedVoteEntity(data);
				break;
			case 7:
			case 8:
			case 9:
				entity = new FeedBatchAttendsEntity(data);
				break;
		}
		return entity;
	}

    @Override
    protected void configureRequest(RequestParams params) {
    }

    /**
     * Each holder receives this adapter so it can edit entities and reach postFooterPadding. A
     * view type without a case returns null.
     */
    @Override
	protected EntityViewHolder<?> createCell(int viewType) {
		Log.d("debug", "entity = " + viewType);
		switch (viewType) {
			case Entity.ENTITY_TYPE_ATTENT:
                return new BatchAttentsItem(this, this.context, clickListener);
			case Entity.ENTITY_TYPE_VOTE:
			case Entity.ENTITY_TYPE_VOTE_IMG1:
			case Entity.ENTITY_TYPE_VOTE_IMG2:
			case Entity.ENTITY_TYPE_VOTE_IMG3:
                return new VoteItem(this, context);
			case Entity.ENTITY_TYPE_POST:
			case Entity.ENTITY_TYPE_POST_IMG1:
			case Entity.ENTITY_TYPE_POST_IMG2:
			case Entity.ENTITY_TYPE_POST_IMG3:
                return new PostItem(this, this.context);
			case Entity.ENTITY_TYPE_USER_GAME:
                return new SplitLineItem(this, this.context, clickListener);
			case Entity.ENTITY_TYPE_BATCH_ATTENTS:
                return new ExpandableBatchItem(this, this.context);
			case Entity.ENTITY_TYPE_POST_PROGRESS:
                return new PublishProgressItem(this, context);
			case Entity.ENTITY_TYPE_POST_PROGRESS_ERROR:
                return new PostRetryItem(this, context);
			case Entity.ENTITY_TYPE_POST_PROGRESS_SUCCESS:
                return new PostSuccessItem(this, context);
			case Entity.ENTITY_TYPE_EXPAND_ALL_STATUS:
                return new ExpandBatchTailItem(this, context);
		}
		return null;
	}

	@Override
	public boolean deleteEntity(int type, String entityId) {
		// The scan below runs only when the base class's deleteEntity returns false.
		if (super.deleteEntity(type, entityId)) {
			return true;
		}
		if (entities == null) {
			return false;
		}
		for (int i = 0; i < entities.size(); ++i) {
			Entity entity = entities.get(i);
			// The type check does not depend on i, so for a non-post type the loop matches
			// nothing. For a post type, the first FeedPostEntity with the same post id is removed.
			if (entity instanceof FeedPostEntity && (Entity.ENTITY_TYPE_POST == type ||
					Entity.ENTITY_TYPE_POST_IMG1 == type ||
					Entity.ENTITY_TYPE_POST_IMG2 == type ||
					Entity.ENTITY_TYPE_POST_IMG3 == type) && ((FeedPostEntity) entity).post.id.equals(entityId)) {
				entities.remove(i);
				// The whole cache file is deleted rather than edited, and the list is refreshed
				// before returning true.
				if (getCachePath() != null) {
					FileUtils.deleteFile(new File(getCachePath()));
				}
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * View.post queues the task on the view's UI thread, so it runs after the current bindData has
	 * returned rather than inside it.
	 */
	protected void postFooterPadding(final View view, final int position, int height) {
		view.post(new FooterPaddingTask(this, position, view));
	}
}
