/*
 * A custom action bar view that inflates its own layout and shows a title, a subtitle, an icon and
 * a home-as-up image. Its background is chosen when the bar is built. inflateMenu reads a menu XML
 * resource and builds one view for each item. Each view goes into item_layout and is registered in
 * the ActionMenu. An onClick name in the XML is called by reflection on the hosting Activity.
 * After items are added or replaced, the title layout is resized to fill the width the items leave
 * free.
 */
package me.weltator.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import me.weltator.android.MyApplication;
import me.weltator.android.R;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.ToastUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * replaceActionView uses one index both as a child position in item_layout and as a position in
 * menu, so the two are expected to stay in the same order.
 */
@SuppressLint("NewApi")
public class ActionBar extends RelativeLayout{
	
	private Context context;
	/**
	 * Called when the home-as-up image is clicked; while it is null, those clicks do nothing.
	 */
	OnBackPressedListener backPressedListener;

	private ImageView homeAsUpImage;
	private ImageView iconImage;
	private ActionMenu menu;
	
	// receiver of the onClick methods declared in the menu XML
	Object activity;
	/**
	 * Set from the context's runtime class; onClick handlers named in the menu XML are looked up
	 * on it with getMethod. It stays null, like activity, when the context is not an Activity.
	 */
	Class<?> clazz;

	private final String itemTag = "item";
	private final String iconTag = "icon";
	private final String idTag = "id";
	private final String titleTag = "title";
	private final String showAsActionTag = "show_as_action_label";
	private final String onClickTag = "onClick";
	private final String actionViewClassTag = "actionViewClass";
	/**
	 * setActionView passes this as the index, so it always replaces the first menu item.
	 */
	private final int defaultFlags = 0;
	
	// fields
	private String title = "", subtitle = "";
	private boolean displayHomeAsUp = false, displayShowHome = true, homeButtonEnabled = true;
	/**
	 * Ids for items without an "@" id count up from here, so the first two such items get
	 * Integer.MIN_VALUE and Integer.MIN_VALUE + 1.
	 */
	private int nextItemId = Integer.MIN_VALUE;
	
	public ActionMenu getMenu() {
		return menu;
	}
	
	public View getActionBarTitleView() {
		return findViewById(R.id.title_text);
	}
	
	public View getActionBarIconView(){
		return iconImage;
	}

	public ActionBar(Context context) {
		this(context, null);
	}

	/**
	 * The layout must be inflated before updateBackground runs, because the background overrides
	 * look up actionbar_layout inside it.
	 */
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		menu = new ActionMenu();
		LayoutInflater.from(context).inflate(R.layout.c_actionbar, this);
  
		try {
			// If the context is not an Activity, the cast throws and the exception is caught here.
			// Later reflective clicks then fail inside their own catch blocks.
			clazz = context.getClassLoader().loadClass(((Activity)context).getClass().getCanonicalName());
			activity = (Activity)context;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		updateBackground();
		findViews();
		setupListeners();
	}

	private void findViews() {
		homeAsUpImage = (ImageView) findViewById(R.id.homeAsUp_image);
		iconImage = (ImageView) findViewById(R.id.icon_image);
	}

	/**
	 * Looks in FileUtils.dir for a marker file with a fixed name. If that file's content equals
	 * TicketStore.userId, a fixed colour is used and the method returns early. In every other
	 * case, including a missing directory, the default drawable is used.
	 */
	private void updateBackground() {
		if(FileUtils.dir.exists()){
			String[] children = FileUtils.dir.list();
			for (int i = 0; i < children.length; i++) {
				Log.d("debug", children[i]+" --- ");
				if (children[i].equals("jdoe_private_actionbar_background")) {
					if(FileUtils.readFile(new File(FileUtils.dir, children[i])).equals(TicketStore.userId)){
						this.setBackgroundColor(0xFF3344FF);
						return;
					}
				}
			}
		}
		setBackgroundResource(R.drawable.bg_action_bar);
	}
	
