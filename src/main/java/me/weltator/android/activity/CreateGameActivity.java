/*
 * Collects the fields of a new game entry and posts them as one JSON string to the "game/create"
 * API. Option lists for five category kinds are fetched on start by loadCategories and filled in
 * by its callback. The click handlers open multi-choice dialogs that rewrite the matching selected
 * lists in place, along with the "/"-joined text of the tapped view. An icon comes either from the
 * installed package named in the launching intent or from a picked image; setIcon crops it to a
 * square, uploads it in the background and leaves the returned URL in iconUrl for onClickNext.
 * onSaveInstanceState writes each field under a key that onCreate reads back when the activity is
 * recreated.
 */
package me.weltator.android.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.apache.commons.lang3.StringUtils;
import me.weltator.android.R;
import me.weltator.android.bean.CategoryEntity;
import me.weltator.android.dialog.ActionListener;
import me.weltator.android.dialog.ConfirmDialog;
import me.weltator.android.dialog.ConfirmDialogBuilder;
import me.weltator.android.dialog.ItemCheckListener;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.DensityUtil;
import me.weltator.android.util.FileUtils;
import me.weltator.android.util.HttpUtil;
import me.weltator.android.util.ImageUtil;
import me.weltator.android.util.LocalGameManager;
import me.weltator.android.util.StringUtil;
import me.weltator.android.util.ToastUtil;

public class CreateGameActivity extends BaseActivity {
    /**
     * Taken from the "packagename" intent extra. When not blank, it selects the installed icon in
     * onCreate, is sent as "pkg", and is written to a file after a successful create.
     */
    String packageName;//this is not final
    /**
     * Holds the URL returned by the icon upload, or the value restored from saved state. It is
     * sent as "icon" only when not blank, so a failed or skipped upload just leaves the key out.
     */
    String iconUrl;

    /**
     * Option lists for the five dialogs, empty until loadCategories succeeds and then replaced by
     * new lists. The click handlers read these fields at click time, so a dialog opened before the
     * response arrives shows no items.
     */
    List<CategoryEntity> genres = new ArrayList<CategoryEntity>(0);
    List<CategoryEntity> playerNumbers = new ArrayList<CategoryEntity>(0);
    List<CategoryEntity> viewPorts = new ArrayList<CategoryEntity>(0);
    List<CategoryEntity> themes = new ArrayList<CategoryEntity>(0);
    List<CategoryEntity> platforms = new ArrayList<CategoryEntity>(0);

    /**
     * Current selections, which showSelectDialog clears and refills in place, so each dialog must
     * be handed the field itself. onCreate replaces them with restored lists, and onClickNext
     * reads their ids.
     */
    private List<CategoryEntity> selectedGenres = new ArrayList<CategoryEntity>(0);
    private List<CategoryEntity> selectedPlayerNumbers = new ArrayList<CategoryEntity>(0);
    private List<CategoryEntity> selectedViewPorts = new ArrayList<CategoryEntity>(0);
    private List<CategoryEntity> selectedThemes = new ArrayList<CategoryEntity>(0);
    private List<CategoryEntity> selectedPlatforms = new ArrayList<CategoryEntity>(0);
    /**
     * 发售时间
     */
    private long onlineTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request starts before the form is filled or restored. Its callback only assigns the
        // option lists, and on failure it closes the activity.
        loadCategories();

        // set name
        CharSequence name = getIntent().getCharSequenceExtra("name");
        // A blank or missing name extra leaves the field as laid out.
        if (!StringUtils.isBlank(name)) {
            ((TextView)findViewById(R.id.name)).setText(name);
        }

        // set packageName
        packageName = getIntent().getStringExtra("packagename");
        // set icon from the installed package
        if (!StringUtils.isEmpty(packageName)) {
            // When a package name is passed, its installed icon is cropped and uploaded right
            // away; icons that are not a BitmapDrawable are drawn onto a new bitmap first.
            List<PackageInfo> installedPackages = LocalGameManager.INSTANCE.getInstalledPackages();
            // Only the first installed package with an equal name is used; when none matches, no
            // icon is set and nothing is uploaded.
            for (int i = 0; i < installedPackages.size(); i++) {
                if (packageName.equals(installedPackages.get(i).packageName)) {
                    // On recreation this upload runs again: iconUrl is first restored below and
                    // later replaced if the new upload returns a URL.
                    setIcon(drawableToBitmap(installedPackages.get(i).applicationInfo.loadIcon(getPackageManager())));
                    break;
                }
            }
        }

