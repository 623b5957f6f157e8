/*
 * Robolectric tests for the profile tab and screen, profile editing, coach identification and
 * their input rules, run against the in-process backend. The helper openRow clicks a profile row
 * and builds ModifyProfileActivity from the intent that click started. pickFromGallery fakes a
 * gallery app: it taps the upload dialog's gallery item, serves a cursor for a content URI that it
 * makes up, and sends that URI back as the result. png writes a real, decodable image file. The
 * app keeps its own copy of profile fields in PrefUtils preferences, and tests use pause and
 * resume to make screens read them again.
 */
package com.welranex.changyou.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.fragment.ProfileFragment;
import com.welranex.changyou.money.BankCardActivity;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Real image decoding (native graphics): a picked file that is no image gives no picture. */
public class ProfileTest extends BackendTest {

    @Test
    public void profileTabAndProfileScreenShowTheStoredProfileAndRefreshTheStateFrom040() throws Exception {
        User user = newUser("13800000001", "secret", "老张", 0);
        user.hobby = "跑步";
        user.sign = "加油";
        user.headImage = "upload/head/zhang.png";
        // Stores real PNG bytes under the head-image path so the image loader can decode a
        // picture.
        backend.files.put(user.headImage, java.nio.file.Files.readAllBytes(png().toPath()));
        signIn(user);

        // The fragment is hosted in a plain FragmentActivity; executing pending transactions makes
        // the commit run at once, so getView returns the inflated view.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ProfileFragment tab = new ProfileFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        host.get().getSupportFragmentManager().executePendingTransactions();
        TextView tabNick = (TextView) tab.getView().findViewById(R.id.tv_profile_nick_name);
        assertEquals("老张", tabNick.getText().toString());
        // Loading the head image is asynchronous, so this waits until the placeholder has been
        // replaced.
        waitFor(() -> shownImage((ImageView) tab.getView().findViewById(R.id.profile_icon)));
        // The nickname is read back from preferences on resume, so after changing the stored
        // value, pause and resume shows it.
        PrefUtils.setPrefString(host.get(), "user_nick_name", "小张");
        host.pause().resume();
        assertEquals("小张", tabNick.getText().toString());
        tab.getRightLayout().performClick();
        // The tab's right header item opens the settings screen.
        assertEquals(SettingActivity.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());

        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        assertEquals(user.userCode, text(profile, R.id.tv_profile_user_code));
        assertEquals("小张", text(profile, R.id.tv_profile_user_nick_name));
        assertEquals("13800000001", text(profile, R.id.tv_profile_user_phone));
        assertEquals("跑步", text(profile, R.id.tv_profile_user_hobby));
        assertEquals("加油", text(profile, R.id.tv_profile_user_sign));
        // Type 0 with state 0 is shown as not identified and leaves the identify row enabled.
        assertEquals("未认证", text(profile, R.id.tv_profile_user_type));
        assertTrue(profile.findViewById(R.id.rl_coach_identify).isEnabled());

        user.userType = 1; // the identification was approved
        // Resuming fetches the user again; the approved type is shown, the row is locked and type
        // 1 is saved in preferences.
        controller.pause().resume();
        waitFor(() -> "已认证".equals(text(profile, R.id.tv_profile_user_type)));
        assertFalse(profile.findViewById(R.id.rl_coach_identify).isEnabled());
        assertEquals(1, PrefUtils.getPrefInt(profile, "user_type", 0));
    }