	/**
	 * This mirrors the background onto the inner actionbar_layout. It has no null check, so it
	 * must only be called after inflation.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		
		findViewById(R.id.actionbar_layout).setBackgroundResource(resid);
	}
	
	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		
		View layout = findViewById(R.id.actionbar_layout);
		// This check allows the call to arrive before inflation, when actionbar_layout cannot be
		// found yet.
		if (layout != null)
			layout.setBackgroundDrawable(background);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		
		// Like setBackgroundResource, this needs actionbar_layout to exist already.
		findViewById(R.id.actionbar_layout).setBackgroundColor(color);
	}
	
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		
		View layout = findViewById(R.id.actionbar_layout);
		if (layout != null)
			layout.setBackground(background);
	}

	private void setupListeners() {
		homeAsUpImage.setBackgroundResource(R.drawable.bg_actionbar_view);
		homeAsUpImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backPressedListener != null)
					backPressedListener.onBackPressed();
			}
		});
	}

	public void setBackPressedListener(OnBackPressedListener backPressedListener) {
		this.backPressedListener = backPressedListener;
	}

	public void setTitle(String title) {
		// The stored value turns null into "", so getTitle never returns null. The view is made
		// visible even when the title is empty.
		this.title = title == null ? "" : title;
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setText(title);
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Resolves the string resource and goes through the String overload, so the same null handling
	 * and visibility apply.
	 */
	public void setTitle(int titleRes) {
		setTitle(context.getString(titleRes));
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle == null ? "" : subtitle;
		TextView tv = (TextView) findViewById(R.id.subtitle_text);
		tv.setText(subtitle);
		tv.setVisibility(View.VISIBLE);
	}

