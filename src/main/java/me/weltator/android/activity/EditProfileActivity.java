/*
 * Lets a signed-in user edit their nickname, gender, birthday, signature and avatar, either as an
 * ordinary profile screen or as a registration-wizard step when the intent carries a "ticket"
 * extra. onCreate wires the views and, if a ticket is stored, fetches the user record;
 * bindUserData then copies it into the views. Picking a portrait runs pick, crop, decode,
 * square-crop and background upload, and stores the returned URL in userEntity. onClickNext
 * validates the form, which also copies the view values into userEntity, and posts the record. In
 * wizard mode it then marks the step done and opens the next step.
 */
package me.weltator.android.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import me.weltator.android.R;
import me.weltator.android.bean.UserEntity;
import me.weltator.android.framework.ApiClient;
import me.weltator.android.framework.BaseActivity;
import me.weltator.android.framework.DataMap;
import me.weltator.android.framework.ResponseCallback;
import me.weltator.android.net.error.Meta;
import me.weltator.android.storage.TicketStore;
import me.weltator.android.storage.UserPrefs;
import me.weltator.android.util.CropIntentBuilder;
import me.weltator.android.util.DateFormatter;
import me.weltator.android.util.HttpUtil;
import me.weltator.android.util.ImageLoader;
import me.weltator.android.util.ImageUtil;
import me.weltator.android.util.StringUtil;
import me.weltator.android.util.ToastUtil;
import me.weltator.android.util.WizardNavigator;
import org.apache.commons.lang3.StringUtils;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Server copy of the profile: null until loadUserInfo succeeds, then edited in place by
     * validateForm and onAvatarUploaded, and replaced after each successful update.
     */
    UserEntity userEntity;

    ImageView portraitView;
    private TextView nameView;
    private TextView maleView;
    private TextView femaleView;
    TextView birthdayView;
    private EditText signatureView;
    /**
     * Holds a cropped portrait that arrived before userEntity was loaded, so loadUserInfo can
     * upload it afterwards.
     */
    Bitmap pendingAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        portraitView = (ImageView) findViewById(R.id.img_user_profile_portrait);
        portraitView.setOnClickListener(this);

        nameView = (TextView) findViewById(R.id.edt_user_profile_name);
        maleView = (TextView) findViewById(R.id.radio_user_gender_male);
        femaleView = (TextView) findViewById(R.id.radio_user_gender_female);
        maleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGenderSelection(true);
            }
        });
        femaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGenderSelection(false);
            }
        });
        birthdayView = (TextView) findViewById(R.id.edt_user_profile_birthday);
        birthdayView.setOnClickListener(this);
        birthdayView.setOnFocusChangeListener(this);
        signatureView = (EditText) findViewById(R.id.edt_user_profile_signature);

        // A "ticket" extra means wizard mode, so home/up navigation is turned off and the
        // registration title is shown.
        if (getIntent().getStringExtra("ticket") != null) {
            getCustomActionBar().setDisplayHomeAsUpEnabled(false);
            getCustomActionBar().setDisplayShowHomeEnabled(false);
            getCustomActionBar().setHomeButtonEnabled(false);
            getCustomActionBar().setTitle(getString(R.string.actionbar_register_profile));
        } else {
            getCustomActionBar().setTitle(getString(R.string.actionbar_profile));
        }

        // 需要已登录的用户, 否则直接关闭
        String ticket = TicketStore.loadTicket(this);
        // Without a stored ticket, loadUserInfo is never called and the screen closes at once.
        if (ticket != null) {
            loadUserInfo();
        } else {
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_edit_profile;
    }

    @Override
    protected int getMenuId() {
        // Wizard mode that is not flagged "last" shows the plain next menu; a final wizard step or
        // the normal profile screen shows the highlighted confirm menu.
        return ((getIntent().getStringExtra("ticket")) != null) && !getIntent().getBooleanExtra("last", false) ?
                R.menu.just_next : R.menu.highlighted_confirm;
    }

    /**
     * Does nothing until userEntity is loaded. Gender 0 selects male, 1 selects female, and any
     * other value clears both options.
     */
    final void bindUserData()
    {
        if (userEntity != null) {
            nameView.setText(userEntity.nickName);
            if(userEntity.gender == 0) {
                setGenderSelection(true);
            } else if(userEntity.gender == 1) {
                setGenderSelection(false);
            } else {
                clearGenderSelection();
            }

            // A birthday of 0 counts as unset, so the field shows 1 January 1990 instead of the
            // epoch date.
            if(userEntity.birthday == 0) {
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.set(Calendar.YEAR, 1990);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                birthdayView.setText(DateFormatter.INSTANCE.formatDate(calendar.getTimeInMillis()));
            } else {
                birthdayView.setText(DateFormatter.INSTANCE.formatDate(userEntity.birthday));
            }
            signatureView.setText(userEntity.description);
            ImageLoader.INSTANCE.displayImage(userEntity.avatar, portraitView);
        }
    }

    /**
     * Tapping the portrait starts the photo picker. Tapping the birthday field opens the date
     * picker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_user_profile_portrait: // 头像
                CropIntentBuilder.pickPhoto(this);
                break;
            case R.id.edt_user_profile_birthday: // 出生日期
                showBirthdayPicker();
                break;
        }
    }

    /**
     * The picker also opens when the birthday field gains focus, not only on a click.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edt_user_profile_birthday:
                if (hasFocus) showBirthdayPicker();
                break;
        }
    }

    /**
     * Results arrive in two rounds: the pick result starts cropImage, and the crop result is
     * decoded by handlePickedImage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("onActivityResult");

        switch (requestCode) {
            case 9162: // 选择图片
                if(resultCode == RESULT_OK) {
                    // Only a successful pick is cropped; a cancelled pick is ignored.
                    cropImage(data.getData());
                }
                break;
            case 6709: // 裁剪结果
                handlePickedImage(resultCode, data);
                break;
        }
    }

    /**
     * The crop output always goes to the same "cropped" file in the cache directory, so each crop
     * overwrites the last one. The square-aspect option asks the cropper for a square result.
     */
    private void cropImage(Uri originalImage)
    {
        final File cachedFile = new File(getCacheDir(), "cropped");
        final Uri croppedImage = Uri.fromFile(cachedFile);
        new CropIntentBuilder(originalImage).withOutput(croppedImage).withSquareAspect().start(this);
    }

    /**
     * Reads the cropped file back, closing the stream even when decoding throws. It then uploads
     * the bitmap now, or parks it in pendingAvatar while the profile is still loading.
     */
    private void handlePickedImage(int resultCode, Intent data) {
        Bitmap bitmap;
        if (resultCode == RESULT_OK) {
            try {
                InputStream imageStream = getContentResolver().openInputStream(CropIntentBuilder.getOutput(data));
                try {
                    bitmap = BitmapFactory.decodeStream(imageStream);
                } finally {
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // decodeStream returns null for data it cannot decode; in that case nothing is
                // uploaded.
                if (bitmap == null) return;
                if (userEntity != null) uploadAvatar(bitmap);
                else pendingAvatar = bitmap;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (resultCode == 404) { // 裁剪出错
            Toast.makeText(this, CropIntentBuilder.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens on the saved birthday if there is one. Otherwise it opens on 1 January twenty years
     * before the current year.
     */
    private void showBirthdayPicker()
    {
        Calendar calendar = Calendar.getInstance();
        if (userEntity != null && userEntity.birthday > 0) {
            calendar.setTimeInMillis(userEntity.birthday);
        } else {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 20);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // Only year, month and day are replaced, so the time of day from getInstance stays
                // in the value being formatted.
                calendar.set(year, month, dayOfMonth);
                birthdayView.setText(DateFormatter.INSTANCE.formatDate(calendar.getTimeInMillis()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * On success it builds userEntity from the "user" sub-map, fills the views, then uploads and
     * clears any pendingAvatar. On failure it only shows a toast and leaves userEntity null.
     */
    private void loadUserInfo()
    {
        showLoading();
        ApiClient.requestWithCallback("user", ApiClient.newParams().addParam("userId", TicketStore.getUserId(this)), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                hideLoading();
                userEntity = new UserEntity(data.getSubMap("user"));
                bindUserData();
                if (pendingAvatar != null) {
                    uploadAvatar(pendingAvatar);
                    pendingAvatar = null;
                }
            }

            @Override
            public void onError(Meta error) {
                hideLoading();
                ToastUtil.show(getContext(), "获取用户信息失败");
            }
        });
    }

    /**
     * finishOnSuccess picks between two modes: the full-form submit, which shows loading and
     * closes the screen, or an in-place refresh that rebinds the views, each with its own error
     * text.
     */
    private void saveUserProfile(final boolean finishOnSuccess)
    {
        // Run here to copy the current view values into userEntity before it is serialised to JSON
        // for the "userinfo" parameter.
        validateForm();
        if (finishOnSuccess) showLoading();
        ApiClient.requestWithCallback("user/update", ApiClient.newParams().addParam("userinfo", com.alibaba.fastjson.JSON.toJSONString(userEntity)), new ResponseCallback() {
            @Override
            public void onSuccess(DataMap data) {
                // The server's reply replaces the local entity, and its nickname and avatar are
                // written to UserPrefs for other screens.
                userEntity = new UserEntity(data.getSubMap("user"));
                UserPrefs.setUserName(EditProfileActivity.this, userEntity.nickName);
                UserPrefs.setUserPortrait(EditProfileActivity.this, userEntity.avatar);

                if (finishOnSuccess) {
                    if (getIntent().getStringExtra("ticket") != null) {
                        // In wizard mode the current step, taken from the "wizard_step" extra, is
                        // reported as done, and the server answers with the remaining steps.
                        ApiClient.requestWithCallback("wizard/done", ApiClient.newParams().addParam("done", getIntent().getStringExtra("wizard_step")), new ResponseCallback() {
                            @Override
                            public void onSuccess(DataMap data) {
                                hideLoading();
                                List<String> nextSteps = data.getStringList("next");
                                // With next = ["a","b"], step "a" starts with false for its last
                                // flag; with ["a"] it gets true; with an empty list the step is
                                // null and the flag true.
                                String currentStep = nextSteps.size() > 0 ? nextSteps.get(0) : null;
                                WizardNavigator.startWizardStep(getContext(), currentStep, nextSteps.size() > 1 ? false : true);
                                // Broadcast so that any listening screen reloads the profile.
                                sendBroadcast(new Intent("load_user_profile"));
                                finish();
                            }

                            @Override
                            public void onError(Meta error) {
                                hideLoading();
                                ToastUtil.show(getContext(), "更新个人信息失败 " + (error != null ? error.getCode() : ""));
                            }
                        });
                    } else {
                        hideLoading();
                        sendBroadcast(new Intent("load_user_profile"));
                        finish();
                    }
                } else {
                    hideLoading();
                    sendBroadcast(new Intent("load_user_profile"));
                    bindUserData();
                }
            }

            @Override
            public void onError(Meta error) {
                hideLoading();
                if (finishOnSuccess)
                    ToastUtil.show(getContext(), "更新个人信息失败 " + (error != null ? error.getCode() : ""));
                else
                    ToastUtil.show(getContext(), "更新头像失败 " + (error != null ? error.getCode() : ""));
            }
        });
    }

    /**
     * Cuts the centred square out of a non-square image before compressing and uploading it. The
     * upload runs on the thread pool executor, and the result is handled back on the main thread.
     */
    private void uploadAvatar(Bitmap bitmap) {

        if (bitmap.getWidth() > bitmap.getHeight()) { // 宽屏
            // Wide image: for 400x300 the x offset is 200-150=50, giving the 300x300 square from
            // x=50 to 350.
            Bitmap portrait = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
            // The original is recycled once the square copy has been made, and the local variable
            // moves to the copy.
            bitmap.recycle();
            bitmap = portrait;
        } else if (bitmap.getWidth() < bitmap.getHeight()) { // 高屏
            // Tall image: for 300x400 the y offset is 200-150=50, giving the 300x300 square from
            // y=50 to 350.
            Bitmap landscape = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
            bitmap.recycle();
            bitmap = landscape;
        }

        showLoading();

        // Both size bounds passed to compressImage are 1024. finalBitmap is final so the
        // background task and the preview can both use it.
        final Bitmap finalBitmap = ImageUtil.INSTANCE.compressImage(bitmap,
                1024.0F, 1024.0F);
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return uploadBitmap((Bitmap[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onAvatarUploaded((String) o);
            }

            // Runs off the main thread. It JPEG-encodes the bitmap, uploads it, reads the response
            // body as a string and parses it. A blank body or a read or parse error returns null.
            protected String uploadBitmap(Bitmap... bitmap) {
                byte[] imageBytes = ImageUtil.INSTANCE.toJpegBytes(bitmap[0]);
                log("bytes " + imageBytes.length);
                org.apache.http.HttpResponse response = HttpUtil.INSTANCE.uploadImage(imageBytes);
                try {
                    String imageUrl = org.apache.http.util.EntityUtils.toString(response.getEntity());
                    if (!StringUtils.isBlank(imageUrl)) {
                        return StringUtil.INSTANCE.parseUploadResult(imageUrl);
                    }
                } catch (org.apache.http.ParseException ex) {
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // The new URL is only stored on userEntity, so it reaches the server with the next
            // profile update. A null or blank URL, or a missing userEntity, shows a failure toast
            // instead.
            protected void onAvatarUploaded(String imageUrl) {
                if (userEntity != null && !StringUtils.isBlank(imageUrl)) {
                    userEntity.avatar = imageUrl;
                    portraitView.setImageBitmap(finalBitmap);
                    hideLoading();
                } else {
                    hideLoading();
                    ToastUtil.show(getContext(), "上传头像失败");
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bitmap[]{finalBitmap});
    }

    /**
     * Moves the selected drawable and the selected state together, so validateForm can read the
     * gender back from femaleView.isSelected().
     */
    void setGenderSelection(boolean male)
    {
        if (male) {
            maleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.game_status_selected, 0, 0, 0);
            maleView.setSelected(true);
            femaleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.game_status_unselected, 0, 0, 0);
            femaleView.setSelected(false);
        } else {
            femaleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.game_status_selected, 0, 0, 0);
            femaleView.setSelected(true);
            maleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.game_status_unselected, 0, 0, 0);
            maleView.setSelected(false);
        }
    }

    void clearGenderSelection()
    {
        maleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.game_status_unselected, 0, 0, 0);
        maleView.setSelected(false);
        femaleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.game_status_unselected, 0, 0, 0);
        femaleView.setSelected(false);
    }
    
    /**
     * Full-form submit: the profile is saved and the screen closed only when validation passes.
     */
    @SuppressWarnings("unused")
    public void onClickNext(View v)
    {
        if (validateForm()) {
            saveUserProfile(true);
        }
    }

    /**
     * Checks the nickname in order: blank, contains the app-name string, longer than 30
     * characters. Each failure shows a toast and returns false.
     */
    private boolean validateForm()
    {
        boolean result = true;
        if (userEntity == null) {
            Log.e("error", "异常用户数据");
        } else {
            userEntity.nickName = nameView.getText().toString();
            if (StringUtils.isBlank(userEntity.nickName)) {
                ToastUtil.show(getApplicationContext(), "昵称不能为空");
                result = false;
            } else if (StringUtils.contains(userEntity.nickName, getString(R.string.app_name))) {
                ToastUtil.show(getApplicationContext(), "昵称不可包含“示例应用”");
                result = false;
            } else {
                if (userEntity.nickName.length() > 30) {
                    ToastUtil.show(getApplicationContext(), "昵称长度不能超过30");
                    result = false;
                }
                userEntity.birthday = DateFormatter.INSTANCE.parseDate(birthdayView.getText().toString());

                // No gender selected is saved as 0, the same value as male.
                if(femaleView.isSelected()) {
                    userEntity.gender = 1;
                } else {
                    userEntity.gender = 0;
                }

                userEntity.description = signatureView.getText().toString();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return getString(R.string.editprofile_activity);
    }
}