    @Test
    public void editProfileSendsTheFilteredTextAndAGalleryImageBy005AndShowsThemOnReturn() throws Exception {
        User user = newUser("13800000002", "secret", "Bob", 0);
        signIn(user);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();

        ModifyProfileActivity hobby = openRow(profile, R.id.rl_user_hobby);
        EditText edit = (EditText) hobby.findViewById(R.id.et_modify_profile);
        // The filter removes spaces and punctuation but keeps Chinese and Latin letters, so this
        // input becomes "篮球football", written back into the field before sending.
        edit.setText(" 篮球, football! ");
        hobby.getRightLayout().performClick();
        assertEquals("篮球football", edit.getText().toString());
        // The screen finishes only after the server accepts the change, and the backend field is
        // checked after that.
        waitFor(hobby::isFinishing);
        assertEquals("篮球football", user.hobby);

        ModifyProfileActivity head = openRow(profile, R.id.rl_profile_icon);
        head.findViewById(R.id.img_upload_img).performClick();
        // After the fake gallery pick, submitting uploads the file; the backend stores it under
        // the new head-image path, and the same path is saved in preferences.
        pickFromGallery(head, png());
        head.getRightLayout().performClick();
        waitFor(head::isFinishing);
        assertTrue(backend.files.containsKey(user.headImage));
        assertEquals(user.headImage, PrefUtils.getPrefString(head, "user_icon_url", ""));

        // Pause and resume make the profile screen show the new hobby and load the new picture.
        controller.pause().resume();
        assertEquals("篮球football", text(profile, R.id.tv_profile_user_hobby));
        waitFor(() -> shownImage((ImageView) profile.findViewById(R.id.img_profile_user_icon)));

        // a picked file that is no image sends no content: the server refuses and the screen stays
        String before = user.headImage;
        ModifyProfileActivity failed = openRow(profile, R.id.rl_profile_icon);
        failed.findViewById(R.id.img_upload_img).performClick();
        // An empty temporary file with a .png name, which decodes to no picture.
        File notAnImage = File.createTempFile("note", ".png");
        pickFromGallery(failed, notAnImage);
        failed.getRightLayout().performClick();
        // The server refuses, so the screen shows the failure toast, stays open and keeps the old
        // head image.
        waitFor(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failed.isFinishing());
        assertEquals(before, user.headImage);

        // the camera returns no data to a screen the system made anew: the photo is read from the row made for it
        ActivityController<ModifyProfileActivity> camera = Robolectric.buildActivity(ModifyProfileActivity.class,
                new Intent().putExtra("key", ModifyProfileActivity.HEAD_IMAGE)).setup();
        camera.get().findViewById(R.id.img_upload_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_camera).performClick();
        // The camera intent carries the output URI that the app created in the media store; the
        // test writes a real image path into that row, as a camera app would.
        Uri photo = shadowOf(camera.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ContentValues taken = new ContentValues();
        taken.put(MediaStore.Images.Media.DATA, png().getPath());
        camera.get().getContentResolver().update(photo, taken, null, null);
        // recreate rebuilds the activity and the result carries no data, so the rebuilt screen
        // must still know the output row in order to read the photo.
        camera.recreate().get().onActivityResult(ModifyProfileActivity.RESULT_CAMERA_ACTIVITY, Activity.RESULT_OK, null);
        camera.get().getRightLayout().performClick();
        waitFor(camera.get()::isFinishing);
        // A new head image path shows that the camera photo was uploaded.
        assertFalse(before.equals(user.headImage));
    }

    @Test
    public void coachIdentificationSendsFieldsAndPhotosBy016AndShowsUnderReview() throws Exception {
        User user = newUser("13800000003", "secret", "Carl", 0);
        signIn(user);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.rl_coach_identify).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        CoachIdentifyActivity identify = Robolectric.buildActivity(CoachIdentifyActivity.class, intent).setup().get();
        fillIdentify(identify, "张三", "11010519491231002X", "6222020200112233445", "十年网球教练");
        // The right header item checks the fields and then starts the photo screen with them in
        // its intent.
        identify.getRightLayout().performClick();
        intent = shadowOf(identify).getNextStartedActivity();
        CoachIdentifyImgActivtiy photos = Robolectric.buildActivity(CoachIdentifyImgActivtiy.class, intent).setup().get();

        photos.getRightLayout().performClick();
        // Submitting without photos is refused with a toast.
        assertEquals("教练身份需要人工审核，请上传相关图片", ShadowToast.getTextOfLatestToast());
        GridView grid = (GridView) photos.findViewById(R.id.gridview_coach_img);
        for (int i = 0; i < 2; i++) {
            // The last grid cell adds a photo, and each click opens the upload dialog that
            // pickFromGallery answers; two picks give 2 photos plus that cell, which is 3.
            grid.performItemClick(null, grid.getCount() - 1, 0);
            pickFromGallery(photos, png());
        }
        assertEquals(3, grid.getCount());
        grid.performItemClick(null, 0, 0); // tapping a photo removes it
        // One photo is left, plus the add cell, and the backend later holds exactly 1
        // identification image.
        assertEquals(2, grid.getCount());
        photos.getRightLayout().performClick();
        // On success the app saves state 3 in preferences; the backend stores the name, identity
        // number, description and bank card, and the card is checked on the bank card screen
        // below.
        waitFor(() -> PrefUtils.getPrefInt(photos, "user_state", 0) == 3);
        assertEquals(3, user.state);
        assertEquals("张三", user.realName);
        assertEquals("11010519491231002X", user.idCard);
        assertEquals("十年网球教练", user.profile);
        assertEquals(1, backend.profile.identifyImages.get(user.userCode).size());
        assertTrue(backend.files.containsKey(backend.profile.identifyImages.get(user.userCode).get(0)));

        // Idling the main looper for two seconds lets the delayed return to the profile screen
        // run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        intent = shadowOf(photos).getNextStartedActivity();
        ProfileActivity back = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // State 3 is shown as under review and locks the identify row.
        assertEquals("认证中", text(back, R.id.tv_profile_user_type));
        assertFalse(back.findViewById(R.id.rl_coach_identify).isEnabled());

        BankCardActivity bank = Robolectric.buildActivity(BankCardActivity.class).setup().get();
        waitFor(() -> "6222020200112233445".equals(text(bank, R.id.tv_bank_card)));
        assertEquals("张三", text(bank, R.id.tv_bank_user_name));
    }