	public void setSubtitle(int subtitleRes) {
		setSubtitle(context.getString(subtitleRes));
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setIcon(Drawable icon) {
		iconImage.setImageDrawable(icon);
	}

	public void setIcon(int res) {
		setIcon(getResources().getDrawable(res));
	}

	/**
	 * GONE removes the bar from layout, not just from sight.
	 */
	public void hide() {
		setVisibility(GONE);
	}

	/**
	 * Walks the parser events one by one. For each <item> start tag, it collects the attributes
	 * and builds a view from the first that is present: actionViewClass, then icon, then title. A
	 * resource of 0 does nothing.
	 */
	public void inflateMenu(int menuResource) {
		if (menuResource != 0) {
			LinearLayout item_layout = (LinearLayout) findViewById(R.id.item_layout);
			Map<String, String> attributes = new HashMap<String, String>();
			XmlResourceParser parser = getResources().getXml(menuResource);
			boolean haveSearch = false;
			try {
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(
							itemTag)) {
						for (int index = 0; index < parser.getAttributeCount(); index++) {
							// Resource references arrive as "@" followed by a decimal id. The
							// icon, title and id branches strip the "@" and parse the number.
							attributes.put(parser.getAttributeName(index), parser.getAttributeValue(index));
						}
						View view = null;
						// These params are used only when the new view has no layout params of its
						// own.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
						if (attributes.containsKey(actionViewClassTag)) {
							String className = attributes.get(actionViewClassTag);
							try {
								ClassLoader loader = context.getClassLoader();
								// The class needs a public constructor taking a Context. Any
								// failure here sets view to null, so the item is skipped.
								Class<?> viewClass = loader.loadClass(className);
								Constructor<?> constructor = viewClass.getConstructor(Context.class);
								view = (View) constructor.newInstance(context);
								
								if (attributes.containsKey(onClickTag)) {
									final String methodName = attributes.get(onClickTag);
									final View vv = view;
									view.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												// The method is resolved at every click. It must be
												// public and take a single View.
												java.lang.reflect.Method method = clazz.getMethod(methodName, View.class);
												method.invoke(activity, vv);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
								
							} catch (Exception e) {
								e.printStackTrace();
								view = null;
							}
						} else if (attributes.containsKey(iconTag)) {
							// The "@" is stripped, so "@123" gives drawable id 123.
							int id = Integer.parseInt(attributes.get(iconTag).substring(1));
				            final TextView alertButton = new TextView(context);
				            alertButton.setGravity(Gravity.CENTER_VERTICAL);
				            alertButton.setTextColor(Color.WHITE);
				            // The icon is drawn to the left of the text, at its intrinsic size.
				            alertButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(id), null, null, null);
							alertButton.setVisibility(View.VISIBLE);
							if (attributes.containsKey(onClickTag)) {
								final String methodName = attributes.get(onClickTag);
								alertButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											java.lang.reflect.Method method = clazz.getMethod(methodName, View.class);
											method.invoke(activity, alertButton);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
							view = alertButton;

						} else if (attributes.containsKey(titleTag)) {
							String content = attributes.get(titleTag);
							TextView alertButton = new TextView(context);
							alertButton.setGravity(Gravity.CENTER_VERTICAL);
							alertButton.setTextColor(Color.WHITE);
							// An "@" value is a string resource id; any other value is shown as
							// literal text.
							if (content.startsWith("@"))
								alertButton.setText(Integer.parseInt(content.substring(1)));
							else
								alertButton.setText(content);

							if (attributes.containsKey(onClickTag)) {
								final String methodName = attributes.get(onClickTag);
								final View vv = alertButton;
								alertButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											java.lang.reflect.Method method = clazz.getMethod(methodName, View.class);
											method.invoke(activity, vv);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
							
							view = alertButton;
						}
						if (view != null) {
		                    view.setPadding(dpToPx(0), 0, dpToPx(0), 0);
		                    if (view.getLayoutParams() == null) {
		                        item_layout.addView(view, params);
		                    } else {
		                        item_layout.addView(view);       
		                    }
		                    
		                    if (view instanceof SearchView)
		                        haveSearch = true;

		                    view.setBackgroundResource(R.drawable.bg_actionbar_view);
		                    
		                    // insert into main menu
		                    if (attributes.containsKey(idTag)) {
	                            String str = attributes.get(idTag);
	                            if(str.startsWith("@")){
	                            	int id = Integer.parseInt(str.substring(1));
	                            	menu.add(id, view);
	                            }
	                            else
	                                menu.add(nextItemId++, view);
		                    } else {
		                    	menu.add(nextItemId++, view);
		                    }
		                    
						} else {
		                    // This is reached when no view could be built for the item, for
		                    // example when its action view class failed to load.
		                    ToastUtil.show(context, "-------");
						}
						
						// Clearing the map stops one item's attributes from leaking into the next
						// item.
						attributes.clear();
					}
					// The parser advances on every event, not only on item tags.
					parser.next();
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The parser is closed whether the loop ends normally or with an exception.
				parser.close();
			}

			// measure(0, 0) measures with an UNSPECIFIED spec. With a search item present, the
			// title keeps its natural width; otherwise it takes the screen width minus the items'
			// width, e.g. 1080 - 300 = 780.
			if (haveSearch){
				final LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
	            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
	            titleLayout.measure(0, 0);
	            lp.width = titleLayout.getMeasuredWidth();
	            titleLayout.setLayoutParams(lp);
			}
            else{
            	final LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
	            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
	            item_layout.measure(0, 0);
	            lp.width = MyApplication.screenWidth - item_layout.getMeasuredWidth();
	            titleLayout.setLayoutParams(lp);
            }
		}
	}
	
	public void setActionView(View view) {
		replaceActionView(view, defaultFlags + 0);
	}

	/**
	 * An index at or past the menu size does nothing. Otherwise the child at that position is
	 * swapped in both item_layout and menu, and then the title width is recomputed.
	 */
	public void replaceActionView(View view, int index) {
		if (getMenu().size() > index) {
			LinearLayout item_layout = (LinearLayout) findViewById(R.id.item_layout);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			item_layout.removeViewAt(index);
			item_layout.addView(view, index, params);
			Log.d("debug", "-- replace --- ");
			menu.replace(index, view);
			updateTitleWidth();
		}
	}
	
	// Convert dp (dip) to pixel unit (for padding in main menu).
	private int dpToPx(int dp) {
	    float density = getResources().getDisplayMetrics().density;
	    // The 0.5f rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
	    return (int) (dp * density + 0.5f);
	}

	/**
	 * This uses the same width rule as inflateMenu's branch without a search item.
	 */
	public void updateTitleWidth() {
		LinearLayout item_layout = (LinearLayout) findViewById(R.id.item_layout);
		final LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        item_layout.measure(0, 0);
        lp.width = MyApplication.screenWidth - item_layout.getMeasuredWidth();
        titleLayout.setLayoutParams(lp);
	}
	
	public void setDisplayHomeAsUpEnabled(boolean flag) {
		displayHomeAsUp = flag;
		if (displayHomeAsUp)
			homeAsUpImage.setVisibility(View.VISIBLE);
		else
			homeAsUpImage.setVisibility(View.GONE);
	}

	public void setDisplayShowHomeEnabled(boolean flag) {
		displayShowHome = flag;
		if (displayShowHome)
			iconImage.setVisibility(View.VISIBLE);
		else
			iconImage.setVisibility(View.GONE);
	}
	
	public void setHomeButtonEnabled(boolean flag){
		homeButtonEnabled = flag;
		// Only the icon's enabled state changes here; no click listener is attached to the icon in
		// this class.
		iconImage.setEnabled(homeButtonEnabled);
	}

}
