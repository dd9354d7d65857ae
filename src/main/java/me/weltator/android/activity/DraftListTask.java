/*
 * Lists post drafts saved as files instead of loading them from a server: the base is built with
 * null path and key, and requestPage reads the draft folder again. reloadDrafts runs from the
 * constructor, on each page request and after each delete. It turns every ".json" file into a
 * DraftEntity, newest first, and replaces the whole list through setEntities. Each row shows a
 * title and time, deletes its draft after confirmation, or opens it in NewPostActivity through the
 * title.
 */
package me.weltator.android.activity;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.DraftEntity;
import me.weltator.android.framework.CellTypeRegistry;
import me.weltator.android.framework.ChangeListener;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.Entity;
import me.weltator.android.framework.EntityViewHolder;
import me.weltator.android.framework.PagedEntityAdapter;
import me.weltator.android.framework.RequestParams;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DialogUtil;
import me.weltator.android.util.FileUtils;
import org.apache.commons.lang3.StringUtils;

class DraftListTask extends PagedEntityAdapter {
    final DraftBoxActivity activity;
    
    public DraftListTask(DraftBoxActivity activity) {
        super(null, null);
        this.activity = activity;
        reloadDrafts();
    }
    
    public void reloadDrafts() {
        List<Entity> entities = new ArrayList<Entity>();
        File draftFolder = FileUtils.getFolder(2);
        File[] files = draftFolder.listFiles();
        // listFiles returns null when the path is not a readable directory, and then the list is
        // set to empty.
        if (files != null) {
        	// Newest drafts first
        	Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					return compareByModified(object1, object2);
				}
				
				public int compareByModified(File object1, File object2) {
					if (object1.lastModified() > object2.lastModified()) {
				        return -1;
				    } else if (object1.lastModified() == object2.lastModified()) {
				        return 0;
				    } else {
				        return 1;
				    }
				}
			});
            for (File df : files) {
                // Only ".json" files become rows, so a draft's companion data file in the same
                // folder is skipped.
                if (df.getName().endsWith(".json")) {
                    String uri = df.getAbsolutePath();
                    DraftEntity entity = new DraftEntity(uri, df.lastModified());
                    entities.add(entity);
                }
            }
        }
        // Setting the full list each time is what makes deleted drafts disappear after
        // reloadDrafts.
        setEntities(entities);
    }
    
    /**
     * A page is the whole folder: it is read again, which also drops the load-more row, and
     * there is never more.
     */
    @Override
    public void requestPage(String cursor, ChangeListener listener) {
        reloadDrafts();
        if (listener != null) {
            listener.onChanged(false);
        }
    }

    @Override
    protected Entity parseEntity(DataMap dataMap) {
        return null;
    }

    @Override
    protected void configureRequest(RequestParams requestParams) {
    }

    @Override
    protected void registerCellTypes(CellTypeRegistry registry) {
        registry.registerType(Entity.ENTITY_TYPE_DRAFT, R.layout.c_draft);
    }
    
    @Override
    protected EntityViewHolder<?> createCell(int entityType) {
        return new EntityViewHolder<DraftEntity>(activity.getContext()) {
            @Override
            public void bindData() {
                
                // StringUtils.isBlank is true for null, empty or whitespace-only titles, and those
                // rows show a fixed placeholder text.
                if(!StringUtils.isBlank(this.entity.title)) {
                	setText(R.id.title, this.entity.title);
                } else {
                	setText(R.id.title, "未命名");
                }
                
                setText(R.id.time, DateFormatter.INSTANCE.format(this.entity.time));
                
                bindClick(R.id.delete, "delete");
                bindClick(R.id.title, "title");
            }
            
            public void onClickDelete(View view) {
                DialogUtil.showConfirmDialog(activity, activity.getString(R.string.delete_draft_alert), new ActionListener() {

					@Override
					public void onAction() {
						// Remove the draft's .json file and the data file beside it
						String uri = entity.fileUri.getPath();
	                    // Stripping the suffix gives the companion data file, for example
	                    // "/d/abc.json" becomes "/d/abc". The return values of both deletes are
	                    // ignored, and the reload shows whatever files remain.
	                    String dataUri = uri.substring(0, uri.length() - ".json".length());
	                    new File(uri).delete();
	                    new File(dataUri).delete();
	                    reloadDrafts();
					}}, null);
            }
            
            public void onClickTitle(View view) {
                Intent intent = new Intent(context, NewPostActivity.class);
                intent.setData(entity.fileUri);
                // The source_activity extra carries this activity's toString under a key read from
                // resources. Request code 1 marks this launch in the activity's result callback.
                intent.putExtra(activity.getString(R.string.source_activity), activity.toString());
                activity.startActivityForResult(intent, 1);
            }
            
            @Override
            public void onItemClick() {
            }
        };
    }
}