        // recover form saved state
        if (null != savedInstanceState) {
            // A missing key gives null, which onClickNext treats like no icon.
            iconUrl = savedInstanceState.getString("icon");
            // recover name and ename
            String nameString = savedInstanceState.getString("name");
            ((EditText)findViewById(R.id.name)).setText(nameString);
            String enameString = savedInstanceState.getString("ename");
            ((EditText)findViewById(R.id.ename)).setText(enameString);

            // recover alias
            if (savedInstanceState.containsKey("alias")) {
                // The aliases were saved as one comma-joined string in onSaveInstanceState, so
                // splitting on commas rebuilds the list.
                List<String> aliasList = Arrays.asList(savedInstanceState.getString("alias").split(","));
                ViewGroup aliasLayout = (ViewGroup) findViewById(R.id.alias);
                for (String alias : aliasList) {
                    View line = new View(getContext());
                    // Divider height comes from a dimension resource, while each alias row is a
                    // fixed 49 dp converted to pixels.
                    ViewGroup.LayoutParams lineLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.half_dp));
                    ViewGroup.LayoutParams aliasLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)DensityUtil.INSTANCE.dpToPx(49.0F));
                    line.setBackgroundColor(getResources().getColor(R.color.normal_split_line_color));
                    EditText aliasEdit = (EditText) getLayoutInflater().inflate(R.layout.v_create_game_alias, null);
                    aliasEdit.setText(alias);
                    // Each alias adds a divider and then an edit field just before the last two
                    // children, so those two stay at the end. With children [A, B, C], the divider
                    // goes to index 1, giving [A, line, B, C], and the edit field to index 4 - 2 =
                    // 2, giving [A, line, edit, B, C].
                    aliasLayout.addView(line, aliasLayout.getChildCount() - 2, lineLp);
                    aliasLayout.addView(aliasEdit, aliasLayout.getChildCount() - 2, aliasLp);
                }
            }

            // recover selected category
            selectedGenres = CategoryEntity.fromJSONList(savedInstanceState.getStringArrayList("selectedGenres"));
            ((TextView)findViewById(R.id.genre)).setText(joinNames(selectedGenres));
            // As with the genres above, the saved JSON strings are turned back into entities, and
            // the view text is rebuilt with joinNames, because showSelectDialog pre-checks items
            // by splitting that text on "/", not by reading these lists.
            selectedPlayerNumbers = CategoryEntity.fromJSONList(savedInstanceState.getStringArrayList("selectedPlayerNumbers"));
            ((TextView)findViewById(R.id.player_count)).setText(joinNames(selectedPlayerNumbers));
            selectedViewPorts = CategoryEntity.fromJSONList(savedInstanceState.getStringArrayList("selectedViewPorts"));
            ((TextView)findViewById(R.id.view_port)).setText(joinNames(selectedViewPorts));
            selectedThemes = CategoryEntity.fromJSONList(savedInstanceState.getStringArrayList("selectedThemes"));
            ((TextView)findViewById(R.id.theme)).setText(joinNames(selectedThemes));
            selectedPlatforms = CategoryEntity.fromJSONList(savedInstanceState.getStringArrayList("selectedPlatforms"));
            ((TextView)findViewById(R.id.platform)).setText(joinNames(selectedPlatforms));

            // recover others
            String websiteString = savedInstanceState.getString("website");
            ((EditText)findViewById(R.id.website)).setText(websiteString);
            String onlineDateString = savedInstanceState.getString("onlineDate");
            ((EditText)findViewById(R.id.time_online)).setText(onlineDateString);
            String developer = savedInstanceState.getString("developer");
            ((EditText)findViewById(R.id.developer)).setText(developer);
            String desc = savedInstanceState.getString("desc");
            ((EditText)findViewById(R.id.desc)).setText(desc);
        }

        getCustomActionBar().setTitle(R.string.actionbar_create_game);
    }

    /**
     * Returns the drawable's own bitmap when it already wraps one; otherwise it renders the
     * drawable at its intrinsic size into a new ARGB_8888 bitmap.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, and Bitmap.createBitmap rejects sizes below
        // 1, so each side is clamped to at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas so the drawable fills the new bitmap instead of
        // drawing at its default bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Builds the "/"-separated names shown in the category views, with no trailing separator. For
     * names RPG and Puzzle the result is "RPG/Puzzle", and null or an empty list gives an empty
     * string.
     */
    private String joinNames(List<CategoryEntity> categories) {
        if(null != categories) {
            StringBuilder builder = new StringBuilder("");
            for(int i=0;i<categories.size();i++) {
                if (i < categories.size() - 1) {
                    builder.append(categories.get(i).name + "/");
                } else {
                    builder.append(categories.get(i).name);
                }
            }
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * Fetches the option lists for all five category kinds with one "category/common" request,
     * keeping the loading indicator up until it answers.
     */
    private void loadCategories() {
        showLoading();
        ApiClient.requestWithCallback("category/common", ApiClient.newParams(), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap response) {
                // The indicator is hidden before any parsing, so it is cleared even if a later
                // step here throws.
                hideLoading();
                List<Map<String,Object>> maps;

                // Each response key maps to one field: "genres", "numbers" for player counts,
                // "views" for viewports, "themes" and "platforms". Every entry map is wrapped in a
                // DataMap and turned into a CategoryEntity.
                maps = response.getMapList("genres");
                genres = new ArrayList<CategoryEntity>(maps.size());
                for (Map<String,Object> map : maps) {
                    CategoryEntity category = new CategoryEntity(new DataMap(map));
                    genres.add(category);
                }

                maps = response.getMapList("numbers");
                playerNumbers = new ArrayList<CategoryEntity>(maps.size());
                for (Map<String,Object> map : maps) {
                    CategoryEntity category = new CategoryEntity(new DataMap(map));
                    playerNumbers.add(category);
                }

                maps = response.getMapList("views");
                viewPorts = new ArrayList<CategoryEntity>(maps.size());
                for (Map<String,Object> map : maps) {
                    CategoryEntity category = new CategoryEntity(new DataMap(map));
                    viewPorts.add(category);
                }

                maps = response.getMapList("themes");
                themes = new ArrayList<CategoryEntity>(maps.size());
                for (Map<String,Object> map : maps) {
                    CategoryEntity category = new CategoryEntity(new DataMap(map));
                    themes.add(category);
                }

                maps = response.getMapList("platforms");
                platforms = new ArrayList<CategoryEntity>(maps.size());
                for (Map<String,Object> map : maps) {
                    CategoryEntity category = new CategoryEntity(new DataMap(map));
                    platforms.add(category);
                }
            }

            @Override
            public void onError(Meta meta) {
                hideLoading();
                ToastUtil.show(getContext(), getString(R.string.net_error));
                // Without the platform list no platform can be selected, and onClickNext requires
                // one, so the activity is closed after the toast.
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_create_game;
    }

    @Override
    protected int getMenuId() {
        return R.menu.highlighted_confirm;
    }

    /**
     * Validates the form, builds the game JSON and sends it. Only the name and at least one
     * platform are required, and blank optional fields are left out of the JSON.
     */
    public void onClickNext(View view) {
        String name = ((EditText)findViewById(R.id.name)).getText().toString();
        if (StringUtils.isBlank(name)) {
            ToastUtil.show(getContext(), getString(R.string.please_input_game_name));
            return;
        }
        if (selectedPlatforms.size() == 0) {
            ToastUtil.show(getContext(), getString(R.string.please_input_game_platform));
            return;
        }

        JSONObject game = new JSONObject();
        if (!StringUtils.isBlank(iconUrl)) {
            // save icon
            game.put("icon", iconUrl);
        }
        if (!StringUtils.isBlank(packageName)) {
            // save package name
            game.put("pkg", packageName);
        }
        // The same name is sent under both "cname" and "title".
        game.put("cname",name);
        // save name as title
        game.put("title",name);

        // save ename
        String ename = ((EditText)findViewById(R.id.ename)).getText().toString();
        if (!StringUtils.isBlank(ename)) {
            game.put("ename", ename);
        }

        // save alias
        ViewGroup aliasLayout = (ViewGroup) findViewById(R.id.alias);
        JSONArray aliasJsonArray = new JSONArray();
        // Only EditText children count as aliases, so the divider views are skipped, and blank
        // entries are dropped. The "alias" key is always sent, as an empty array when nothing was
        // typed.
        for (int i = 0; i < aliasLayout.getChildCount(); i++) {
            if (aliasLayout.getChildAt(i) instanceof EditText) {
                String alias = ((EditText)aliasLayout.getChildAt(i)).getText().toString();
                if (!StringUtils.isBlank(alias)) {
                    aliasJsonArray.add(alias);
                }
            }
        }
        game.put("alias", aliasJsonArray);

        // save categories
        JSONArray categories = new JSONArray();
        // The ids from all five selections go into one flat "categoryId" array, in the order
        // genres, platforms, player numbers, themes, viewports.
        for (CategoryEntity category : selectedGenres) {categories.add(category.id);}
        for (CategoryEntity category : selectedPlatforms) {categories.add(category.id);}
        for (CategoryEntity category : selectedPlayerNumbers) {categories.add(category.id);}
        for (CategoryEntity category : selectedThemes) {categories.add(category.id);}
        for (CategoryEntity category : selectedViewPorts) {categories.add(category.id);}
        game.put("categoryId", categories);

        // save official website
        String website = ((EditText)findViewById(R.id.website)).getText().toString();
        if (!StringUtils.isBlank(website)) {
            game.put("website", website);
        }

        // save online date
        String dateString = ((EditText)findViewById(R.id.time_online)).getText().toString();
        // The date is read back from the text the picker wrote rather than from onlineTime. Only
        // isEmpty is checked, and a parsed value that is zero or negative is left out.
        if (!dateString.isEmpty()) {
            long timestamp = DateFormatter.INSTANCE.parseDate(dateString);
            if (timestamp > 0) {
                game.put("onlineDate", timestamp);
            }
        }

        // save developer
        String developer = ((EditText)findViewById(R.id.developer)).getText().toString();
        if (!StringUtils.isBlank(developer)) {
            game.put("developer", developer);
        }

        // save description
        String desc = ((EditText)findViewById(R.id.desc)).getText().toString();
        if (!StringUtils.isBlank(desc)) {
            game.put("desc", desc);
        }

        showLoading();
        // The whole JSON object is sent as a single "data" parameter.
        ApiClient.requestWithCallback("game/create", ApiClient.newParams().addParam("data", game.toString()), new ResponseCallback() {

            @Override
            public void onSuccess(DataMap response) {
                hideLoading();
                ToastUtil.show(getContext(), getString(R.string.create_game_success));
                FlurryAgent.logEvent(getString(R.string.complete_create_game));
                if (!StringUtils.isBlank(packageName)) {
                    // After success, the package name followed by a comma is written to
                    // create_game_pkg.dat under FileUtils.dir; nothing is written when no package
                    // name was passed.
                    File file = new File(FileUtils.dir, "create_game_pkg.dat");
                    FileUtils.writeString(packageName + ",", file);
                }

                // The caller receives RESULT_OK before the activity closes.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Meta meta) {
                hideLoading();
                // On failure the form stays open for another try. The error code is put into the
                // message, or an empty string when no meta came back.
                ToastUtil.show(getContext(), getString(R.string.create_game_failture, meta != null ? meta.getCode() : ""));
            }
        });
    }

    /**
     * Stores each field under the key that onCreate reads on recreation, so a key renamed here
     * must be renamed there too.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("icon", iconUrl);
        outState.putString("name", ((EditText)findViewById(R.id.name)).getText().toString());
        outState.putString("ename", ((EditText)findViewById(R.id.ename)).getText().toString());
        ViewGroup aliasLayout = (ViewGroup) findViewById(R.id.alias);
        List<String> aliasList = new ArrayList<String>();
        for (int i = 0; i < aliasLayout.getChildCount(); i++) {
            if (aliasLayout.getChildAt(i) instanceof EditText) {
                String alias = ((EditText)aliasLayout.getChildAt(i)).getText().toString();
                if (!StringUtils.isBlank(alias)) {
                    aliasList.add(alias);
                }
            }
        }
        // Blank aliases are dropped and the rest joined with commas, matching the split in
        // onCreate.
        outState.putString("alias", StringUtil.join(aliasList, ","));
        // Selections are kept as lists of JSON strings from CategoryEntity.asJSONList, the form
        // that CategoryEntity.fromJSONList reads back.
        outState.putStringArrayList("selectedGenres", CategoryEntity.asJSONList(selectedGenres));
        outState.putStringArrayList("selectedPlayerNumbers", CategoryEntity.asJSONList(selectedPlayerNumbers));
        outState.putStringArrayList("selectedViewPorts", CategoryEntity.asJSONList(selectedViewPorts));
        outState.putStringArrayList("selectedThemes", CategoryEntity.asJSONList(selectedThemes));
        outState.putStringArrayList("selectedPlatforms", CategoryEntity.asJSONList(selectedPlatforms));
        outState.putString("website", ((EditText)findViewById(R.id.website)).getText().toString());
        outState.putString("onlineDate", ((EditText)findViewById(R.id.time_online)).getText().toString());
        outState.putString("developer", ((EditText)findViewById(R.id.developer)).getText().toString());
        outState.putString("desc", ((EditText)findViewById(R.id.desc)).getText().toString());
    }

    /**
     * Opens a content picker for any image type; request code 2 is the one onActivityResult
     * handles. The extra carries this activity's toString, which returns a string resource.
     */
    public void onClickIcon(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(getString(R.string.source_activity), this.toString());
        startActivityForResult(intent, 2);
    }

    public void onClickAddAlias(View view) {
        ViewGroup aliasLayout = (ViewGroup) findViewById(R.id.alias);
        // Each alias adds two children, so (children - 1) / 2 gives the alias count; with 21
        // children that is 10, and the add is refused.
        int aliasCount = (aliasLayout.getChildCount() - 1) / 2;
        if (aliasCount >= 10) {
            ToastUtil.show(getContext(), getString(R.string.game_alias_count_at_most));
        } else {
            View line = new View(getContext());
            ViewGroup.LayoutParams lineLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.half_dp));
            ViewGroup.LayoutParams aliasLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)DensityUtil.INSTANCE.dpToPx(49.0F));
            line.setBackgroundColor(getResources().getColor(R.color.normal_split_line_color));
            EditText aliasEdit = (EditText) getLayoutInflater().inflate(R.layout.v_create_game_alias, null);
            // Same insertion as in the restore path of onCreate: divider, then edit field, both
            // before the last two children.
            aliasLayout.addView(line, aliasLayout.getChildCount() - 2, lineLp);
            aliasLayout.addView(aliasEdit, aliasLayout.getChildCount() - 2, aliasLp);
        }
    }

    /**
     * Shows a multi-choice dialog for one category kind and, on OK, replaces the contents of
     * selectedEntity and the text of textView. Cancel leaves both unchanged, because the check
     * states live in a list local to this call.
     */
    void showSelectDialog(View textView, final List<CategoryEntity> itemEntities,  final String title, final List<CategoryEntity> selectedEntity) {
        final TextView categoryText = (TextView) textView;
        // Initial checks come from the view's "/"-joined text, and items are matched by display
        // name, so two entries sharing a name are checked together.
        List<String> selectedList = Arrays.asList(categoryText.getText().toString().split("/"));
        final List<String> items= new ArrayList<String>();
        for (int i = 0; i < itemEntities.size(); i++) {
            items.add(itemEntities.get(i).name);
        }
        final List<Boolean> checked = new ArrayList<Boolean>();
        for (int i = 0; i < items.size(); i++) {
            checked.add(selectedList.contains(items.get(i)));
        }
        new ConfirmDialogBuilder(this).setTitle(getString(R.string.alert_select_name, title))
        .setMultiChoiceItems(items, checked, new ItemCheckListener() {
            @Override
            public void onItemChecked(ConfirmDialog dialog, int which, boolean isCheck) {
                // Only the local checked list changes while the dialog is open.
                checked.set(which, isCheck);
            }
        }).setOkButton(null, new ActionListener() {
            List<String> selectedList = new ArrayList<String>();
            @Override
            public void onAction() {
                // The passed list is cleared and refilled in place because it is the activity's
                // field. In item order, each checked entity is added and its name is joined with
                // "/" into the view.
                selectedEntity.clear();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.get(i)) {
                        selectedList.add(items.get(i));
                        selectedEntity.add(itemEntities.get(i));
                    }
                }
                categoryText.setText(StringUtil.join(selectedList, "/"));
            }
        }).setCancelButton(null, null).build().show();
    }

    /**
     * Each of these handlers passes the option list, the dialog title and the selected list for
     * one category kind.
     */
    public void onClickPlatform(View view) {
        showSelectDialog(view, platforms, getString(R.string.game_create_platforms), selectedPlatforms);
    }

    public void onClickGenre(View view) {
        showSelectDialog(view, genres, getString(R.string.game_category), selectedGenres);
    }

    public void onClickViewPort(View view) {
        showSelectDialog(view, viewPorts, getString(R.string.game_viewPorts), selectedViewPorts);
    }

    public void onClickTheme(View view) {
        showSelectDialog(view, themes, getString(R.string.game_theme), selectedThemes);
    }

    public void onClickPlayerNumber(View view) {
        showSelectDialog(view, playerNumbers, getString(R.string.game_player_count), selectedPlayerNumbers);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored. A successful result with an unhandled
        // request code reaches setIcon with null and has no effect.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case 2:
                    try {
                        // The picked content is first copied to tmp.jpg in the cache directory,
                        // then opened a second time to decode, because the copy loop consumes the
                        // first stream.
                        InputStream in = getContentResolver().openInputStream(data.getData());
                        File tempFile = new File(getCacheDir(), "tmp.jpg");
                        try {
                            FileOutputStream out = new FileOutputStream(tempFile);
                            try {
                                int bytesRead;
                                byte[] buffer = new byte[4096];
                                // read returns -1 at end of stream, which ends the loop.
                                while ((bytesRead = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, bytesRead);
                                }
                            } finally {
                                // The nested finally blocks close the output and then the input,
                                // even when copying fails.
                                out.close();
                            }
                        } finally {
                            in.close();
                        }

                        InputStream in2 = getContentResolver().openInputStream(data.getData());
                        try {
                            bitmap = BitmapFactory.decodeStream(in2);
                            // adjustBitmap gets both the decoded bitmap and the path of the copied
                            // file.
                            bitmap = FileUtils.adjustBitmap(bitmap, tempFile.getAbsolutePath());
                        } finally {
                            in2.close();
                        }
                    } catch (FileNotFoundException e) {
                        // Errors are only logged; bitmap then stays null unless decoding already
                        // finished, and setIcon ignores null.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            setIcon(bitmap);
        }
    }

    /**
     * Center-crops the bitmap to a square, then uploads it as JPEG on the thread-pool executor.
     * The icon view and iconUrl change only when the upload returns a non-blank URL.
     */
    private void setIcon(Bitmap bitmap) {
        if (null != bitmap) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // For a 300x200 bitmap the crop starts at x = 150 - 100 = 50 and takes 200x200;
                // the original is recycled once the copy exists.
                Bitmap square = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
                bitmap.recycle();
                bitmap = square;
            } else if (bitmap.getWidth() < bitmap.getHeight()) {
                // For a 200x300 bitmap the crop starts at y = 150 - 100 = 50 and takes 200x200;
                // square bitmaps are uploaded as they are.
                Bitmap square = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
                bitmap.recycle();
                bitmap = square;
            }

            // The loading indicator stays until onPostExecute runs, whatever the upload outcome.
            showLoading();
            final Bitmap croppedBitmap = bitmap;
            new AsyncTask<Bitmap, Void, String>() {
                @Override
                protected String doInBackground(Bitmap... params) {
                    HttpUtil httpUtil = HttpUtil.INSTANCE;
                    byte[] tmp = ImageUtil.INSTANCE.toJpegBytes(params[0]);
                    HttpResponse response = httpUtil.uploadImage(tmp);

                    try {
                        // The response body is read as text, and parseUploadResult extracts the
                        // URL; a blank body or a read error makes the task return null.
                        String responseString = EntityUtils.toString(response.getEntity());
                        if (!StringUtils.isBlank(responseString)) {
                            return StringUtil.INSTANCE.parseUploadResult(responseString);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String url) {
                    hideLoading();
                    // A null or blank URL keeps the previous icon and iconUrl and shows the
                    // network error toast.
                    if (!StringUtils.isBlank(url)) {
                        ((ImageView) findViewById(R.id.icon)).setImageBitmap(croppedBitmap);
                        iconUrl = url;
                    } else {
                        ToastUtil.show(getContext(), getString(R.string.net_error));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        }
    }

    /**
     * Shows a date picker seeded with the last picked date, or 1 January of the current year when
     * none has been picked, and writes the chosen date into the tapped view.
     */
    public void onClickOnlineDate(View view) {
        final TextView textView = (TextView) view;

        Calendar calendar = Calendar.getInstance();
        if (onlineTime > 0) {
            calendar.setTimeInMillis(onlineTime);
        } else {
            int year = calendar.get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year);
            // Calendar months start at 0, so 0 is January.
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar yourDate = Calendar.getInstance();
                // set with year, month and day keeps the current time of day from getInstance, so
                // onlineTime carries that time as well.
                yourDate.set(year, monthOfYear, dayOfMonth);
                onlineTime = yourDate.getTimeInMillis();
                // The text written here is what onClickNext parses with DateFormatter.parseDate.
                textView.setText(DateFormatter.INSTANCE.formatDate(yourDate.getTimeInMillis()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public String toString() {
        // This value is what onClickIcon puts into the picker intent under the source_activity
        // key.
        return getString(R.string.create_game_activity);
    }
}