    @Test
    public void typeAndStateShowAsIdentificationStatusAndLockTheIdentifyRow() {
        User user = newUser("13800000004", "secret", "Dan", 0);
        // Each pair is (userType, state) and lines up with the label at the same index: (0,0) is
        // not identified, (0,3) is under review and (1,1) is identified.
        int[][] typeState = {{0, 0}, {0, 3}, {1, 1}};
        String[] shown = {"未认证", "认证中", "已认证"};
        for (int i = 0; i < shown.length; i++) {
            user.userType = typeState[i][0];
            user.state = typeState[i][1];
            signIn(user);
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            assertEquals(shown[i], text(profile, R.id.tv_profile_user_type));
            // The identify row is enabled only when the user is not identified.
            assertEquals(i == 0, profile.findViewById(R.id.rl_coach_identify).isEnabled());
        }
    }

    @Test
    public void identifyRefusesEmptyFieldsAndIdentityNumbersOutsideTheRule() {
        // No sign-in is needed, because these checks are made before any request.
        CoachIdentifyActivity identify = Robolectric.buildActivity(CoachIdentifyActivity.class).setup().get();
        // Fields are checked in the order name, identity number, bank card and description, with
        // the fields before the bad one valid in each row. Refused numbers have 17 or 19
        // characters, an X before the last place, or a 15-character form that contains an X.
        String[][] refused = {
                {"", "110105194912310021", "6222", "简介", "必须填写真实姓名"},
                {"张三", "11010519491231002", "6222", "简介", "必须填写正确的身份证号码"},
                {"张三", "1101051949123100211", "6222", "简介", "必须填写正确的身份证号码"},
                {"张三", "1101051949X231002X", "6222", "简介", "必须填写正确的身份证号码"},
                {"张三", "11010549123100X", "6222", "简介", "必须填写正确的身份证号码"},
                {"张三", "110105491231002", "", "简介", "必须填写银行卡号"},
                {"张三", "110105491231002", "6222", "", "必须填写个人简介"}};
        for (String[] input : refused) {
            fillIdentify(identify, input[0], input[1], input[2], input[3]);
            identify.getRightLayout().performClick();
            assertEquals(input[4], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(identify).getNextStartedActivity());
        }
        // Accepted are 15 digits, 18 digits, and 17 digits followed by X; each accepted number is
        // passed on as the "card_number" extra.
        for (String idNumber : Arrays.asList("110105491231002", "110105194912310021", "11010519491231002X")) {
            fillIdentify(identify, "张三", idNumber, "6222", "简介");
            identify.getRightLayout().performClick();
            assertEquals(idNumber, shadowOf(identify).getNextStartedActivity().getStringExtra("card_number"));
        }
    }

