/*
 * Searches text tags through "tag/search" for the query and, on tap, writes the chosen name into
 * the activity's content buffer in place of the tag being typed. While the query is null,
 * requestPage does nothing. A nonempty page hides activity.scrollView, the same view
 * TextTagLoadTask hides when it finds no tags.
 */
package me.weltator.android.activity;

import android.util.Log;

import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.TagEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.util.ToastUtil;

class TextTagSearchTask extends PagedEntityAdapter {
	final AddTextTagToPostActivity activity;
	String query;

	public TextTagSearchTask(AddTextTagToPostActivity activity, String query) {
		super("tag/search", "tags");
		this.activity = activity;
		this.query = query;
	}

	@Override
	public void requestPage(String path, ChangeListener stateListener) {
		if (query != null) {
			super.requestPage(path, stateListener);
		}
	}

	@Override
	public void addEntities(List<Entity> appendEntities, boolean cleanList) {
		super.addEntities(appendEntities, cleanList);
		// Only pages with entries hide the view; an empty page leaves it as it was.
		if (appendEntities.size() > 0) {
			activity.hideView(activity.scrollView);
		}
	}

	@Override
	protected Entity parseEntity(DataMap dataMap) {
		TagEntity entity = new TagEntity(dataMap);
		return entity;
	}

	@Override
	protected void configureRequest(RequestParams requestParams) {
		requestParams.addParam("tag", query);
	}

	@Override
	protected void registerCellTypes(CellTypeRegistry registry) {
		registry.registerType(Entity.ENTITY_TYPE_TAG, R.layout.c_tag);
	}

	@Override
	protected EntityViewHolder<TagEntity> createCell(int entityType) {
		return new EntityViewHolder<TagEntity>(activity.getContext()) {

			@Override
			public void bindData() {
				setText(R.id.name, entity.name);
			}

			@Override
			public void onItemClick() {
				// The limit is 10 text tags, and at the limit a toast is shown with no edit made.
				if (activity.tags.size() >= 10) {
					ToastUtil.show(activity.getContext(), "文本标签数已达到上限");
				} else {
					// The search starts at tagStartIndex. If the bracketed text is not found, a
					// toast is shown and nothing changes.
					int start = activity.contentBuilder.indexOf("<" + activity.currentTagText + ">", activity.tagStartIndex);
					if(start == -1) {
						ToastUtil.show(activity.getContext(), "光标定位异常");
						return;
					}
					Log.e("error", activity.contentBuilder.substring(start + 1, start + 1 +activity.currentTagText.length()));
					Log.e("error", activity.contentBuilder.toString());
					// Only the text between the brackets is replaced, so the brackets stay.
					// Example: "x <ab> y" with "ab" found at 2 replaces characters 3 to 5 and
					// gives "x <name> y".
					activity.contentBuilder.replace(start + 1, start + 1 + activity.currentTagText.length(), entity.name.trim());
					Log.e("error", activity.contentBuilder.toString());
					activity.tagEditText.append(" ");		
				}
			}
		};
	}
}
