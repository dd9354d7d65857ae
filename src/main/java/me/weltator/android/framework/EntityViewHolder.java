package me.weltator.android.framework;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import me.weltator.android.MyApplication;
import me.weltator.android.util.ImageLoader;

/**
 * Holder of one list row. EntityAdapter keeps it in the row view's tag and calls
 * bind(entity, view, position) on every getView, which then runs the bindData hook.
 * A tap on the row runs onItemClick, a long press onLongClick. Child views bound with
 * bindClick(id, name) call the public method onClick&lt;Name&gt;(View) of the holder, or
 * onChange&lt;Name&gt;(RatingBar) for a RatingBar.
 */
public abstract class EntityViewHolder<T extends Entity> implements View.OnClickListener {

    public T entity;
    /** Root view of the row, set on every bind. */
    public View view;
    public int position;
    public Context context;

    /** Event names of the child views bound with bindClick, by view id. */
    private final SparseArray<String> eventNames = new SparseArray<String>();

    public EntityViewHolder(Context context) {
        this.context = context;
    }

    /**
     * Takes the row's entity, view and position, then fills the views.
     */
    @SuppressWarnings("unchecked")
    public void bind(Entity entity, View view, int position) {
        this.entity = (T) entity;
        this.view = view;
        this.position = position;
        bindData();
    }

    /** Fills the row's views from entity. */
    public abstract void bindData();

    /** A tap on the row; rows without an action keep this default. */
    public void onItemClick() {
    }

    /**
     * A long press on the row. The press is always consumed, so no tap follows it.
     */
    protected boolean onLongClick() {
        return true;
    }

    /** Asks the row to open its reply input; rows that cannot be replied to keep this default. */
    public void openReply() {
    }

    /** Lets go of what the row holds once it is no longer shown; the default holds nothing. */
    public void release() {
    }

    /**
     * Routes a click on a view bound with bindClick to onClick&lt;Name&gt;(View).
     */
    @Override
    public void onClick(View v) {
        String name = eventNames.get(v.getId());
        if (name != null) {
            invokeHandler("onClick" + capitalize(name), View.class, v);
        }
    }

    public View findView(int id) {
        return view.findViewById(id);
    }

    public void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }

    public void setCount(int id, int count) {
        setText(id, String.valueOf(count));
    }

    /**
     * An image view gets the image at the URL value, any other view the value as its text.
     */
    public void setValue(int id, String value) {
        View target = findView(id);
        if (target instanceof ImageView) {
            loadImage((ImageView) target, value);
        } else {
            ((TextView) target).setText(value);
        }
    }

    public void loadImage(int id, String url) {
        loadImage((ImageView) findView(id), url);
    }

    public void loadImage(ImageView imageView, String url) {
        ImageLoader.INSTANCE.displayImage(url, imageView);
    }

    /**
     * Asks the image host for the image at the given width; the caller sizes the view.
     */
    public void loadImage(int id, String url, int width, int height) {
        loadImage((ImageView) findView(id), url, width, height);
    }

    public void loadImage(ImageView imageView, String url, int width, int height) {
        loadImage(imageView, url + "?w=" + width);
    }

    public void setRating(int id, float rating) {
        ((RatingBar) findView(id)).setRating(rating);
    }

    /** progress runs from 0 to 1 over the bar's range. */
    public void setProgress(int id, double progress) {
        ProgressBar bar = (ProgressBar) findView(id);
        bar.setProgress((int) (progress * bar.getMax()));
    }

    public void showView(int id) {
        showView(findView(id));
    }

    public void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    public void hideView(int id) {
        hideView(findView(id));
    }

    public void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Binds the view with this id to the handler named after name: a click calls
     * onClick&lt;Name&gt;(View), a rating change made by the user on a RatingBar calls
     * onChange&lt;Name&gt;(RatingBar).
     */
    public void bindClick(int id, final String name) {
        View target = findView(id);
        eventNames.put(id, name);
        if (target instanceof RatingBar) {
            ((RatingBar) target).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        invokeHandler("onChange" + capitalize(name), RatingBar.class, ratingBar);
                    }
                }
            });
        } else {
            target.setOnClickListener(this);
        }
    }

    public void unbindClick(int id) {
        eventNames.remove(id);
        findView(id).setOnClickListener(null);
    }

    public void startActivity(Intent intent) {
        context.startActivity(intent);
    }

    /** Width a row has for its content: rows span the screen. */
    public int getAvailableWidth() {
        return MyApplication.screenWidth;
    }

    private void invokeHandler(String methodName, Class<?> argType, Object arg) {
        try {
            Method method = getClass().getMethod(methodName, argType);
            // Holders are often anonymous or package classes.
            method.setAccessible(true);
            method.invoke(this, arg);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(getClass().getName() + " has no " + methodName, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private static String capitalize(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