    @Test
    public void profileInputIsFilteredAndRefusedWhenNothingIsLeft() {
        User user = newUser("13800000005", "secret", "Eve", 0);
        signIn(user);
        ModifyProfileActivity nick = Robolectric.buildActivity(ModifyProfileActivity.class,
                new Intent().putExtra("key", ModifyProfileActivity.NICK_NAME)).setup().get();
        EditText edit = (EditText) nick.findViewById(R.id.et_modify_profile);
        // Only spaces and punctuation, so filtering leaves nothing: the field is cleared, a toast
        // refuses and the screen stays open.
        edit.setText(" !@# ,. ");
        nick.getRightLayout().performClick();
        assertEquals("修改内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("", edit.getText().toString());
        assertFalse(nick.isFinishing());

        // Spaces and angle brackets are removed while the underscore, digit and Chinese character
        // are kept, giving "Eve_2号b", which is saved on the backend and in preferences.
        edit.setText("Eve_2号 <b>");
        nick.getRightLayout().performClick();
        assertEquals("Eve_2号b", edit.getText().toString());
        waitFor(nick::isFinishing);
        assertEquals("Eve_2号b", user.nickName);
        assertEquals("Eve_2号b", PrefUtils.getPrefString(nick, "user_nick_name", ""));

        ModifyProfileActivity head = Robolectric.buildActivity(ModifyProfileActivity.class,
                new Intent().putExtra("key", ModifyProfileActivity.HEAD_IMAGE)).setup().get();
        // Submitting the head-image screen before picking a picture is refused with a toast.
        head.getRightLayout().performClick();
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        assertFalse(head.isFinishing());
    }

    private static ModifyProfileActivity openRow(ProfileActivity profile, int row) {
        // getNextStartedActivity takes the intent, so each row click pairs with one build.
        profile.findViewById(row).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(ModifyProfileActivity.class, intent).setup().get();
    }

    private static void fillIdentify(CoachIdentifyActivity identify, String name, String idNumber, String card, String desc) {
        ((EditText) identify.findViewById(R.id.tv_identify_name)).setText(name);
        ((EditText) identify.findViewById(R.id.et_id_card)).setText(idNumber);
        ((EditText) identify.findViewById(R.id.et_bank_card)).setText(card);
        ((EditText) identify.findViewById(R.id.et_personal_profile)).setText(desc);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The image view shows a loaded picture, not the placeholder. */
    private static boolean shownImage(ImageView view) {
        // A drawable built from downloaded bytes was not created from the placeholder resource id,
        // so the comparison tells a loaded picture from the login_icon placeholder.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.login_icon;
    }

    private static File png() throws Exception {
        File file = File.createTempFile("photo", ".png");
        // Writes a 40x30 RGB image that is all black, so it can really be decoded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Taps the upload dialog's gallery item and returns file as the gallery app's row. */
    private static void pickFromGallery(Activity activity, File file) {
        // Needs the upload dialog to be the latest dialog; tapping gallery starts a
        // pick-for-result that is checked to be ACTION_PICK.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The made-up URI only needs to match the cursor registered for it below.
        Uri uri = Uri.parse("content://gallery/photos/" + file.getName());
        // The app's query on that URI gets this cursor. getColumnIndex maps DATA to 0,
        // DISPLAY_NAME to 1 and any other column to -1, and getString returns the file path for
        // column 0 and the file name otherwise.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String name) {
                return Arrays.asList(columns).indexOf(name);
            }

            @Override
            public String getString(int column) {
                return column == 0 ? file.getPath() : file.getName();
            }

            @Override
            public void close() {
            }
        });
        // Delivers RESULT_OK with the URI through onActivityResult, using the pick intent so its
        // request code matches.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
